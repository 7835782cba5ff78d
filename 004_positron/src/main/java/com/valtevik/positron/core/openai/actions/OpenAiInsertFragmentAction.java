package com.valtevik.positron.core.openai.actions;

import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.json.OpenAIActionDetails;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.MessagePresenter.UpdateReportSpeed;
import com.valtevik.positron.plugin.OperationProgressPresenter;

/**
 * Insert at caret position.
 */
public class OpenAiInsertFragmentAction extends OpenAIActionBase {

  /**
   * @param actionDetails             Action datails.
   * @param completionProvider        OpenAI completion provider.
   * @param messagePresenter          Present progress/error.
   * @param operationSemaphoreHandler Controls that only one action is run at a time.
   * @param statusPanel Operation status.
   */
  public OpenAiInsertFragmentAction(OpenAIActionDetails actionDetails, OpenAICompletionDetailsProvider completionProvider, 
      MessagePresenter messagePresenter, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    super(actionDetails, completionProvider, messagePresenter, operationSemaphoreHandler, statusPanel);
  }

  /**
   * Inserts the suggestion in the document, using the insert hint of the action.
   */
  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset) {
    if (completionInserter != null) {
      // The start and end offsets come from the context info captured when the action started. The
      // action's insert hint is passed through.
      completionInserter.insert(startOffeset, endOffset, suggestion, details.getInsertHint(), true, false);
    }
  }

  @Override
  protected void updateReport(MessagePresenter messagePresenter, String content) {
    // The whole joined suggestion is echoed to the report before it is inserted.
    messagePresenter.updateReport("Inserting content in document:\n" + content, UpdateReportSpeed.FAST);
  }
}
