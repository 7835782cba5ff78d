package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.Objects;

/**
 * Action interactor that replaces a selected fragment
 */
public class ReplaceFragmentActionInteractor extends BaseActionInteractor implements Cloneable {

	/**
	 * Constructor
	 * 
	 * @param details Action details
	 */
	public ReplaceFragmentActionInteractor(AIActionDetails details) {
		super(details);
	}

	@Override
	public String getActionChangeType() {
		return Translator.getInstance().getTranslation("Replace");
	}

	@Override
	public void previewDocumentModifications(String response) {
		// Offsets are read at call time rather than cached, so edits made since the action started
		// are taken into account.
		int[] startAndEndOffsets = getUpdatedStartAndEndOffsets();
		// A null response previews the initial suggestion instead.
		completionInserter.previewReplaceSelectionWithSuggestion(
				Objects.requireNonNullElse(response, initialSuggestion),
				details.isInterpretingCompletionAsMarkup(), startAndEndOffsets[0], startAndEndOffsets[1]);
	}

	@Override
	public void modifyDocument(String response) {
		int[] startAndEndOffsets = getUpdatedStartAndEndOffsets();
		completionInserter
				.replaceSelectionWithSuggestion(Objects.requireNonNullElse(response, initialSuggestion),
						details.isInterpretingCompletionAsMarkup(), startAndEndOffsets[0], startAndEndOffsets[1]);
		// Cleared after the change is applied, so the initial suggestion is used at most once as a
		// fallback.
		initialSuggestion = null;
	}

	/**
	 * Gets the start and end offsets, falling back to the current selection
	 * when they are equal.
	 * 
	 * @return We return the start and end offsets
	 */
	public int[] getUpdatedStartAndEndOffsets() {
		int startOffset = this.startOffset.getOffset();
		int endOffset = this.endOffset.getOffset();
		// An empty range, such as a caret with no selection, falls back to the current editor
		// selection.
		if (startOffset == endOffset) {
			startOffset = completionInserter.getSelectionStart();
			endOffset = completionInserter.getSelectionEnd();
		}
		return new int[] { startOffset, endOffset };
	}
}
