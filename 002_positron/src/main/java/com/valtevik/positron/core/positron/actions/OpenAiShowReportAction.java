package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * This action only shows the response in the chat panel.
 *
 */
public class OpenAiShowReportAction extends OpenAIActionBase {

  /**
   * Constructor.
   * 
   * @param resourceBundle            Resource bundle.
   * @param details                   Action details.
   * @param aiCompletionProvider      Completion details provider.
   * @param messagePresenter          Message presenter.
   * @param chatInteractor            Chat interactor.
   * @param operationSemaphoreHandler Semaphore handler.
   * @param statusPanel               Status panel.
   */
  public OpenAiShowReportAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(details, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel, resourceBundle);
  }
  
	@Override
	protected void updateReport(MessagePresenter messagePresenter, String content) {
    // Uses MODERATE speed, while the other actions use FAST.
    messagePresenter.updateReport("AI Positron:\n" + content, MessagePresenter.UpdateReportSpeed.MODERATE);
	}

	@Override
	protected boolean isOperationThatChangesThePageContent() {
		// This action only reports, so the page content is never modified.
		return false;
	}
	
	/**
	 * Intentionally empty, so the document is never changed by this action.
	 */
	@Override
	protected void handleSuggestion(String suggestion,
			ContentInserter completionInserter, 
			int startOffeset,
			int endOffset) {
		// Do nothing, the AI response was already added to chat.
	}
}
