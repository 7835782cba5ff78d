/* Stand-in for the host editor's API type DocumentTypeCustomRuleMatcher, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

public interface DocumentTypeCustomRuleMatcher {
  boolean matches(String systemID, String rootNamespace, String rootLocalName, String doctypePublicID,
      org.xml.sax.Attributes rootAttributes);

  String getDescription();
}
