/* Stand-in for the host editor's API type WSDITAMapEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.ditamap;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

public interface WSDITAMapEditorPage extends WSEditorPage {
  Object getDITAMapTreeComponent();

  AuthorDocumentController getDocumentController();

  java.net.URL[] getCurrentSelectedURLs(boolean includeTopicrefs, boolean includeMapRefs);
}
