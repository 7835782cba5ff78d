package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The action which request a completion from the AI subsystem and displays the reply.
 */
public class OpenAiInsertFragmentAction extends OpenAIActionBase {
  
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
  public OpenAiInsertFragmentAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(details, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel, resourceBundle);
  }
  
  /**
   * Nothing is inserted when there is no inserter. The suggestion passes through prepareSuggestion
   * first.
   */
  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffset, int endOffset) {
    if (completionInserter != null) {
      completionInserter.insert(startOffset, endOffset, prepareSuggestion(suggestion), details.getInsertModes(), true, false);
    }
  }
  
  @Override
  protected void updateReport(MessagePresenter messagePresenter, String content) {
    messagePresenter.updateReport("AI Positron:\n" + content, MessagePresenter.UpdateReportSpeed.FAST);
  }
  
  /**
   * If the action is 'Continue' and the suggestion is given for the continuation of a word,
   * insert a space character at the beginning of the suggestion to separate it with a space from the previous word.
   * @param suggestion the suggestion.
   * 
   * @return the processed suggestion.
   */
  protected String prepareSuggestion(String suggestion) {
    // All three conditions must hold: the id is "action.continue.idea" (case ignored), the
    // selection does not end in whitespace, and the suggestion is not empty and starts with a
    // letter or digit. For example, after "The quick", the suggestion "brown fox" becomes
    // " brown fox", while ", then" is left as it is.
    boolean shouldInsertSpace = "action.continue.idea".equalsIgnoreCase(details.getId())
        && !isSelectionEndingWithSpace
            && !suggestion.isEmpty()
            && (Character.isDigit(suggestion.charAt(0))
                || Character.isLetter(suggestion.charAt(0)));
    return shouldInsertSpace ? " " + suggestion : suggestion;
  }
  
  @Override
  public String getActionChangeType() {
    // With no resource bundle, the literal "Insert" is used.
    return resourceBundle != null ? resourceBundle.getMessage("Insert") : "Insert";
  }

  @Override
  public void previewDocumentModifications(String response) {
  	// A null response falls back to the suggestion kept from the first reply.
  	completionInserter.previewInsert(startOffset.getOffset(), endOffset.getOffset(), 
  			response != null ? response : initialSuggestion, details.getInsertModes(), true, false);
  }

  @Override
  public void modifyDocument(String response) {
  	// Offsets come from the stored start and end positions rather than from parameters.
  	completionInserter.insert(startOffset.getOffset(), endOffset.getOffset(), 
  			prepareSuggestion(response != null ? response : initialSuggestion) , details.getInsertModes(), true, false);
  	//we reset the initial suggestion to null because the next calls may be previews, so we want 
  	//the AI response to be presented
  	initialSuggestion = null;
  }
}
