package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.Objects;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The action which request a completion from the AI subsystem and displays the reply.
 */
public class OpenAiReplaceFragmentAction extends OpenAIActionBase {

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
  public OpenAiReplaceFragmentAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(details, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel, resourceBundle);
  }

  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffset, int endOffset) {
    // Nothing happens when there is no inserter.
    if (completionInserter != null) {
      // Check if the suggestion equals the original text, when we can consider that nothing 
      // modifications are required.
      boolean isSuggestionEqualToInitialText = Objects.equals(initialText, suggestion.trim());
      
      if (!isSuggestionEqualToInitialText) {
        // The untrimmed suggestion is what gets inserted.
        completionInserter.replaceSelectionWithSuggestion(
            suggestion, details.isInterpretingCompletionAsMarkup(), startOffset, endOffset);
      }
    }
  }

  /**
   * wasTextReplaced is false for a null response and for one equal to initialText after trimming.
   * For the Translation category, this selects the "already translated" message.
   */
  @Override
  protected void updateReport(MessagePresenter messagePresenter, String content) {
    // Check the response of the AI model to distinguish the case when 
    // no modification is needed in the document. 
    boolean wasTextReplaced = content != null && !Objects.equals(initialText, content.trim());
    
    messagePresenter.updateReport(
      ReportStatusMessageFactory.createReplaceFragmentMessage(
          details.getCategoryId(), content, wasTextReplaced), MessagePresenter.UpdateReportSpeed.FAST);
  }
  
  @Override
  public String getActionChangeType() {
    // With no resource bundle, the literal "Replace" is used.
    return resourceBundle != null ? resourceBundle.getMessage("Replace") : "Replace";
  }

  @Override
  public void previewDocumentModifications(String response) {
  	// A null response falls back to the suggestion kept from the first reply.
  	completionInserter.previewReplaceSelectionWithSuggestion(response != null ? response : initialSuggestion, 
  			details.isInterpretingCompletionAsMarkup(), startOffset.getOffset(), endOffset.getOffset());
  }

  @Override
  public void modifyDocument(String response) {
  	// Unlike handleSuggestion, this replaces the fragment even when the response equals the
  	// initial text.
  	completionInserter.replaceSelectionWithSuggestion(response != null ? response : initialSuggestion, 
  			details.isInterpretingCompletionAsMarkup(), startOffset.getOffset(), endOffset.getOffset());
  	//we reset the initial suggestion to null because the next calls may be previews, so we want 
  	//the AI response to be presented
  	initialSuggestion = null;
  }

  @Override
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    // The context is taken from the current selection in the inserter.
    return completionInserter.getCurrentContextInfo(details.shouldGetTextAsMarkup(), false);
  }
}
