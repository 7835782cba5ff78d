/* Stand-in for the host editor's API type MenusAndToolbarsContributorCustomizer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.actions;

public abstract class MenusAndToolbarsContributorCustomizer {
  public void customizeAuthorPopUpMenu(javax.swing.JPopupMenu popUp, ro.sync.ecss.extensions.api.AuthorAccess authorAccess) {
  }

  public void customizeTextPopUpMenu(javax.swing.JPopupMenu popUp,
      ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage textPage) {
  }

  public void customizeDITAMapPopUpMenu(javax.swing.JPopupMenu popUp,
      ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage ditaMapEditorPage) {
  }
}
