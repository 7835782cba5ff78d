package com.valtevik.positron.core.util;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * Describes the caret and the selection of an editor page.
 */
public class SelectionUtil {

  private SelectionUtil() {
  }

  /**
   * @param textPage The text page.
   * 
   * @return A description of the caret offset and of the selected range, if there is one.
   */
  public static String getCaretSelectioInfo(WSTextEditorPage textPage) {
    int start = textPage.getSelectionStart();
    int end = textPage.getSelectionEnd();
    return start == end
        ? "Caret offset: " + textPage.getCaretOffset()
        : "Selection: offsets " + start + " to " + end;
  }
}
