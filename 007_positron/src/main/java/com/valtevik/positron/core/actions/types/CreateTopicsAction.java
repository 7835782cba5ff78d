/*
 * Prompt-user action that keeps its parent's behaviour and wiring and only supplies the dialog
 * text describing topic generation.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

/**
 * Action to create topics from supplied text.
 *
 */
public class CreateTopicsAction extends PositronAIPromptUserAction {

  public CreateTopicsAction(BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    // All collaborators go unchanged to the parent; this class keeps no state of its own.
    super(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }
  
  @Override
  protected String getDialogDescription() {
    // A fixed English string, not fetched through the translator, so it is not localized like the
    // labels elsewhere.
    return "This action generates DITA XML topics from the input provided below, while also incorporating relevant content gathered using RAG. "
        + "It creates a topic hierarchy, assigns topic types, and proposes a DITA map insertion point based on the map selected in the DITA Maps Manager and the selected topic reference(s). "
        + "Topic files are saved and topic references are inserted in the map upon your approval.";
  }
}
