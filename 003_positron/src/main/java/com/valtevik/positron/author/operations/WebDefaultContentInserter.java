/*
 * Specialises the Author page content inserter for the web app by disabling both preview methods;
 * every other behaviour is inherited unchanged.
 */
package com.valtevik.positron.author.operations;

import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.utilities.json.InsertMode;

import java.util.List;
import java.util.function.Consumer;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

public class WebDefaultContentInserter extends DefaultContentInserterForAuthorPage {

  public WebDefaultContentInserter(
      AuthorDocumentController docController,
      WSAuthorEditorPage editorPage,
      Consumer<String> messageCallback, ReadOnlyController readOnly) {
    super(docController, editorPage, messageCallback, readOnly);
  }

  /**
   * Returns false for any suggestion and offsets without touching the document.
   */
  @Override
  public boolean previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset) {
    // In WebApp we do not have previews.
    return false;
  }

  /**
   * Likewise ignores the offsets, insert modes, and markup and deletion flags, and always returns
   * false.
   */
  @Override
  public boolean previewInsert(int startOffset, int endOffset, String completion, List<InsertMode> insertModes,
      boolean asMarkup, boolean deleteText) {
    // In WebApp we do not have previews.
    return false;
  }
}
