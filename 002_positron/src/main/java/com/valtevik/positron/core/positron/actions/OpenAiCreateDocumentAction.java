/*
 * Opens the AI reply in a new untitled editor instead of editing the current page. The prompt
 * comes from a dialog seeded with the current context text, and an empty result aborts the run
 * with OperationCancelledByUserException. The reply is shown in the report with a fixed prefix,
 * and modifyDocument passes it to handleSuggestion, which picks a file extension from the action's
 * properties and a content type from the workspace before opening the editor. Preview and
 * retargeting are turned off, and the operation is marked as not changing the page content.
 */
package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.positron.actions.dialog.impl.SwingUiComponentsInteractor;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.AdditionalInfo;

import java.util.Optional;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Create document action.
 */
public class OpenAiCreateDocumentAction extends OpenAIActionBase {
  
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
  public OpenAiCreateDocumentAction(PluginResourceBundle resourceBundle, AIActionDetails details, PositronAICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(details, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel, resourceBundle);
  }
  
  @Override
  protected void updateReport(MessagePresenter messagePresenter, String content) {
    messagePresenter.updateReport("AI Positron:\n" + content, MessagePresenter.UpdateReportSpeed.FAST);
  }

	@Override
	protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset) {
		// Falls back to "xml" when the additional info, its properties or the "file_extension" key
		// is missing; a property value of "md" yields "md".
		String fileExtension = Optional.ofNullable(details.getAdditionalInfo())
				.map(AdditionalInfo::getProperties)
				.map(t -> t.get("file_extension"))
				.orElse("xml");
		// The content type is looked up for the name "untitled." plus the extension, such as
		// "untitled.xml"; "text/xml" is used when there is no workspace, no util access or no type
		// is found for that name.
		String contentType = Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
				.map(PluginWorkspace::getUtilAccess)
				.map(t -> t.getContentType("untitled." + fileExtension)).orElse("text/xml");
		
		// The offsets and the inserter are ignored here, because the reply goes into a new editor
		// rather than into the current document.
		SwingUiComponentsInteractor.createNewEditor(fileExtension, contentType, suggestion);
	}

  @Override
	protected ContextInfo getTextToProcess(ContentInserter completionInserter)	throws CannotComputeCompletionDetailsException, OperationCancelledByUserException {
		String initialContent = getInitialContent(completionInserter);

		String textToProcess = getContentFromUserDialog(initialContent);
		// A null or empty prompt stops the action with the cancel message before any ContextInfo
		// is built.
		if (textToProcess == null || textToProcess.isEmpty()) {
			throw new OperationCancelledByUserException(getActionCanceledMessage());
		} else {
			// Offsets 0 and 0 are used because the result is not placed in a range of the current
			// document.
			return new ContextInfo(textToProcess, 0, 0);
		}
	}

	protected String getInitialContent(ContentInserter completionInserter) {
		// When the inserter, its context info or the usable content is null, null is passed on and
		// the dialog gets no initial text.
		return Optional.ofNullable(completionInserter)
				.map(t -> t.getCurrentContextInfo(details.shouldGetTextAsMarkup(), false))
				.map(ContextInfo::getUsableContent)
				.orElse(null);
	}

	protected String getContentFromUserDialog(String initialContent) {
		return SwingUiComponentsInteractor.getPromtFromUser(
				details.getShortDescription(), 
				details.getDescription(),
				initialContent);
	}
  
  @Override
  public void modifyDocument(String response) {
  	 // Offsets 0 and 0 are passed, and handleSuggestion ignores them along with the inserter.
  	 handleSuggestion(response, completionInserter, 0, 0);
  }
  
  @Override
  public boolean canPreviewDocumentModifications() {
  	return false;
  }
  
  @Override
	protected boolean isOperationThatChangesThePageContent() {
		return false;
	}
  
  @Override
	public String getActionChangeType() {
		return resourceBundle.getMessage("Create_document");
	}
  
  @Override
	public String getActionChangeDescription() {
	  return resourceBundle.getMessage("Create_document_description");
	}
  
  @Override
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    return completionInserter.getCurrentContextInfo(details.shouldGetTextAsMarkup(), false);
  }
  
  
  @Override
	public boolean allowsExecutionRetargeting() {
	  return false;
  }
	
  
}
