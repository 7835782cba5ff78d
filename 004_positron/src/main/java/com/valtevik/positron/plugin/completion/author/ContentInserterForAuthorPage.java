package com.valtevik.positron.plugin.completion.author;

import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.plugin.diff.PreviewUtil;
import com.valtevik.positron.utilities.json.InsertMode;

import java.awt.Component;
import java.util.List;
import java.util.function.Consumer;

import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Content inserter impl for WSAuthorEditorPage
 * 
 *
 */
public class ContentInserterForAuthorPage extends DefaultContentInserterForAuthorPage {

  /**
   * To give focus to after an insert/cancel
   */
  private Component compToFocus;
  
  /**
   * To remove possible insertion highlight on when clicking with the mouse in the
   * author editor page
   */
  private AuthorCaretListener caretListener;

  /**
   * Constructor.
   * 
   * @param authorCtrl       {@link AuthorDocumentController}
   * @param authorEditorPage {@link WSAuthorEditorPage}
   * @param errorConsumer      Consumer for error messages, may tyically display a reporter message box
   * @param readOnlyController Read only tester
   */
  public ContentInserterForAuthorPage(
      AuthorDocumentController authorCtrl,
      WSAuthorEditorPage authorEditorPage,
      Consumer<String> errorConsumer,
      ReadOnlyController readOnlyController) {
    super(authorCtrl, authorEditorPage, errorConsumer, readOnlyController);
    
    // Any caret move, including a mouse click, drops the insertion highlight. The listener is
    // added here and removed in cleanUp, so cleanUp must be called or the page keeps this
    // listener.
    this.caretListener = (caretEvent) -> removeInsertionHighlight();

    WSEditor parentEditor = authorEditorPage.getParentEditor();
    // Focus goes back to the parent editor's whole component, not just the page. The cast requires
    // that component to be an AWT Component.
    compToFocus = (Component) parentEditor.getComponent();
    authorEditorPage.addAuthorCaretListener(caretListener);
  }

  /**
   * @see com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage#insert(int,
   *      int, java.lang.String, java.util.List, boolean, boolean, boolean).
   */
  @Override
  public int[] insert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes,
      boolean asMarkup, boolean deleteSelection, boolean isCopilotInsert) {
    int[] toRet = super.insert(startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection, isCopilotInsert);
    
    // Focus is returned to the editor after every insert. There is no null check here, so this
    // must run before cleanUp clears compToFocus.
    compToFocus.requestFocus();
    
    return toRet;
  }


  /**
   * @see com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage#replaceSelectionWithSuggestion(
   *      java.lang.String, boolean, int, int, boolean).
   */
  @Override
  public int[] replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, 
      int startOffset, int endOffset, boolean isCopilotReplace) {
    int[] toRet = super.replaceSelectionWithSuggestion(suggestion, asMarkup, startOffset, endOffset, isCopilotReplace);

    // A null suggestion, or a call after cleanUp, leaves focus where it is.
    if (compToFocus != null && suggestion != null) {
      compToFocus.requestFocus();
    }
    
    return toRet;
  }

  @Override
  public void cleanUp() {
    super.cleanUp();
    
    // Pairs with the registration in the constructor. Clearing compToFocus drops the reference to
    // the editor component.
    authorPage.removeAuthorCaretListener(caretListener);
    compToFocus = null;
  }
  
  /**
   * Previews the replacement of the selection with the suggestion.
   */
  public boolean previewReplaceSelectionWithSuggestion(
      String suggestion, boolean interpretingCompletionAsMarkup,
      int startOffset, int endOffset
      ) {
   return PreviewUtil.previewReplaceSelectionWithSuggestion(authorPage, suggestion, interpretingCompletionAsMarkup, startOffset, endOffset);
  }
  
  /**
   * Helper method to preview the insertion.
   * 
   * @param startOffset the start offset of the selected text (or -1 if no text is selected)
   * @param endOffset the end offset of the selected text (or -1 if no text is selected)
   * @param suggestion the Completion to insert
   * @param insertModes the type of insertion
   * @param asMarkup do you want to insert as markup 
   * @param deleteSelection do you want to delete selection before preview
   * @return the result of the preview
   */
  public boolean previewInsert(
      int startOffset, int endOffset,
      String suggestion, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection
  ) {
	  return PreviewUtil.previewInsert(authorPage, startOffset, endOffset, suggestion, insertModes, asMarkup, deleteSelection);
  }
}
