/* Stand-in for the host editor's API type WSTextBasedEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page;

import javax.swing.text.BadLocationException;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Caret, selection and anchor calls over document offsets of a text-based page.
 */
public interface WSTextBasedEditorPage extends WSEditorPage {
  int getCaretOffset();

  int getSelectionStart();

  int getSelectionEnd();

  boolean hasSelection();

  String getSelectedText();

  void select(int start, int end);

  int[] getStartEndOffsets(DocumentPositionedInfo dpi) throws BadLocationException;

  ro.sync.exml.view.graphics.Rectangle modelToViewRectangle(int offset);

  Anchor createAnchor(int offset) throws BadLocationException;

  int getOffsetForAnchor(Anchor anchor) throws BadLocationException;

  void setCaretPosition(int offset);

  void scrollCaretToVisible();
}
