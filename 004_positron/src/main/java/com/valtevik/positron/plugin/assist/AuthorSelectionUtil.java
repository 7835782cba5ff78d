package com.valtevik.positron.plugin.assist;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.InputContext;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Prepares a selection.
 */
public class AuthorSelectionUtil {

  private static final Logger logger = LoggerFactory.getLogger(AuthorSelectionUtil.class.getName());

  /**
   * Ctor.
   */
  private AuthorSelectionUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Prepares the selection before performing the chat action.
   * 
   * @param editorPage      The current page.
   * @param positronAction  The action to be performed.
   */
  public static void prepareSelection(WSTextBasedEditorPage editorPage, PositronAIActionBase positronAction) {
    final AIActionDetails actionDetails = positronAction.getActionDetails();
    // Expanding a draft always works on the whole topic, so any existing selection is replaced by
    // the root element. The cast assumes an Author page.
    if ("action.expand.topic.draft".equals(actionDetails.getId())) {
      WSAuthorEditorPage authorPage = ((WSAuthorEditorPage) editorPage);
      AuthorElement rootElement = authorPage.getDocumentController().getAuthorDocumentNode().getRootElement();

      // The end passed to select is exclusive, so one is added to include the element's end.
      // Example: a root spanning 0..120 selects 0..121.
      authorPage.select(rootElement.getStartOffset(), rootElement.getEndOffset() + 1);
    } else {
      final InputContext context = actionDetails.getInputContext();
      // Auto-selecting actions and the rewrite pseudo-action grow an empty selection to the
      // enclosing paragraph.
      if (context == InputContext.AUTO_SELECTION_DOCUMENT || "pseudoaction.copilot.rewrite.content.based.on.instructions".equals(actionDetails.getId())) {
        // This will expand the selection to the current paragraph.
        try {
          selectRelevantContent(editorPage);
        } catch (BadLocationException e1) {
          // A failed expansion is only logged; the caller still runs the action on the current
          // selection or caret.
          logger.error(e1.getMessage(), e1);
        }
      }
    }
  }
  
  /**
   * Selects the current paragraph.
   * 
   * @param editorPage The editor page.
   * @throws BadLocationException If bad location.
   */
  public static void selectRelevantContent(WSTextBasedEditorPage editorPage) throws BadLocationException {
    // An existing selection is always kept, and non-Author pages are left untouched.
    if (!editorPage.hasSelection()) {
      if (editorPage instanceof WSAuthorEditorPage) {
        WSAuthorEditorPage authorPage = (WSAuthorEditorPage) editorPage;
        AuthorNode currentNode = authorPage.getDocumentController().getNodeAtOffset(authorPage.getCaretOffset());
        // Get to the first parent paragraph.
        while (currentNode != null && authorPage.getStyles(currentNode).isInline()) {
          // While the styles are inline. 
          currentNode = currentNode.getParent();
        }
        
        if(currentNode != null) {
          // If it found previously the parent paragraph.
          editorPage.select(currentNode.getStartOffset(), currentNode.getEndOffset() + 1);
        }
      }
    }
  }
  
  
}
