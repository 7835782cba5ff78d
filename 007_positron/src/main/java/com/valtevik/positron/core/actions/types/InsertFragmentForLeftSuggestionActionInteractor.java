package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Insert fragment action interactor on the left side of the current suggestion.
 *
 */
public class InsertFragmentForLeftSuggestionActionInteractor extends InsertFragmentActionInteractor {
  
  /**
   * Constructor.
   * 
   * @param details Details for the action.
   */
  public InsertFragmentForLeftSuggestionActionInteractor(AIActionDetails details) {
    super(details);
  }

  /**
   * A null change type keeps this action from being offered as a document modification.
   */
  @Override
  public String getActionChangeType() {
    return null;
  }
  
  @Override
  public boolean allowsExecutionRetargeting() {
    return false;
  }
  
  /**
   * With the fallback off, a collapsed range stays at the tracked position and never takes over
   * the current selection.
   */
  @Override
  protected boolean fallbackOffsetsComputationOnSelection() {
    return false;
  }
}
