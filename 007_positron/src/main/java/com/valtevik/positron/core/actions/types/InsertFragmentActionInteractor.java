package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Insert fragment action interactor.
 *
 */
public class InsertFragmentActionInteractor extends BaseActionInteractor implements Cloneable {
  
  /**
   * Constructor.
   * 
   * @param details Details for the action.
   */
  public InsertFragmentActionInteractor(AIActionDetails details) {
    super(details);
  }

  @Override
  public String getActionChangeType() {
    return TRANSLATOR.getTranslation("Insert");
  }
  
  @Override
  public String getActionChangeDescription() {
    return TRANSLATOR.getTranslation("Insert_response_at_caret_position");
  }
  
  @Override
  public String getPreviewChangeDescription() {
    return TRANSLATOR.getTranslation("Preview_insert_response_at_caret_position");
  }
  
  /**
   * Requires a non-null completion inserter. It previews the same range that modifyDocument would
   * change.
   */
  @Override
  public void previewDocumentModifications(String response) {
    response = TextUtils.extractInsertionContentFromResponse(response);
    // When extraction yields null, the stored initial suggestion is previewed instead.
    int[] offsets = getUpdatedStartAndEndOffsets();
    completionInserter.previewInsert(offsets[0], offsets[1], response != null? response: initialSuggestion, details.getInsertModes(), true, false);
  }
  
  @Override
  public String getActionChangeIconPath() {
    return "/images/InsertAIResponse16.png";
  }
  
  @Override
  public int[] modifyDocument(String response) {
    response = TextUtils.extractInsertionContentFromResponse(response);
    // Offsets are recomputed at apply time, so edits made since the suggestion was stored are
    // taken into account.
    int[] offsets = getUpdatedStartAndEndOffsets();
    int[] insertedOffsets = completionInserter.insert(offsets[0], offsets[1], 
        response != null? response: initialSuggestion, 
        details.getInsertModes(), // the given insert types
        true,       // use a compound edit
        false,
        false);
    // After inserting a completion, if an inline action is executed without rerunning the completion, 
    // it should perform the action on the new inserted text.
    this.initialSuggestion = null; 
    // These offsets are what notifyAboutDocumentChanges reports to the listener.
    return insertedOffsets;
  }
  
}
