package com.valtevik.positron.eclipse.completion.author;

import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.eclipse.completion.PreviewUtil;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.MultiPageEditorPart;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.AuthorCaretEvent;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * The content inserter for Author page.
 *  
 */
@Slf4j
public class ContentInserterForAuthorPage extends DefaultContentInserterForAuthorPage {

  /**
   * The Composite to put the focus on.
   */
  private MultiPageEditorPart compToFocus;

  /**
   * Caret listener.
   */
  private AuthorCaretListener caretListener = new AuthorCaretListener() {
    // Any caret move, including the user's own, clears the highlight of the last insertion.
    @Override
    public void caretMoved(AuthorCaretEvent authorCaretEvent) {
      removeInsertionHighlight();
    }
  };
  
  /**
   * AuthorDocumentController.
   */
  private AuthorDocumentController controller;

  /**
   * Constructor.
   * 
   * @param controller
   *          AuthorDocumentController.
   * @param page
   *          The current page.
   * @param errorConsumer
   *          Error consumer.
   * @param readOnlyController  Interface to set/check read-only status for the edited resource.  
   */
  public ContentInserterForAuthorPage(AuthorDocumentController controller, 
      WSAuthorEditorPage page, Consumer<String> errorConsumer, ReadOnlyController readOnlyController) {
    super(controller, page, errorConsumer, readOnlyController);
    this.controller = controller;

    WSEditor parentEditor = page.getParentEditor();
    // Assumes the parent editor's component is a MultiPageEditorPart. Its focus is restored after
    // each edit.
    compToFocus = (MultiPageEditorPart)parentEditor.getComponent();

    // The listener stays registered until cleanUp removes it.
    page.addAuthorCaretListener(caretListener);
  }

  /**
   * Inserts the text in the position that was cached previously.
   * 
   * @param offset
   *          the position of insertion.
   * @param endOffsetIfReplace
   *          the end offset if needs to replace.
   * @param text
   *          the text to insert.
   * @param insertModes The insertion modes.
   * @param insertAsMarkup true if we want to interpret the text as XML markup.
   * @param deleteSelection true to delete the selection.
   * @param isCopilotInsert true if this is a copilot insertion.
   */
  @Override
  public int[] insert(
      final int offset, 
      final int endOffsetIfReplace, 
      final String text, 
      final List<InsertMode> insertModes, 
      final boolean insertAsMarkup,                              
      final boolean deleteSelection,
      final boolean isCopilotInsert) {

    // The lambda runs on the UI thread and passes the insert result back through this array. Both
    // values start as -1.
    final int[] toRet = new int[] {-1, -1};
    // Perform the insertion and get the result.
    Display.getDefault().syncExec(
        () -> {
          // Perform the insertion
          int[] insertLocation = super.insert(offset, endOffsetIfReplace, text, insertModes, insertAsMarkup,
              deleteSelection, isCopilotInsert);

          // Get the result.
          toRet[0] = insertLocation[0];
          toRet[1] = insertLocation[1];

          // Refocus on the editor.
          if (compToFocus != null) {
            // Focus goes back to the editor because the completion may have been started from
            // another control.
            compToFocus.setFocus();
          }
        });

    return toRet;
  }

  /**
   * Replace the selection
   * 
   * @param text
   *          The text to insert.
   * @param asMarkup <code>true</code> if the text should be inserted as markup.
   * @param start The selection start.
   * @param end The selection end.
   * @param isCopilotReplace <code>true</code> if this is a copilot replacement.
   */
  @Override
  public int[] replaceSelectionWithSuggestion(final String text, final boolean asMarkup, final int start,
      final int end, final boolean isCopilotReplace) {
    
    // The same pattern as insert: the UI-thread result comes back through an array, and both
    // values start at -1.
    final int [] toRet = new int[] {-1, -1};
    
    // Perform the replacement. 
    Display.getDefault().syncExec(
        () -> {
          // Perform the replacement and get the result.
          int [] replacePosition = super.replaceSelectionWithSuggestion(text, asMarkup, start, end, isCopilotReplace);
          toRet[0] = replacePosition[0];
          toRet[1] = replacePosition[1];

          // Put the focus on the editor again. The user might have changed focus and then opened or activated an already open completion 
          // that is based on the selection.
          if (compToFocus != null && text != null) {
            compToFocus.setFocus();
          }
        });
    
    return toRet;
  }

  /**
   * Clean up, if the user did not perform an insert or a replace operation.
   */
  @Override
  public void cleanUp() {
    super.cleanUp();

    // Removes the listener added in the constructor. Clearing compToFocus stops any later edit
    // from moving focus.
    authorPage.removeAuthorCaretListener(caretListener);
    compToFocus = null;
  }

  /**
   * Preview the {@link #replaceSelectionWithSuggestion(String, boolean, int, int, boolean)} on the current resource.
   * 
   * @param text The text to replace.
   * @param interpretingCompletionAsMarkup <code>true</code> if the text should be inserted as markup.
   * @param startOffset The selection start.
   * @param endOffset The selection end.
   * 
   * @return <code>true</code> if the normal completion post processing should take place. If the user cancels preview operation it should not be executed.
   */
  public boolean previewReplaceSelectionWithSuggestion(String text, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset) {
    
    // The modified flag is captured before the change so that Reject can return the editor to its
    // earlier unmodified state.
    AuthorEditorAccess editorAccess = authorPage.getAuthorAccess().getEditorAccess();
    
    // Get the original state.
    boolean wasModified = editorAccess.isModified();
    
    // Get the original content.
    String originalContent = null;
    // If reading fails, originalContent stays null. The preview then compares against the saved
    // file, or against empty text for a URL.
    try {
      originalContent = IOUtil.read(editorAccess.createContentReader()).toString();
    } catch (Exception e1) {
      log.error(e1.getMessage(), e1);
    }
    
    // Replace with the completion.
    replaceSelectionWithSuggestion(text, interpretingCompletionAsMarkup, startOffset, endOffset, false);
    
    // Get the new content and show a preview.
    doPreview(originalContent, wasModified);
    
    // Always false. The replacement is already in the document, and Reject undoes it through the
    // preview callback.
    return false;
  }

  /**
   * Preview the {@link #insert(int, int, String, List, boolean, boolean, boolean)} as a modal dialog.
   * 
   * @param offset
   *          the position of insertion.
   * @param endOffsetIfReplace
   *          the end offset if needs to replace.
   * @param completionText
   *          the text to insert.
   * @param insertModes The insertion modes.
   * @param insertAsMarkup true if we want to interpret the text as XML markup.
   * @param replace true to indicate that we should replace the selection.
   * 
   * @return <code>true</code> if the normal completion post processing should take place. If the user cancels preview operation it should not be executed.
   */
  public boolean previewInsert(final int offset, final int endOffsetIfReplace, final String completionText,
      final List<InsertMode> insertModes, final boolean insertAsMarkup, final boolean replace) {

    // Access the editor access.
    AuthorEditorAccess editorAccess = authorPage.getAuthorAccess().getEditorAccess();
    
    // Get the original state.
    boolean wasModified = editorAccess.isModified();
    
    // Get the original content.
    String originalContent = null;
    // On a read failure the original side of the preview falls back as described in
    // previewReplaceSelectionWithSuggestion.
    try {
      originalContent = IOUtil.read(editorAccess.createContentReader()).toString();
    } catch (Exception e1) {
      log.error(e1.getMessage(), e1);
    }
    
    // Do the insert.
    insert(offset, endOffsetIfReplace, completionText, insertModes, insertAsMarkup, replace, false);
    
    // Get the new content and preview the changes.
    doPreview(originalContent, wasModified);
    
    // Always false. The insertion has already been made, and Reject undoes it through the preview
    // callback.
    return false;
  }

  /**
   * Do a preview, based on the current content, 
   * and an original content that was replaced with some completion.
   * If the user cancels the preview, the change is undone.
   * 
   * @param originalContent The original content.
   * @param wasModified If the document was considered modified before the change.
   */
  private void doPreview(String originalContent, boolean wasModified) {
    try {
      //Show preview///////////////////
      AuthorEditorAccess editorAccess = authorPage.getAuthorAccess().getEditorAccess();
      // The modified side is read after the edit has been made, so the preview shows the real
      // result in the document.
      String modifiedCompletion = IOUtil.read(editorAccess.createContentReader()).toString();
      PreviewUtil.previewChanges(
          PreviewUtil.getEditedResource(authorPage.getParentEditor()),
          originalContent, 
          modifiedCompletion, 
          () -> {
            // Undo the changes.
            controller.getUndoManager().undo();
            // A single undo reverts the change, which assumes the edit was recorded as one
            // undoable step. The clean flag is reset only if the document was unmodified before,
            // so existing user edits still count as unsaved.
            if (!wasModified) {
              editorAccess.setModified(false);
            }
          } );
    } catch (IOException e1) {
      // If the new content cannot be read, no preview is shown and the change is undone at once.
      log.error(e1.getMessage(), e1);
      // Undo 
      controller.getUndoManager().undo();
    }
  }
}
