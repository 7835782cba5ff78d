package com.valtevik.positron.functions;

import java.util.List;

/**
 * This callback can be specified to request
 * user approval before actually performing the changes on documents.
 */
@FunctionalInterface
public interface DocumentChangesApprovalCallback {

  /**
   * @param changedDocuments The list with documents changes.
   * 
   * @return The result after user approval for the given changed documents.
   */
  DocumentChangesApprovalCallbackResult requestUserApproval(List<DocumentChange> changedDocuments);
}
