package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * The interactor for the 'Complete' action that is done when word(s) from the 
 * left are selected.
 *
 */
public class InsertFragmentForLeftSuggestionActionInteractor extends InsertFragmentActionInteractor {

  /**
   * Constructor.
   *
   * @param provider The action description provider.
   */
  public InsertFragmentForLeftSuggestionActionInteractor(AIActionDetails provider) {
    super(provider);
  }

  /**
   * No change type is reported for this action.
   */
  @Override
  public String getActionChangeType() {
    // Null, so no change type is reported.
    return null;
  }
  
  @Override
  public boolean allowsExecutionRetargeting() {
    // Always false, so this action never allows its execution to be retargeted.
    return false;
  }
}
