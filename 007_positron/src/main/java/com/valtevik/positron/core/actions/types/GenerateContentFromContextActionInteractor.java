package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Generate Content from Context action interactor.
 *
 */
public class GenerateContentFromContextActionInteractor extends InsertFragmentActionInteractor {
  
  /**
   * Constructor.
   * 
   * @param details Action's details.
   */
  public GenerateContentFromContextActionInteractor(AIActionDetails details) {
    super(details);
  }
  
  /**
   * A null change type makes canModifyDocument and canPreviewDocumentModifications return false,
   * although the insertion logic is inherited.
   */
  @Override
  public String getActionChangeType() {
    return null;
  }
  
}
