package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

/**
 * Pseudo-script action for updating the document based on images.
 */
public class PositronUpdateDocumentBasedOnImagesAction extends PositronAIActionBase {

  /**
   * Ctor.
   * 
   * @param actionInteractor           Interacts with the parent action.
   * @param completionProvider         Provides the type of the completion.
   * @param messagePresenter           Presents messages to the user.
   * @param chatInteractor             Allows interacting with the AI chat.
   * @param operationSemaphoreHandler         Marks the completion ongoing status.
   * @param statusPanelToggler         The status panel toggler.
   */
  public PositronUpdateDocumentBasedOnImagesAction(
      BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider completionProvider,
      MessagePresenter messagePresenter,
      ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanelToggler) {
    super(
        actionInteractor,
        completionProvider,
        messagePresenter,
        chatInteractor,
        operationSemaphoreHandler,
        statusPanelToggler);
  }

  /**
   * This checks only for the literal text "${attach(" and does not validate what it references.
   * Content without it is never sent.
   */
  @Override
  protected void processUsableContent(String content) throws UsableContentProcessingException {
    // If there are no ${attach()} references, then the content is invalid for this operation so should not be sent.
    if (!content.contains("${attach(")) {
      throw new UsableContentProcessingException(new InvalidDocUsedForUpdatingContentBasedOnImageException());
    }
  }

  @Override
  protected void treatUsableContentProcessingException(UsableContentProcessingException e) {
    // The action is stopped for every cause, including the causes passed on to the base class
    // below.
    handleActionStoppedPrematurely();
    if (e.getCause() instanceof InvalidDocUsedForUpdatingContentBasedOnImageException) {
      Translator i18n = Translator.getInstance();
      messagePresenter.showInfoMessageDialog(
          "Update Content Based on Images",
          i18n.getTranslation("Update_content_based_on_images_invoked_on_doc_without_images"),
          i18n.getTranslation("Close"));
    } else {
      super.treatUsableContentProcessingException(e);
    }
  }
}
