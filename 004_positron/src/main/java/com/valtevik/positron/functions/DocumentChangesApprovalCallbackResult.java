package com.valtevik.positron.functions;

import java.util.Collection;

/**
 * The result of a user approval request for document changes.
 */
public interface DocumentChangesApprovalCallbackResult {

  /**
   * @return the changes accepted by user.
   */
  Collection<DocumentChange> getAcceptedChanges();
  
  /**
   * @return the changes rejected by user.
   */
  Collection<DocumentChange> getRejectedChanges();
}
