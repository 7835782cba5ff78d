/*
 * Turns an AI suggestion into a new, untitled editor document instead of changing the open page.
 * The prompt comes from a dialog rather than from the selection, pre-filled with the current
 * context text. The base action sends it and, once the request completes, passes the joined
 * suggestion to handleSuggestion, which picks an extension and content type and opens the new
 * editor.
 */
package com.valtevik.positron.core.openai.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.actions.dialog.impl.SwingUiComponentsInteractor;
import com.valtevik.positron.core.openai.json.AdditionalInfo;
import com.valtevik.positron.core.openai.json.OpenAIActionDetails;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.MessagePresenter.UpdateReportSpeed;
import com.valtevik.positron.plugin.OperationProgressPresenter;

import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Creates a new document based on prompt/context.
 */
public class OpenAiCreateDocumentAction extends OpenAIActionBase {

  /**
   * Constructor.
   * 
   * @param actionDetails             Action details.
   * @param aiCompletionProvider      OpenAI completion provider.
   * @param messagePresenter          Presents progress/errors.
   * @param operationSemaphoreHandler Controls that only one action is run at a time.
   * @param statusPanel Operation status.
   */
  public OpenAiCreateDocumentAction(OpenAIActionDetails actionDetails,
      OpenAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter,
      OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(actionDetails, aiCompletionProvider, messagePresenter, operationSemaphoreHandler, statusPanel);
  }

  @Override
  protected void updateReport(MessagePresenter messagePresenter, String content) {
    messagePresenter.updateReport("Create new document:\n" + content, UpdateReportSpeed.FAST);
  }

  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset) {
    // Reads the file_extension property of the action's additional info; when the info, its
    // properties or that key are missing, the new file gets the xml extension.
    String fileExtension = Optional.ofNullable(details.getAdditionalInfo())
        .map(AdditionalInfo::getProperties)
        .map(p -> p.get("file_extension"))
        .orElse("xml");
    // Asks the workspace for the content type of a file named untitled.<ext>; with no workspace or
    // a null answer it falls back to text/xml.
    String contentType = Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
        .map(PluginWorkspace::getUtilAccess)
        .map(ut -> ut.getContentType("untitled."+fileExtension))
        .orElse("text/xml");
    // The offsets are ignored here, since the suggestion becomes the whole content of a new
    // editor.
    SwingUiComponentsInteractor.createNewEditor(fileExtension, 
        contentType, 
        suggestion);
  }

  @Override
  protected ContextInfo getTextToProcess(ContentInserter completionInserter)
      throws CannotComputeCompletionDetailsException, OperationCancelledByUserException {
    // The current context text only pre-fills the prompt dialog; with no inserter the dialog gets
    // null as its initial content.
    String initialContent = Optional.ofNullable(completionInserter)
        .map(ci -> ci.getCurrentContextInfo(details.shouldGetTextAsMarkup()))
        .map(ContextInfo::getUsableContent)
        .orElse(null);
    String textToProcess = SwingUiComponentsInteractor.getPromtFromUser(
        details.getShortDescription(), 
        details.getDescription(),
        initialContent
        );
    // A null or empty prompt counts as a user cancellation; the exception makes the base action
    // restore the page, report the cancellation and release the semaphore.
    if (textToProcess == null || textToProcess.isEmpty()) {
      throw new OperationCancelledByUserException();
    }
    // Offsets 0,0 because no part of the open page is replaced, so this action runs without a
    // selection, unlike the base check.
    return new ContextInfo(textToProcess, 0, 0);
  }
}
