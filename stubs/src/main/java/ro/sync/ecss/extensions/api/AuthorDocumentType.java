/* Stand-in for the host editor's API type AuthorDocumentType: the DOCTYPE of a document. */
package ro.sync.ecss.extensions.api;

import java.util.Objects;

public class AuthorDocumentType {
  private final String name;
  private final String systemID;
  private final String publicID;
  private final String content;

  public AuthorDocumentType(String name, String systemID, String publicID, String content) {
    this.name = name;
    this.systemID = systemID;
    this.publicID = publicID;
    this.content = content;
  }

  public String getName() {
    return name;
  }

  public String getSystemID() {
    return systemID;
  }

  public String getContent() {
    return content;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof AuthorDocumentType)) {
      return false;
    }
    AuthorDocumentType other = (AuthorDocumentType) obj;
    return Objects.equals(name, other.name) && Objects.equals(systemID, other.systemID)
        && Objects.equals(publicID, other.publicID) && Objects.equals(content, other.content);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, systemID, publicID, content);
  }

  public String serializeDoctype() {
    return content;
  }
}
