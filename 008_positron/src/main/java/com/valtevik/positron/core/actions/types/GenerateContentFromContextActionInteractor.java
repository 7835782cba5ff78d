package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * An interactor that generates content from the context.
 * <p/>
 * It acts similarly to {@link InsertFragmentActionInteractor}, but reports no change type.
 */
public class GenerateContentFromContextActionInteractor extends InsertFragmentActionInteractor {

  /**
   *
   * Constructor.
   *
   * @param provider The action description provider.
   */
  public GenerateContentFromContextActionInteractor(AIActionDetails provider) {
    super(provider);
  }

  /**
   * No change type is reported for this action.
   */
  @Override
  public String getActionChangeType() {
    // Returns null so no change type is reported; everything else is inherited from
    // InsertFragmentActionInteractor.
    return null;
  }

}
