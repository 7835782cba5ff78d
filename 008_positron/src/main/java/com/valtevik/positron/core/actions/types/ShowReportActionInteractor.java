package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * A type of an action that only shows the result of a completion.
 *
 */
public class ShowReportActionInteractor extends BaseActionInteractor implements Cloneable {
  
  /**
   * Constructor
   *
   * @param provider The provider of the action details. 
   */
  public ShowReportActionInteractor(AIActionDetails provider) {
    super(provider);
  }
  
  
  @Override
  public boolean isOperationThatChangesThePageContent() {
    // Only shows the completion result, so it never reports changing the page content.
    return false;
  }

}
