package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.util.Objects;

/**
 * Replaces a range of the document with the AI response. The range is either the tracked offsets
 * or, when those are collapsed, the current selection.
 */
public class ReplaceFragmentActionInteractor extends BaseActionInteractor implements Cloneable{
  
  /**
   * Ctor.
   * 
   * @param details Details about the action.
   */
  public ReplaceFragmentActionInteractor(AIActionDetails details) {
    super(details);
  }

  @Override
  public String getActionChangeType() {
    return TRANSLATOR.getTranslation("Replace");
  }

  @Override
  public String getActionChangeDescription() {
    return TRANSLATOR.getTranslation("Replace_action_tooltip");
  }

  @Override
  public String getPreviewChangeDescription() {
    return TRANSLATOR.getTranslation("Preview_replace_tooltip");
  }

  @Override
  public String getActionChangeIconPath() {
    return "/images/ReplaceQuickFix16.png";
  }

  @Override
  public void previewDocumentModifications(String response) {
    int[] startAndEndOffsets = getUpdatedStartAndEndOffsets();
    // Filter Markdown code block.
    response = TextUtils.filterMdCodeblockSyntax(response);
    // requireNonNullElse falls back to the stored initial suggestion when the filtered response is
    // null.
    completionInserter.previewReplaceSelectionWithSuggestion(
        Objects.requireNonNullElse(response, initialSuggestion), 
        isInterpretCompletionAsMarkup(),
        startAndEndOffsets[0], 
        startAndEndOffsets[1]);
  }

  @Override
  public int[] modifyDocument(String response) {
    response = TextUtils.filterMdCodeblockSyntax(response);
    int[] startAndEndOffsets = getUpdatedStartAndEndOffsets();
    int[] insertedOffsets = completionInserter.replaceSelectionWithSuggestion(
        Objects.requireNonNullElse(response, initialSuggestion), 
        isInterpretCompletionAsMarkup(),
        startAndEndOffsets[0], 
        startAndEndOffsets[1],
        false);
    // Cleared once applied, so a later call with a null response no longer falls back to the old
    // suggestion.
    initialSuggestion = null;
    return insertedOffsets;
  }

  /**
   * Check if the completion should be interpreted as markup.
   * 
   * @return <code>true</code> if the completion should be inserted as markup;
   *         <code>false</code> otherwise.
   */
  boolean isInterpretCompletionAsMarkup() {
    // Responses are inserted as markup only for the two replace-selection types and this one
    // pseudo-action id. All other actions insert them as text.
    return details.getComputedType() == ActionType.REPLACE_SELECTION ||
        details.getComputedType() == ActionType.REPLACE_SELECTION_BASED_ON_IMAGE_ANALYSIS ||
        "pseudoaction.copilot.rewrite.content.based.on.instructions".equals(details.getId());
  }

  /**
   * Get the start and end offsets of the content to replace.
   * 
   * @return The start and end offsets.
   */
  public int[] getUpdatedStartAndEndOffsets() {
    // If the start and end offsets are the same, use the selection coordinates.
    int start = startOffset.getOffset(), end = endOffset.getOffset();
    // Equal offsets mean a collapsed range. For example, start = end = 42 makes the current
    // selection bounds be used instead.
    if (start == end) {
      start = completionInserter.getSelectionStart();
      end = completionInserter.getSelectionEnd();
    }
    return new int[] {start, end};
  }
}
