package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.utilities.json.AIActionDetails;

public class ShowReportActionInteractor extends BaseActionInteractor{

  public ShowReportActionInteractor(AIActionDetails actionDetails) {
    super(actionDetails);
  }

  /**
   * Only shows a report, so the page content is reported as unchanged.
   */
  @Override
  public boolean isOperationThatChangesThePageContent() {
    return false;
  }
  
  /**
   * Only shows a report, so the document is left unchanged.
   */
  @Override
  protected int[] modifyDocument(String response) {
    return null;
  }
}
