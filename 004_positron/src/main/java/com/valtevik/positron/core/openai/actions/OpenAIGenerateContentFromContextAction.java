package com.valtevik.positron.core.openai.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.json.OpenAIActionDetails;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;

import javax.swing.text.BadLocationException;

/**
 * Generates content based on context if no prompt was written.
 */
public class OpenAIGenerateContentFromContextAction extends OpenAiInsertFragmentAction {

  /**
   * @param actionDetails             Action details.
   * @param completionProvider        OpenAI Completion provider.
   * @param messagePresenter          Present the progress of the action and or errors.
   * @param operationSemaphoreHandler Controls that only one operation is performed per time.
   * @param statusPanel Operation status.
   */
  public OpenAIGenerateContentFromContextAction(OpenAIActionDetails actionDetails, OpenAICompletionDetailsProvider completionProvider, 
      MessagePresenter messagePresenter, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    // Inherits the inserting report and overrides only the insertion and the choice of prompt
    // text.
    super(actionDetails, completionProvider, messagePresenter, operationSemaphoreHandler, statusPanel);
  }
  
  
  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset) {
    if (completionInserter != null) {
      // Differs from the inherited insertion by passing no insert hint and true as the last
      // argument.
      completionInserter.insert(startOffeset, endOffset, suggestion, null, true, true);
    }
  }
  
  @Override
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    // A non-empty selection or context is used as is.
    ContextInfo contextInfo = completionInserter.getCurrentContextInfo(details.shouldGetTextAsMarkup());
    if (contextInfo.isEmpty()) {
      // No selection, use the text before the caret as prompt.
      String usableContent;
      try {
        // The text before the caret becomes the prompt. Start and end are both the caret, so the
        // suggestion is inserted there without replacing anything. If the caret offset is
        // rejected, the empty context is returned and getTextToProcess reports that there is no
        // selection.
        usableContent = prefixExtractor.computePromptTextFromCaret(completionInserter.getCaretOffset());
        contextInfo = new ContextInfo(usableContent,
            completionInserter.getCaretOffset(), completionInserter.getCaretOffset());
      } catch (BadLocationException e) {
      }
    }
    return contextInfo;
  }
}
