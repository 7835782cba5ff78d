/*
 * Runs the AI action on one reported problem instead of on the editor selection. performFix stores
 * the problem's positioned info, passes its message as a problem description when the interactor
 * is an AIFixActionInteractor, and then triggers actionPerformed. When getTextToProcess is called
 * with a stored problem, it finds the problem's range in the open Author or Text page and builds a
 * "Correct this content" prompt from it. The stored info is cleared after one lookup, so any later
 * call falls back to the base class's selection-based text.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.OperationCancelledByUserException;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.net.URL;
import java.util.Map;

import javax.swing.text.BadLocationException;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Action that tries to fix a portion of text.
 */
public class PositronAIFixAction extends PositronAIActionBase {

	/**
	 * The problem to fix on the next getTextToProcess call; null means the base behavior applies.
	 */
	private DocumentPositionedInfo currentDPI = null;
  
  /**
   * The key under which the problem message is handed to AIFixActionInteractor.
   */
  public static final String PROBLEM_DESCRIPTION_PARAM_NAME = "problemDescription";

  /**
   * Contructor.
   */
	public PositronAIFixAction(
	    BaseActionInteractor actionInteractor,
	    AICompletionDetailsProvider completionProvider,
	    MessagePresenter messagePresenter,
	    ChatInteractor chatInteractor,
	    OperationSemaphoreHandler operationSemaphoreHandler,
	    OperationProgressPresenter statusPanel) {
		super(
		    actionInteractor,
		    completionProvider, 
		    messagePresenter,
		    chatInteractor,
		    operationSemaphoreHandler,
		    statusPanel);
	}



	@Override
	protected ContextInfo getTextToProcess() throws CannotComputeCompletionDetailsException, OperationCancelledByUserException, BadLocationException,
	    OperationCancelledByAiIgnoreException {

		StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
		
		ContextInfo imposedContext = null;
		if (currentDPI != null) {
		  // We are able to select the error
		  try {
		    // Looks the editor up in the main editing area by the error's system ID. A malformed ID
		    // throws, and that is reported through the catch below.
		    WSEditor editorAccess = pluginWS.getEditorAccess(new URL(currentDPI.getSystemID()), PluginWorkspace.MAIN_EDITING_AREA);
		    // If the file is not open in the main editing area, no context is imposed and the
		    // selection is used instead.
		    WSEditorPage currentPage = editorAccess != null ? editorAccess.getCurrentPage() : null;
		    
		    if (currentPage instanceof WSAuthorEditorPage) {
		      WSAuthorEditorPage authorPage = (WSAuthorEditorPage) currentPage;
		      
		      int[] startEndOffsets = authorPage.getStartEndOffsets(currentDPI);
		      // The end from getStartEndOffsets lies one past the range, as the text branch's
		      // length of end - start shows; subtracting one gives the last included offset, e.g.
		      // [10, 15] covers offsets 10..14.
		      AuthorDocumentFragment createDocumentFragment = authorPage.getDocumentController().createDocumentFragment(startEndOffsets[0], startEndOffsets[1] - 1);
		      String offendingString = authorPage.getDocumentController().serializeFragmentToXML(createDocumentFragment);
          // The context keeps the problem's original start and end offsets, not those of the
          // serialized XML.
          imposedContext = new ContextInfo("Correct this content: " + offendingString, startEndOffsets[0], startEndOffsets[1]);
		    } else if (currentPage instanceof WSTextEditorPage) {
          WSTextEditorPage textPage = (WSTextEditorPage) currentPage;
          int[] startEndOffsets = textPage.getStartEndOffsets(currentDPI);
          // For offsets [10, 15] this reads getText(10, 5), the five characters of the problem
          // range.
          String offendingString = textPage.getDocument().getText(startEndOffsets[0], startEndOffsets[1] - startEndOffsets[0]);
          imposedContext = new ContextInfo("Correct this content: " + offendingString, startEndOffsets[0], startEndOffsets[1]);
		    }
      } catch (Exception ex) {
        // Any failure, such as a malformed system ID or a bad offset, is rethrown with only its
        // message.
        throw new CannotComputeCompletionDetailsException(ex.getMessage());
      } finally {
        // The error applies to a single run only.
        currentDPI = null;
      }
		}

		// We need to take into account also the selection
    return imposedContext != null ? imposedContext : super.getTextToProcess();
	}
	
	/**
	 * Performs the fix action on the error specified inside the provided document positioned info.
	 * 
	 * @param currentDPI The positioned info of the error that must be fixed.
	 */
  public void performFix(DocumentPositionedInfo currentDPI) {
    // This must be set before actionPerformed, because getTextToProcess reads it during the run.
    this.currentDPI  = currentDPI;
    // Other interactor types receive no problem description.
    if (actionInteractor instanceof AIFixActionInteractor) {
      ((AIFixActionInteractor)actionInteractor).setSpecificParameters(Map.of(
          PROBLEM_DESCRIPTION_PARAM_NAME, currentDPI.getMessage())
      );
    }
    
    this.actionPerformed(null);
  }
}
