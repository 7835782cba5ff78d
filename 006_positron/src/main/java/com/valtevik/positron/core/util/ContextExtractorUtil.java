package com.valtevik.positron.core.util;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentExtractor;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import javax.swing.text.BadLocationException;

/**
 * Contains functions that can extract the context where the action will be applied.
 */
public class ContextExtractorUtil {

  /**
   * Private constructor.
   */
  private ContextExtractorUtil() {
    // This throws even when the constructor is reached through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Computes the selected text for the action.
   * 
   * @param action      AI Action details. Cannot be null.
   * @param extractor   Document content extractor.
   * @return            The context info, composed from prompt text and offsets. Not null.
   * @throws CannotComputeCompletionDetailsException If the action is expected to have a selection but
   *                                                 the context is empty. Also, if the given document extractor is null.
   * @throws BadLocationException
   */
  public static ContextInfo computeContext(AIActionDetails action, DocumentContentExtractor extractor)
      throws CannotComputeCompletionDetailsException, BadLocationException {
    ContextInfo contextInfo = null;

    if (extractor != null) {
      contextInfo = getTextToProcessInternal(action, extractor);
      // Only the chat message pseudo-action may have an empty context. For every other action, an
      // empty result means no usable selection.
      if (contextInfo.isEmpty() && !"pseudoaction.chat.message".equals(action.getId())) {
        throw new CannotComputeCompletionDetailsException("There is no selection in the editor. Please select text before invoking the action.");
      }
    } else {
      throw new CannotComputeCompletionDetailsException(
          "Action only available when a document is open. Please open a document to use this feature.");
    }
    
    return contextInfo;
  }

  /**
   * Get the prompt text to process, according to the action configuration.
   * 
   * @param action    AI Action.
   * @param extractor Document content extractor.
   * @return The context info of the computed prompt text.
   * @throws CannotComputeCompletionDetailsException
   * @throws BadLocationException
   */
  private static ContextInfo getTextToProcessInternal(AIActionDetails action, DocumentContentExtractor extractor)
      throws CannotComputeCompletionDetailsException, BadLocationException {
    ContextInfo toReturn;

    if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == action.getType()) {
      toReturn = extractor.getCurrentContextInfo(action.shouldGetTextAsMarkup(), false);

      // When no context is found, the text computed from the caret is used instead. Start and end
      // offsets are both the caret, so nothing is selected for replacement.
      if (toReturn.isEmpty()) {
        // If this fails, the empty context from above is kept. For any action other than the chat
        // message, computeContext then reports that there is no selection.
        try {
          String usableContent = extractor.computePromptTextFromCaret(extractor.getCaretOffset());
          toReturn = new ContextInfo(usableContent, extractor.getCaretOffset(), extractor.getCaretOffset());
        } catch (BadLocationException e) {
          // We don't care too much if it fails here.
        }
      }
    } else if (action.isInsertingFragmentForLeftSuggestion()) {
      try {
        // 6000 - maximum number of characters for a completion request.
        int maxNoOfChars = 6000 - action.getContextLength();
        toReturn = new ContextInfo(extractor.computeUserInputFromDocument(extractor.getCaretOffset(), maxNoOfChars), extractor.getCaretOffset(), extractor.getCaretOffset());
      } catch (BadLocationException e) {
        // The exception is wrapped so callers see the same exception type as for the other
        // failures of this computation.
        throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
      }
    } else if (ActionType.REPLACE_SELECTION == action.getType()) {
      toReturn = extractor.getCurrentContextInfo(action.shouldGetTextAsMarkup(), false);
    } else if ("pseudoaction.chat.message".equals(action.getId())) {
      // Allow empty document and empty selection if we operate on the chat message.
      toReturn = extractor.getCurrentContextInfo(action.shouldGetTextAsMarkup(), false);
    } else {
      // Only this fallback branch passes true. Every other branch passes false.
      toReturn = extractor.getCurrentContextInfo(action.shouldGetTextAsMarkup(), true);
    }
    return toReturn;
  }
}
