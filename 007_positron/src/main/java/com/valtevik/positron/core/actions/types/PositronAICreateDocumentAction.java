package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationCancelledByUserException;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.utilities.json.InputContext;
import com.valtevik.positron.utilities.json.InputType;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create document action.
 *
 */
public class PositronAICreateDocumentAction extends PositronAIActionBase {

  /**
   * Logs in oXygen.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronAICreateDocumentAction.class);

  public PositronAICreateDocumentAction(BaseActionInteractor actionInteractor, AICompletionDetailsProvider aiCompletionProvider,
      MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    super(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }

  /**
   * The user edits text prefilled with the current selection. The offsets are 0, 0 because the
   * content goes into a new document, not the current one.
   */
  @Override
  protected ContextInfo getTextToProcess() throws CannotComputeCompletionDetailsException, OperationCancelledByUserException,
      BadLocationException, OperationCancelledByAiIgnoreException {
    String initialContent = getInitialContent(prefixExtractor);

    String textToProcess = getContentFromUserDialog(initialContent);

    // A null or empty answer from the dialog is treated as a cancellation.
    if (textToProcess != null && !textToProcess.isEmpty()) {
      return new ContextInfo(textToProcess, 0, 0);
    } else {
      throw new OperationCancelledByUserException(getActionCanceledMessage());
    }
  }

  /**
   * @param completionInserter used for obtaining the current document context.
   * 
   * @return The initial content.
   * 
   * @throws BadLocationException When accessing document.
   */
  private String getInitialContent(DocumentContentInteractor completionInserter) throws BadLocationException, OperationCancelledByAiIgnoreException {
    String initialContent = null;
    if (completionInserter != null) {
      // get the details for the current selection
      ContextInfo currentContextInfo = completionInserter.getCurrentContextInfo(
          details.getInputType() == null || details.getInputType() == InputType.MARKUP,
          InputContext.SELECTION);
      if (currentContextInfo != null) {
        initialContent = currentContextInfo.getUsableContent();
      }
    }
    return initialContent;
  }

  /**
   * @param initialContent The initial content to display to user.
   * 
   * @return The content as it is provided in the user dialog.
   */
  protected String getContentFromUserDialog(String initialContent) {
    // With no input provider this stays empty, which makes getTextToProcess cancel the operation.
    String toReturn = "";
    if (userInputProvider != null) {
      // The document context is not used here, because the content starts a new document.
      toReturn = userInputProvider.askUserForInput(
          details.getShortDescription(), // The title of the dialog
          details.getDescription(),
          TRANSLATOR.getTranslation("Generated_content_can_be_saved_afterwards"),
          TRANSLATOR.getTranslation("Generate"),
          initialContent, // The default text from the custom prompt's text area
          false // It doesn't use the document context. It is the start of a document.
      );
    } else {
      log.warn("The user input aquirer is not initialized.");
    }
    return toReturn;
  }

}
