/* Stand-in for the host editor's API type DocumentTypeInformation, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.documenttype;

public interface DocumentTypeInformation {

  String getName();
}
