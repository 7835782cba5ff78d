/*
 * Fills in the preview and approval hooks of the base changes manager with inert versions, since
 * there is no preview or approval interface here. A preview yields no chosen files, approval
 * yields neither accepted nor rejected changes, and preview URLs pass through untouched.
 */
package com.valtevik.positron.eclipse.functions;

import com.valtevik.positron.functions.DocumentChange;
import com.valtevik.positron.functions.DocumentChangesApprovalCallback;
import com.valtevik.positron.functions.DocumentChangesApprovalCallbackResult;
import com.valtevik.positron.functions.ToolsDocumentsChangesManagerBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ToolsDocumentsChangesManager extends ToolsDocumentsChangesManagerBase {
  /**
   * Returns an empty list whatever files are offered, so no file counts as chosen from a preview.
   */
  @Override
  protected List<URL> openPreviewDialog(String previewButtonText, String updateButtonText, 
      String leftSideLabelText, String rightSideLabelText, LinkedHashMap<URL, URL> filesToPreview) throws Exception {
    // The Eclipse plugin has no such preview dialog.
    return Collections.emptyList();
  }

  /**
   * The returned callback ignores the documents it receives, and both getters of its result give
   * empty collections.
   */
  @Override
  protected DocumentChangesApprovalCallback getDocumentChangesApprovalCallback(String approvalMessage,
      boolean forceShowReviewChangesDialog) {
    // No chance to approve anything.
    return changedDocuments -> new DocumentChangesApprovalCallbackResult() {
      @Override
      public Collection<DocumentChange> getRejectedChanges() {
        return Collections.emptyList();
      }

      @Override
      public Collection<DocumentChange> getAcceptedChanges() {
        return Collections.emptyList();
      }
    };
  }

  /**
   * Returns null rather than a map, so no preview URLs are produced for filesToPreview.
   */
  @Override
  protected LinkedHashMap<URL, URL> prepareWithPreviewURLHandler(LinkedHashMap<URL, URL> filesToPreview,
      LinkedHashMap<URL, URL> originalUrlsMap) throws MalformedURLException {
    // No preview functionality in Eclipse.
    return null;
  }

  @Override
  protected void disposePreviewHandlerCache() {
    // No preview functionality in Eclipse.
  }
  
  /**
   * No preview protocol is ever applied, so the same list comes back unchanged.
   */
  @Override
  protected List<URL> unwrapPreviewHandlerProtocol(List<URL> chosenURLs) {
    return chosenURLs;
  }
}
