package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

/**
 * Action that asks the user for the text to process, prefilled with the current selection.
 */
public class PositronAIPromptUserAction extends PositronAICreateDocumentAction {

  public PositronAIPromptUserAction(BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }
  
  /**
   * With no input provider the answer is empty, which cancels the action.
   */
  @Override
  protected String getContentFromUserDialog(String initialContent) {
    return userInputProvider == null ? "" : userInputProvider.askUserForInput(
        details.getTitle(),
        getDialogDescription(),
        "",
        TRANSLATOR.getTranslation("Send"),
        initialContent,
        true);
  }
  
  /**
   * @return The description shown in the dialog that asks the user for input.
   */
  protected String getDialogDescription() {
    return details.getDescription();
  }
}
