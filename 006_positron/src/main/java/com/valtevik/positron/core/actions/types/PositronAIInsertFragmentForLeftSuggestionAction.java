package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.StatusPresenter;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import javax.swing.text.BadLocationException;

/**
 * Action that inserts missing fragment, such as continuing a sentence that was started
 */
public class PositronAIInsertFragmentForLeftSuggestionAction extends PositronAIActionBase {

  /**
   * Constructor
   *
   * @param actionDetails                   Action details
   * @param openAICompletionProvider        OpenAI completion provider
   * @param messagePresenter                Message presenter
   * @param chatInteractor                  Chat interactor
   * @param operationSemaphoreHandler       Operation semaphore handler
   * @param operationProgressPresenterPanel Operation progress presenter panel
   * @param creditsUsageNotifier            Credits usage notifier
   */
  public PositronAIInsertFragmentForLeftSuggestionAction(BaseActionInteractor actionDetails,
      AICompletionDetailsProvider openAICompletionProvider, StatusPresenter messagePresenter,
      ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter operationProgressPresenterPanel, CreditsUsageNotifier creditsUsageNotifier) {
    super(actionDetails, openAICompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler,
        operationProgressPresenterPanel, creditsUsageNotifier);
  }

  @Override
  public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset)
      throws BadLocationException {
    // Base handling runs first; the document change with the prepared suggestion follows it.
    super.handleSuggestionInternal(suggestion, startOffset, endOffset);

    actionInteractor.modifyDocument(prepareSuggestion(suggestion));
  }
  
  /**
    * Prepare the AI suggestion for insertion by adding a space if needed.
  
    * For example if we have `text text||` and we need to insert `ad ` then the result is `text text ad |` instead of `text textad |`.
    * @param suggestion AI suggestion
    * @return The prepared suggestion
    */
  protected String prepareSuggestion(String suggestion) {
    // A leading space is added only for the continue-idea action (id compared ignoring case), when
    // the selection does not end in whitespace and the suggestion starts with a letter or digit.
    // The checks short-circuit, so the suggestion is read only when the first two hold, and it
    // must then be non-empty.
    boolean shouldInsertSpace = "action.continue.idea".equalsIgnoreCase(details.getId()) &&
        !isSelectionEndingWithSpace &&
        (Character.isDigit(suggestion.charAt(0)) || Character.isLetter(suggestion.charAt(0)));
    // Example: text ending in "text" with suggestion "ad" gives " ad". A suggestion starting with
    // "," is returned unchanged.
    return shouldInsertSpace ? " " + suggestion : suggestion;
  }
}
