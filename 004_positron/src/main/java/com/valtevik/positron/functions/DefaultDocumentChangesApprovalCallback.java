/*
 * Default approval callback: opens ConfirmToolsDocumentChangesDialog for the changed documents and
 * wraps its accepted and rejected lists in a result object.
 */
package com.valtevik.positron.functions;

import java.util.Collection;
import java.util.List;

/**
 * Default implementation for the {@link DocumentChangesApprovalCallback}.
 */
public class DefaultDocumentChangesApprovalCallback implements DocumentChangesApprovalCallback{

  @Override
  public DocumentChangesApprovalCallbackResult requestUserApproval(List<DocumentChange> changedDocuments) {
    ConfirmToolsDocumentChangesDialog dialog = new ConfirmToolsDocumentChangesDialog(changedDocuments);
    dialog.setVisible(true);
    // Both lists are read once setVisible returns. On reject, the rejected collection is the
    // dialog's own remaining list, not a copy.
    return createDocumentChangesApprovalCallbackResult(dialog.getAcceptedChangesByUser(), dialog.getRejectedChangesByUser());
  }
  
  private DocumentChangesApprovalCallbackResult createDocumentChangesApprovalCallbackResult(
      Collection<DocumentChange> acceptedChanges, 
      Collection<DocumentChange> rejectedChanges) {
    // The result hands back the given collections as they are, without copying.
    return new DocumentChangesApprovalCallbackResult() {
      @Override
      public Collection<DocumentChange> getRejectedChanges() {
        return rejectedChanges;
      }
      
      @Override
      public Collection<DocumentChange> getAcceptedChanges() {
        return acceptedChanges;
      }
    };
  }
}
