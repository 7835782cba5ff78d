/*
 * Replaces a selected document range with an AI response and can preview that replacement first.
 * Its extra parameters are merged over the inherited action parameters. Before an edit in an
 * Author page, it switches on change tracking and sets the reviewer to a translated assistant
 * name, so the inserted text is recorded under that name. It then restores the previous tracking
 * state and reviewer.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.InsertMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Similar to the quick fix action interactor, except unrelated to schema-aware
 * suggestions.
 */
public class AICopilotActionInteractor extends ReplaceCapableActionInteractor implements Cloneable {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(AICopilotActionInteractor.class);
	
	/**
	 * Action specific parameters.
	 */
	private Map<String, String> parameters = Collections.emptyMap();

	/**
	 * Constructor.
	 * 
	 * @param details Action details.
	 */
	public AICopilotActionInteractor(AIActionDetails details) {
    super(details);
  }

	/**
	 * @see com.valtevik.positron.core.actions.types.ReplaceCapableActionInteractor#getExpandedActionParams()
	 */
	@Override
	public Map<String, String> getExpandedActionParams() {
		// The map from the superclass is changed in place, so the superclass must return a mutable
		// map.
		Map<String, String> expandedParams = super.getExpandedActionParams();
		// Keys set through setSpecificParameters override inherited keys with the same name; the
		// stored map must not be null or putAll fails.
		expandedParams.putAll(parameters);
		return expandedParams;
	}
	
	/**
   * Set the specific parameters to be used for the action.
   * 
   * @param parameters Action params.
   */
  public void setSpecificParameters(Map<String, String> parameters) {
    // The caller's map is kept by reference rather than copied, so later changes to it show up in
    // getExpandedActionParams.
    this.parameters = parameters;
  }

	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#canModifyDocument()
	 */
	@Override
	public boolean canModifyDocument() {
		return true;
	}
	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#canPreviewDocumentModifications()
	 */
	@Override
	public boolean canPreviewDocumentModifications() {
		return true;
	}
	
	/**
	 * Preview the replacement.
	 * 
	 * @param response The response to be shown.
	 */
	@Override
	public void previewDocumentModifications(String response) {
		// Offsets are recomputed at call time; index 0 is the start and index 1 is the end. A null
		// response previews the stored initial suggestion instead.
		int[] offsets = getUpdatedStartAndEndOffsets();
		completionInserter.previewReplaceSelectionWithSuggestion(
				Objects.requireNonNullElse(response, initialSuggestion), 
				true, offsets[0], offsets[1]);
	}

	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#modifyDocument(java.lang.String)
	 */
	@Override
	public int[] modifyDocument(String response) {
		// Offsets are read before initialSuggestion is cleared. Unlike the preview, a null
		// response is passed through here with no fallback to the initial suggestion.
		int[] offsets = getUpdatedStartAndEndOffsets();
		// Make it null, and rely on the response.
		initialSuggestion = null;
		final PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
        WSEditor currentEditorAccess = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
        WSEditorPage currentPage = currentEditorAccess.getCurrentPage();
        String originalReviewerName = null; 
        boolean wasOriginalyNormalTracking = false;
        // Change Track Changes author
		if (currentPage instanceof WSAuthorEditorPage) {
			WSAuthorEditorPage page = (WSAuthorEditorPage) currentPage;
			AuthorReviewController reviewController = page.getReviewController();
			// Get the initial author name so it can be set back later
			originalReviewerName = reviewController.getReviewerAuthorName();
			// The flag records that tracking was off and was switched on only for this edit. It is
			// toggled again afterwards so the page ends in its prior state.
			if (!reviewController.isTrackingChanges()) {
			    wasOriginalyNormalTracking = true;
				reviewController.toggleTrackChanges();
			}
			// Edits made from this point on are attributed to the translated assistant name rather
			// than to the user.
			reviewController.setReviewerAuthorName(Translator.getInstance().getTranslation("AI_Assistant"));
		}

		InsertMode insertMode = new InsertMode() {
			/**
			 * @see com.valtevik.positron.utilities.json.InsertMode#getAction()
			 */
			@Override
			public String getAction() {
				return "insert-after";
			}
		};

		Arrays.asList(insertMode);
	    
		// The replacement must run while tracking and the reviewer name are switched, so that it
		// is recorded as a tracked change.
		int[] insertedOffsets = completionInserter.replaceSelectionWithSuggestion(response, true, offsets[0], offsets[1], true);

		// Restore track changes author
		if (currentPage instanceof WSAuthorEditorPage) {
			WSAuthorEditorPage page = (WSAuthorEditorPage) currentPage;
			AuthorReviewController reviewController = page.getReviewController();
			if (wasOriginalyNormalTracking) {
				// This toggles tracking back off only when this method turned it on, so a page
				// that was already tracking keeps tracking.
				reviewController.toggleTrackChanges();
			}
			reviewController.setReviewerAuthorName(originalReviewerName);
		}
		
		// The returned offsets come from the inserter and describe the inserted text, not the
		// range that was replaced.
		return insertedOffsets;
	}

	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#getActionChangeDescription()
	 */
	@Override
	public String getActionChangeDescription() {
		return TRANSLATOR.getTranslation("Replace_action_tooltip");
	}
	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#getPreviewChangeDescription()
	 */
	@Override
	public String getPreviewChangeDescription() {
		return TRANSLATOR.getTranslation("Preview_replace_tooltip");
	}
	
	/**
	 * Get a clone of this instance
	 * 
	 * @return a clone of this object
	 */
	@Override
	protected AICopilotActionInteractor clone() throws CloneNotSupportedException {
		return (AICopilotActionInteractor) super.clone();
	}
	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#setAiInitialSuggestion(java.lang.String, int, int)
	 */
	@Override
    public void setAiInitialSuggestion(String initialSuggestion, int startOffset, int endOffset) 
            throws BadLocationException {
        // Unlike AIFixActionInteractor, this class always overwrites the suggestion, because it
        // keeps no previously used context.
        overwriteAiSuggestion(initialSuggestion, startOffset, endOffset);
    }

    /**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#setAiInitialSuggestion(java.lang.String, javax.swing.text.Position, javax.swing.text.Position)
	 */
    @Override
    public void setAiInitialSuggestion(String initialSuggestion, Position startOffset, Position endOffset) {
        overwriteAiSuggestion(initialSuggestion, startOffset, endOffset);
    }	
}
