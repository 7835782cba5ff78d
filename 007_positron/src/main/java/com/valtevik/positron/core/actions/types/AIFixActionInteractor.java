package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action of type "modify document" that replaces the selected fragment with the AI suggestion.
 */
public class AIFixActionInteractor extends ReplaceCapableActionInteractor 
    implements ContextInfoSession, Cloneable {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(AIFixActionInteractor.class);
	
	/**
	 * The previously used context.
	 */
	private ContextInfo previouslyUsedUsedContext = null;

	/**
	 * The context used for the quick fix action prompt creation.
	 */
	private ContextInfo originalContext = null;
	
	/**
	 * Action specific parameters.
	 */
	private Map<String, String> parameters = Collections.emptyMap();

	/**
	 * Constructor.
	 * 
	 * @param details Action details.
	 */
	public AIFixActionInteractor(AIActionDetails details) {
    super(details);
  }

	/**
	 * @see com.valtevik.positron.core.actions.types.ReplaceCapableActionInteractor#getExpandedActionParams()
	 */
	@Override
	public Map<String, String> getExpandedActionParams() {
		Map<String, String> expandedParams = super.getExpandedActionParams();
		// Specific parameters override base parameters with the same key. This relies on the
		// superclass returning a map that can be changed.
		expandedParams.putAll(parameters);
		return expandedParams;
	}
	
	/**
	 * Set the specific parameters to be used for the action.
	 * 
	 * @param parameters Action params.
	 */
	public void setSpecificParameters(Map<String, String> parameters) {
		// Stored by reference. A null map would make putAll throw in getExpandedActionParams.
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
		int[] offsets = getUpdatedStartAndEndOffsets();
		// With no response yet, the preview shows the current suggestion.
		completionInserter.previewReplaceSelectionWithSuggestion(
				Objects.requireNonNullElse(response, initialSuggestion), 
				true, offsets[0], offsets[1]);
	}

	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#modifyDocument(java.lang.String)
	 */
	@Override
	public int[] modifyDocument(String response) {
		int[] offsets = getUpdatedStartAndEndOffsets();
		
		// A null response falls back to the suggestion. Because that suggestion is cleared below,
		// a second call with a null response passes null.
		int[] insertedOffsets = completionInserter.replaceSelectionWithSuggestion(
				Objects.requireNonNullElse(response, initialSuggestion), 
				true, offsets[0], offsets[1], false);

		// The schema aware suggestion has been overwritten, so no more needed.
		initialSuggestion = null;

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
	protected AIFixActionInteractor clone() throws CloneNotSupportedException {
		return (AIFixActionInteractor) super.clone();
	}
	
	
	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#setAiInitialSuggestion(java.lang.String, int, int)
	 */
	@Override
	public void setAiInitialSuggestion(String initialSuggestion, int startOffset, int endOffset) 
			throws BadLocationException {
		// Ignore the suggestion from the schema aware AI if we are able to use
		// the encapsulating context.
		if(previouslyUsedUsedContext == null) {
			// Once a previously used context is set, its content stays the suggestion and
			// schema-aware suggestions are dropped.
			overwriteAiSuggestion(initialSuggestion, startOffset, endOffset);
		}
	}

	/**
	 * @see com.valtevik.positron.core.actions.types.BaseActionInteractor#setAiInitialSuggestion(java.lang.String, javax.swing.text.Position, javax.swing.text.Position)
	 */
	@Override
	public void setAiInitialSuggestion(String initialSuggestion, Position startOffset, Position endOffset) {
		// Ignore the suggestion from the schema aware AI if we are able to use
		// the encapsulating context.
		if(previouslyUsedUsedContext == null) {
			// Same rule as the offset-based overload: a set context blocks schema-aware
			// overwrites.
			overwriteAiSuggestion(initialSuggestion, startOffset, endOffset);
		}
	}	
	
	/**
	 * @see com.valtevik.positron.core.tools.ContextInfoSession#setPreviouslyUsedContext(com.valtevik.positron.core.interactions.ContextInfo)
	 */
	@Override
	public void setPreviouslyUsedContext(ContextInfo context) {
		// Setting null allows later schema-aware suggestions again but does not bring back an
		// earlier suggestion.
		this.previouslyUsedUsedContext = context;
		
		if(context != null) {
			// Overwrite the suggestion from the schema aware model.
			try {
				// The suggestion of Positron AI now is the entire element.
				overwriteAiSuggestion(
						context.getUsableContent(),
						context.getStartOffset(),
						context.getEndOffset());
			} catch (BadLocationException e) {
				// The context stays recorded even when its offsets are invalid, so later
				// schema-aware suggestions are still ignored.
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * @see com.valtevik.positron.core.tools.ContextInfoSession#getPreviouslyUsedContext()
	 */
	@Override
	public ContextInfo getPreviouslyUsedContext() {
		return previouslyUsedUsedContext;
	}

	/**
	 * @see com.valtevik.positron.core.tools.ContextInfoSession#setOriginalContext(com.valtevik.positron.core.interactions.ContextInfo)
	 */
	@Override
	public void setOriginalContext(ContextInfo ctxInfo) {
		this.originalContext = ctxInfo;
	}
	
	/**
	 * @see com.valtevik.positron.core.tools.ContextInfoSession#getOriginalContext()
	 */
	@Override
	public ContextInfo getOriginalContext() {
		return this.originalContext;
	}
}
