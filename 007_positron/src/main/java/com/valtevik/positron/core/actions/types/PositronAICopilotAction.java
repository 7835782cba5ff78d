/*
 * Supplies the content a copilot request works on, either through the parent's logic or from a
 * history context for a re-edit. performCopilot stores the history, passes its changes to an
 * AICopilotActionInteractor under the historyContext key, and runs the action. getTextToProcess
 * consumes that history once, finds the editor at its URL and builds the context from the caret
 * onward: serialized XML up to an enclosing block's end in author pages, at most 1500 characters
 * in text pages. Otherwise the parent's context is used.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationCancelledByUserException;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.types.copilot.HistoryContext;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Copilot action: asks the AI for changes on the content following the caret
 * in the editor from the history context.
 *
 */
public class PositronAICopilotAction extends PositronAIActionBase {
  /**
   * Logs in oXygen.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronAICopilotAction.class);

  /**
   * Prefix for the serialized XML in the author case; the text case uses the same words without
   * the ### marker.
   */
  private static final String TO_CHANGE_CONTENT_DELIM = "###Make changes on this content: ";

  /**
   * Set by performCopilot and cleared by the next getTextToProcess, so it applies to a single run.
   */
  private HistoryContext historyContext = null;

  public static final String HISTORY_PARAM = "historyContext";

  /**
   * Maximum number of characters modified ahead
   */
  private static final int MAX_MODIFIED_CHARS_AHEAD = 1500;

  public PositronAICopilotAction(BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider completionProvider,
      MessagePresenter messagePresenter,
      ChatInteractor chatInteractor, 
      OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    super(actionInteractor, completionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }

  @Override
  protected ContextInfo getTextToProcess() throws CannotComputeCompletionDetailsException,
  		OperationCancelledByUserException,
  		BadLocationException, OperationCancelledByAiIgnoreException {
    StandalonePluginWorkspace pluginWS = 
        (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    
      // context imposed by the history
      ContextInfo imposedContext = null;
      // The history context applies to one run only.
      HistoryContext historyContext = this.historyContext;
      // Cleared before the history is used, so a later run without performCopilot falls back to
      // the default context even if this one fails.
      this.historyContext = null;
      if (historyContext != null) {
        try {
          // re-edit case: compute the context from the editor of the history
          WSEditor editorAccess = pluginWS.getEditorAccess(new URL(historyContext.getEditorURL()), PluginWorkspace.MAIN_EDITING_AREA);
          // If no editor for that URL is open in the main editing area, there is no page and no
          // imposed context, so the parent's logic applies.
          WSEditorPage currentPage = editorAccess != null? editorAccess.getCurrentPage(): null;

          if (currentPage instanceof WSAuthorEditorPage) {
            WSAuthorEditorPage authorPage = (WSAuthorEditorPage) currentPage;
            imposedContext = createAuthorContext(authorPage);
          } else if (currentPage instanceof WSTextEditorPage) {
            WSTextEditorPage textPage = (WSTextEditorPage) currentPage;
            imposedContext = createTextContext(textPage);
          }
        } catch (BadLocationException | MalformedURLException ex) {
          log.error(ex.getMessage(), ex);
          // Both a malformed history URL and a bad offset reach the caller as a completion-details
          // failure.
          throw new CannotComputeCompletionDetailsException(ex.getMessage());
        }
      }
      
    return imposedContext != null? imposedContext: super.getTextToProcess();
  }

  private ContextInfo createAuthorContext(WSAuthorEditorPage authorPage) throws BadLocationException {
    ContextInfo imposedContext;
    int caretOffset = authorPage.getCaretOffset();

    AuthorDocumentController controller = authorPage.getDocumentController();
    AuthorNode currentNode = controller.getNodeAtOffset(caretOffset);
    // find first non inline node
    while (currentNode != null && authorPage.getStyles(currentNode).isInline()) {
      currentNode = currentNode.getParent();
    }
    // Stays null when the walk passed the root or the block found has no parent; both go to the
    // document-level branch.
    currentNode = currentNode != null? currentNode.getParent(): currentNode;
    if (currentNode != null) {
      String text = controller.serializeFragmentToXML(
          controller.createDocumentFragment(caretOffset, currentNode.getEndOffset() - 1, true));
     
      imposedContext =
          new ContextInfo(TO_CHANGE_CONTENT_DELIM + text, caretOffset,
              currentNode.getEndOffset() - 1);
    } else {
      // root reached
      int[] startEndOffsets =
          authorPage.getStartEndOffsets(new DocumentPositionedInfo(0));
      String text = controller.serializeFragmentToXML(
          controller.createDocumentFragment(
              caretOffset, // start offset
              startEndOffsets[1] // end offset root
              ));
      
      // modifying at document level
      imposedContext =
          new ContextInfo(TO_CHANGE_CONTENT_DELIM + text, caretOffset, startEndOffsets[1]);
    }
    return imposedContext;
  }

  private ContextInfo createTextContext(WSTextEditorPage textPage) throws BadLocationException {
    ContextInfo imposedContext;
    int[] startEndOffsets = textPage.getStartEndOffsets(
        new DocumentPositionedInfo(textPage.getCaretOffset()));
    // Requires the page's text component to be a JTextArea; the caret and text are read from it
    // directly.
    JTextArea textComponent = (JTextArea) textPage.getTextComponent();
    int caretPosition = textComponent.getCaretPosition();
    String text = textComponent.getText();
    
    // do not send too long text
    int maxChars = Math.min(MAX_MODIFIED_CHARS_AHEAD, text.length() - caretPosition);
    String offendingString = text.substring(caretPosition, caretPosition + maxChars);
    
    // The offsets come from the page's start/end lookup for the caret, not from the extracted
    // substring range.
    imposedContext =
        new ContextInfo("Make changes on this content: " + offendingString,
            startEndOffsets[0], startEndOffsets[1]);
    return imposedContext;
  }

  /**
   * Action should be triggered again with parameters.
   * 
   * @param historyContext
   */
  public void performCopilot(HistoryContext historyContext) {
    this.historyContext = historyContext;
    if (actionInteractor instanceof AICopilotActionInteractor) {
      AICopilotActionInteractor interactor = (AICopilotActionInteractor) this.actionInteractor;
      interactor.setSpecificParameters(Map.of(HISTORY_PARAM, historyContext.getHistoryChanges()));
    }
    
    // Runs the action with a null event, after the history and interactor parameters are in place.
    actionPerformed(null);
  }
}
