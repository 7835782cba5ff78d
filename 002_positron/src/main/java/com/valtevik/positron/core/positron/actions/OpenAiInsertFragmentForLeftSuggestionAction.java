package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import javax.swing.text.BadLocationException;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The Insert Fragment action that takes the content before the caret as contex.
 */
public class OpenAiInsertFragmentForLeftSuggestionAction extends OpenAiInsertFragmentAction {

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
  public OpenAiInsertFragmentForLeftSuggestionAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(resourceBundle, details, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }

  /**
   * Computes the text to be sent to the server as text to be completed.
   * 
   * @return the details
   * 
   * @throws CannotComputeCompletionDetailsException When the details cannot be calculated. 
   */
  @Override
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    try {
      // Both offsets are the caret, so the suggestion is inserted there and replaces nothing.
      return new ContextInfo(
          prefixExtractor.computePrefix(
              completionInserter.getCaretOffset(), 
              // Character limit for the prefix, minus the context length.
              6000 - details.getContextLength()),
          completionInserter.getCaretOffset(), 
          completionInserter.getCaretOffset());
    } catch (BadLocationException e) {
      // Unlike the generate-from-context action, an invalid caret offset fails the action; the
      // original exception is kept as the cause.
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
    }
  }
  
  @Override
  public String getActionChangeType() {
    // The fragment is inserted, there should be no type displayed in the preview mode
    // Instead of returning null we should consider hiding the line with the change type.
    return null;
  }

  @Override
  protected void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) {
    // Uses the completionInserter field and goes through the parent's null check and the
    // leading-space rule in prepareSuggestion.
    super.handleSuggestion(suggestion, completionInserter, startOffset, endOffset);
  }

  @Override
	public boolean allowsExecutionRetargeting() {
	  return false;
  }
}
