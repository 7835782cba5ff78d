/*
 * Runs the shared AI action flow on one validation problem instead of on the user's selection.
 * performFix stores the problem and makes its message the only action parameter, then starts the
 * action. getTextToProcess finds the problem's range in the open author or text page, records
 * start and end positions there, and builds a "Correct this content:" prompt from the content in
 * that range. If no problem is set, or the page is of neither kind, it falls back to the
 * selection-based text of the base class. modifyDocument and previewDocumentModifications then
 * replace that recorded range with the given response or the stored suggestion.
 */
package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Fixes content based on editor validation.
 */
public class OpenAIFixAction extends OpenAIActionBase {
  /**
   * Action parameters.
   */
  private Map<String, String> parameters = Collections.emptyMap();

  /**
   * The current offending position to fix.
   */
  private DocumentPositionedInfo currentDPI = null;
  
  /**
   * "problemDescription" parameter name.
   */
  public static final String PROBLEM_DESCRIPTION_PARAM_NAME = "problemDescription";
  
  /**
   * Constructor.
   * 
   * @param details                Action details.
   * @param completionProvider     For getting an OpenAI completion.
   * @param messagePresenter       Where to send messages.
   * @param chatInteractor         Interacts AI Assistan chat.
   * @param operationSemaphoreHandler Prevent the use of multiple AI actions.
   * @param operationProgressPresenter For notifying when the action in progress is cancelled.
   * @param resourceBundle the resource bundle of PluginExtension, taken from PluginWorkspace instance
   */
  public OpenAIFixAction(
      AIActionDetails details,
      CompletionDetailsProvider completionProvider,
      MessagePresenter messagePresenter,
      ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter operationProgressPresenter,
      PluginResourceBundle resourceBundle) {
    // The base constructor takes the name and tooltip from details and rejects a null semaphore
    // handler.
    super(details, completionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler,
        operationProgressPresenter, resourceBundle);
  }
  
  @Override
  protected Map<String, String> getExpandedActionParams() {
    // Returns the map set by performFix rather than expanding the parameters listed in details.
    // Both the chat start and executeAction receive only the problem description, and an empty map
    // before performFix.
    return parameters;
  }

  @Override
  protected void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset) {
    completionInserter.replaceSelectionWithSuggestion(suggestion, true, startOffeset, endOffset);
  }

  @Override
  protected ContextInfo getTextToProcess(ContentInserter completionInserter)
      throws CannotComputeCompletionDetailsException, OperationCancelledByUserException {
    // The workspace is cast because getEditorAccess is taken from the standalone workspace type.
    StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    
    ContextInfo imposedContext = null;
    
    // With no stored problem this block is skipped, and the base method demands a non-empty
    // selection.
    if (currentDPI != null) {
      try {
        // A malformed system ID throws here and is converted below like any other failure.
        WSEditor editorAccess = pluginWS.getEditorAccess(new URL(currentDPI.getSystemID()), 0);
        WSEditorPage currentPage = editorAccess != null ? editorAccess.getCurrentPage() : null;
        if (currentPage instanceof WSAuthorEditorPage) {
          WSAuthorEditorPage authorPage = (WSAuthorEditorPage) currentPage;
          
          // These fields are set early; handleSuggestionInternal later rebuilds them from the same
          // offsets carried by the ContextInfo.
          int[] startEndOffsets = authorPage.getStartEndOffsets(currentDPI);
          startOffset = completionInserter.createPosition(startEndOffsets[0]);
          endOffset = completionInserter.createPosition(startEndOffsets[1]);
          
          AuthorDocumentFragment createDocumentFragment = authorPage
          .getDocumentController()
          .createDocumentFragment(startEndOffsets[0], startEndOffsets[1] - 1);
          
          String offendingString = authorPage
          .getDocumentController()
          .serializeFragmentToXML(createDocumentFragment);
          
          // The offsets stored here travel through performActionOnThread to
          // handleSuggestionInternal, which fixes the range to replace.
          imposedContext = new ContextInfo("Correct this content: " + offendingString, startEndOffsets[0], startEndOffsets[1]);
        } else if (currentPage instanceof WSTextEditorPage) {
          WSTextEditorPage textPage = (WSTextEditorPage) currentPage;
          int[] startEndOffsets = textPage.getStartEndOffsets(currentDPI);
          
          startOffset = completionInserter.createPosition(startEndOffsets[0]);
          endOffset = completionInserter.createPosition(startEndOffsets[1]);
          
          // The text between the computed offsets is sent, independent of the current selection.
          String offendingString = textPage.getDocument().getText(
              startEndOffsets[0], startEndOffsets[1] - startEndOffsets[0]);
          imposedContext = new ContextInfo("Correct this content: " + offendingString, startEndOffsets[0], startEndOffsets[1]);
        }
      } catch (Exception ex) {
        // Any failure, including a null inserter or bad offsets, becomes
        // CannotComputeCompletionDetailsException; the base then makes the page editable, releases
        // the semaphore and reports the message.
        throw new CannotComputeCompletionDetailsException(ex.getMessage());
      }
    }
    
    // A page of neither kind leaves imposedContext null, so the selection is used.
    return imposedContext != null ? imposedContext : super.getTextToProcess(completionInserter);
  }

  @Override
  protected void updateReport(MessagePresenter messagePresenter, String messageToPresent) {
    messagePresenter.updateReport(messageToPresent, MessagePresenter.UpdateReportSpeed.FAST);
  }

  /**
   * Sets the action parameters.
   * 
   * @param parameters the parameters to set
   */
  private void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }
  
  @Override
  public boolean canModifyDocument() {
    // Unlike the base, this answers true whether or not a suggestion is stored.
    return true;
  }
  
  @Override
  public boolean canPreviewDocumentModifications() {
    return true;
  }
  
  @Override
  public void previewDocumentModifications(String response) {
    // A null response falls back to the suggestion kept by handleSuggestionInternal; the offsets
    // are read from the stored positions when called.
    completionInserter.previewReplaceSelectionWithSuggestion(response != null ? response : initialSuggestion, 
        true, startOffset.getOffset(), endOffset.getOffset());
  }

  @Override
  public void modifyDocument(String response) {
    completionInserter.replaceSelectionWithSuggestion(response != null ? response : initialSuggestion, 
        true, startOffset.getOffset(), endOffset.getOffset());
    
    initialSuggestion = null;
  }
  
  @Override
  public String getActionChangeType() {
    // Without a resource bundle the literal "Replace" is returned, so the change type is never
    // null.
    return resourceBundle != null ? resourceBundle.getMessage("Replace") : "Replace";
  }
  
  /**
   * Perform the fix defined in the given DPI
   * @param currentDPI The offending position to fix.
   */
  public void performFix(DocumentPositionedInfo currentDPI) {
    // The problem and parameters must be stored before actionPerformed, because the flow reads
    // them. The problem stays stored, so later runs of this action fix it again.
    this.currentDPI = currentDPI;
    setParameters(Map.of(PROBLEM_DESCRIPTION_PARAM_NAME, currentDPI.getMessage()));
    // The event argument is only used when logging, so null is passed.
    actionPerformed(null);
  }
}
