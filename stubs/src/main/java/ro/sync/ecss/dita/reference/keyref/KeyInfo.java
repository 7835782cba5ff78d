/* Stand-in for the host's DITA class KeyInfo: one key definition. */
package ro.sync.ecss.dita.reference.keyref;

import java.net.URL;

public class KeyInfo {
  /**
   * Gives the content of the key definition's metadata.
   */
  public interface MetaContentProvider {
    /**
     * @return The text of the metadata element with the DITA class, or <code>null</code>.
     */
    String getContent(String ditaClass);
  }

  private final String keyName;
  private final URL definitionLocation;
  private final URL hrefLocation;
  private final MetaContentProvider metaContentProvider;

  public KeyInfo(String keyName, URL definitionLocation, URL hrefLocation, MetaContentProvider metaContentProvider) {
    this.keyName = keyName;
    this.definitionLocation = definitionLocation;
    this.hrefLocation = hrefLocation;
    this.metaContentProvider = metaContentProvider;
  }

  public String getKeyName() {
    return keyName;
  }

  /**
   * @return The map that defines the key.
   */
  public URL getDefinitionLocation() {
    return definitionLocation;
  }

  /**
   * @return Where the key points, or <code>null</code>.
   */
  public URL getHrefLocation() {
    return hrefLocation;
  }

  public MetaContentProvider getMetaContentProvider() {
    return metaContentProvider;
  }
}
