/*
 * Handles a suggestion the way the base class does, then passes a possibly space-prefixed copy of
 * it to the action interactor's modifyDocument.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import javax.swing.text.BadLocationException;

/**
 * Action with custom behavior on completion.
 * 
 * Inserts a modified fragment for the left suggestion.
 */
public class PositronAIInsertFragmentForLeftSuggestionAction extends PositronAIActionBase {


  /**
   * Constructor.
   */
  public PositronAIInsertFragmentForLeftSuggestionAction(
      BaseActionInteractor actionDetails,
      AICompletionDetailsProvider aiCompletionProvider,
      MessagePresenter messagePresenter,
      ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    super(
        actionDetails,
        aiCompletionProvider,
        messagePresenter,
        chatInteractor, 
        operationSemaphoreHandler,
        statusPanel);
  }

  @Override
  public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) throws BadLocationException {
    // The base handling runs first; the document change below comes after it.
    super.handleSuggestionInternal(suggestion, startOffset, endOffset);
    
    actionInteractor.modifyDocument(prepareSuggestion(suggestion));
  }

  protected String prepareSuggestion(String suggestion) {
    // A space is added only for the "action.continue.idea" action, only when the selection does
    // not end in a space, and only when the suggestion starts with a letter or digit. The isEmpty
    // check keeps charAt(0) from throwing. For example, "and more" becomes " and more", while
    // "(note)" or "" stays unchanged.
    boolean shouldInsertSpace = 
                    "action.continue.idea".equalsIgnoreCase(details.getId()) &&
                    !isSelectionEndingWithSpace && 
                    !suggestion.isEmpty() &&
                    (Character.isDigit(suggestion.charAt(0)) || Character.isLetter(suggestion.charAt(0)));
    
    return shouldInsertSpace ? " " + suggestion : suggestion;
    
  }

}
