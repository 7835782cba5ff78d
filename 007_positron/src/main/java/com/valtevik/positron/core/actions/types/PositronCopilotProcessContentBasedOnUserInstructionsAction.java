package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationCancelledByUserException;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import javax.swing.text.BadLocationException;

/**
 * An AI action that processes the content based on instructions given by the user.
 */
public class PositronCopilotProcessContentBasedOnUserInstructionsAction extends PositronAIActionBase {
  
  /**
   * The instructions given by the user.
   */
  private String userInstructions;

  /**
   * Constructor.
   * 
   * @param actionInteractor The interactor for the AI action this button executes.
   * @param completionProvider The provider used to execute the AI completion.
   * @param messagePresenter Presents messages to the user in different components.
   * @param chatInteractor Chat interactor.
   * @param operationSemaphoreHandler Operations semaphore handler used to avoid operations started in parallel.
   * @param statusPanel Operation progress presenter.
   */
  public PositronCopilotProcessContentBasedOnUserInstructionsAction(BaseActionInteractor actionInteractor, AICompletionDetailsProvider completionProvider, MessagePresenter messagePresenter, 
      ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(actionInteractor, completionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }

  /**
   * Performs the action with the given instructions and inserts the result directly in the editor.
   * 
   * @param userInstructions The instructions given by the user.
   */
  public void actionPerformedWithDirectInsertionInEditor(String userInstructions) {
    // Stored before running, because getTextToProcess reads the field synchronously during this
    // call.
    this.userInstructions = userInstructions;
    actionPerformed(true);
  }

  /**
   * Prepends the user instructions to the content to process.
   */
  @Override
  protected ContextInfo getTextToProcess() throws CannotComputeCompletionDetailsException, OperationCancelledByUserException, BadLocationException,
      OperationCancelledByAiIgnoreException {
    ContextInfo contextInfo = super.getTextToProcess();
    // A blank line separates the instructions from the content, for example "Shorten" and "Long
    // text" give "Shorten\n\nLong text". The offsets stay those of the original content, so only
    // that range is replaced.
    return new ContextInfo(userInstructions + "\n\n" + contextInfo.getUsableContent(), contextInfo.getStartOffset(), contextInfo.getEndOffset());
  }
}
