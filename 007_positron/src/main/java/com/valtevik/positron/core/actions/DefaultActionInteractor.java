package com.valtevik.positron.core.actions;

import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.InputContext;

import java.io.Reader;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default implementation of 'ActionInteractor'.
 * <p>
 * This class provides a set of default behaviors for executing AI actions. It manages the 
 * document modification and action execution for a Java Swing UI.
 * </p>
 * <p>
 * It can be used by subclasses to customize specific behavior for each AI action.
 * </p>
 * 
 */
public class DefaultActionInteractor extends BaseActionInteractor implements Cloneable {

	/**
	 * Logger
	 */
	private final static Logger log = LoggerFactory.getLogger(DefaultActionInteractor.class);
	/**
	 * Used for retrieving the selected content in the document currently opened (the document has not changed since the action was generated)
	 */
	protected DocumentContentInteractor documentExtractor;

	/**
	 * Constructor.
	 */
	public DefaultActionInteractor(AIActionDetails actionDetails) {
		super(actionDetails);
	}

	/**
	 * Provides a short description of the possible modification type 
	 * done by executing this action. The translation of '<code>Insert</code>' by default.
	 * 
	 * @return 	The action change type.
	 */
	@Override
	public String getActionChangeType() {
		return Translator.getInstance().getTranslation("Insert");
	}
	
    /**
     * @return a flag indicating whether the action can be performed on the document currently opened (the document has not
     * changed since the action was generated) 
     */
    public boolean canModifyDocument() {
        // An offset of -1 means no tracked position. With a documentExtractor the offsets are not
        // needed, because the selection or caret is read live.
        int[] offsets = getUpdatedStartAndEndOffsets();
    	return isDocumentOpened() && 
               (documentExtractor != null || (offsets[0] != -1 && offsets[1] != -1));
    }

	/**
	 * @return a flag indicating whether the action supports code modification preview
	 */
	@Override
	public boolean canPreviewDocumentModifications() {
	    // Preview is offered exactly when modification is possible, so the two stay in step.
	    return canModifyDocument();
	}
	@Override
	public void previewDocumentModifications(final String response) {
	    try {
	      // On failure the error is logged and no preview is shown. The caller is not told.
	      int [] offsets =  computeStartEndOffsets();
	      String extractedResponse = TextUtils.extractInsertionContentFromResponse(response);
	      completionInserter.previewInsert(offsets[0], offsets[1], extractedResponse, null, true, true);
	    } catch (BadLocationException | OperationCancelledByAiIgnoreException  e) {
	      log.error(e.getMessage(), e);
	    }
	}
	@Override
	public int[] modifyDocument(final String response) {
	    try {
	      // Returns null when the offsets cannot be computed or the insertion fails, so callers
	      // must handle null.
	      int [] offsets =  computeStartEndOffsets();
	      String extractedResponse = TextUtils.extractInsertionContentFromResponse(response);
	      return completionInserter.insert(offsets[0], offsets[1], extractedResponse, null, true, true, false);
	    } catch (BadLocationException | OperationCancelledByAiIgnoreException  e) {
	      log.error(e.getMessage(), e);
	      return null;
	    }
	}

	  private int[] computeStartEndOffsets() throws BadLocationException, OperationCancelledByAiIgnoreException {
	    // Without an extractor, the tracked offsets are used as they are. canModifyDocument
	    // rejects the case where they are -1.
	    if(documentExtractor == null) {
	      // Just insert at the updated position.
	      return getUpdatedStartAndEndOffsets();
	    }

	    // If we have a documentContentInteractor then we will use that for checking if there is a selection.
	    ContextInfo ctxt = documentExtractor.getCurrentContextInfo(true, InputContext.SELECTION);
	    int caretOffset = documentExtractor.getCaretOffset();
	    // A non-empty selection is replaced. Otherwise start equals end, e.g. {42, 42} for a caret
	    // at 42, which means a plain insertion.
	    return (ctxt != null && ! ctxt.isEmpty()) ? new int[] {ctxt.getStartOffset(), ctxt.getEndOffset()} : new int[] {caretOffset,caretOffset};
	  }
	
	@Override
	public String getActionChangeDescription() {
		return Translator.getInstance().getTranslation("Insert_response_at_caret_position");
	}

	@Override
	public String getPreviewChangeDescription() {
		return Translator.getInstance().getTranslation("Preview_insert_response_at_caret_position");
	}

	@Override
	public String getActionChangeIconPath() {
		return "/images/InsertAIResponse16.png";
	}
	
    /**
	 * 
	 * @return The text selected by the user in the document currently opened (the document has not changed since the action was generated)
	 * @throws OperationCancelledByAiIgnoreException When the current selection reading is prevented by existing AIIgnore annotations.
	 */
	public String getSelectedContent() throws BadLocationException, OperationCancelledByAiIgnoreException {
		String selContent = null;
		if (documentExtractor != null) {
			final ContextInfo ci = documentExtractor.getCurrentContextInfo(true, InputContext.SELECTION);
			// An empty or missing selection yields null, never an empty string.
			selContent = (ci == null || ci.isEmpty()) ? null : ci.getUsableContent();
		}

		return selContent;
	}
	

	
	/**
	 * @param documentExtractor A tool for getting selected content in the document currently opened (the document has not changed since the action was generated)
	 */
	public void setDocumentExtractor(DocumentContentInteractor documentExtractor) {
		this.documentExtractor = documentExtractor;
	}
	
	/**
	 * 
	 * @return a flag indicating whether a document is currently opened for the action 
	 * (the document may be the same one on which the action has been invoked or another one, opened later)
	 */
	public boolean isDocumentOpened() {
		// getEntireDocumentContent, createDocumentReader, getDocumentLocation and the selection
		// getters all dereference completionInserter without a check. Callers should test this
		// first.
		return completionInserter != null;
	}
	
	/**
	 * 
	 * @return the entire document contents
	 */
	public String getEntireDocumentContent() {
		return completionInserter.getEntireDocumentContent();
	}
	
	@Override
	protected DefaultActionInteractor clone() throws CloneNotSupportedException {
	    return (DefaultActionInteractor) super.clone();
	}

  public Reader createDocumentReader() {
    return completionInserter.createDocumentReader();
  }

  public String getDocumentLocation() {
    return completionInserter.getEditorLocation();
  }

  public int getSelectionStart() {
    return completionInserter.getSelectionStart();
  }

  public int getSelectionEnd() {
    return completionInserter.getSelectionEnd();
  }

  /**
   * Passes the completion inserter of this interactor to the new action interactor.
   * 
   * @param newActionInteractor The action interactor to enrich.
   */
  public void enrichNewActionInteractor(BaseActionInteractor newActionInteractor) {
    // The new interactor shares the same inserter instance and so targets the same document. The
    // documentExtractor is not passed on.
    newActionInteractor.setCompletionInserter(completionInserter);
    
  }
}
