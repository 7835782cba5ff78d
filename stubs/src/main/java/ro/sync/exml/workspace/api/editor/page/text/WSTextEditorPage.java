/* Stand-in for the host editor's API type WSTextEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page.text;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

public interface WSTextEditorPage extends WSTextBasedEditorPage {
  Object getTextComponent();

  Document getDocument();

  int getOffsetOfLineStart(int line) throws BadLocationException;

  void beginCompoundUndoableEdit();

  void endCompoundUndoableEdit();
}
