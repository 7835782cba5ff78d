/*
 * Opens the change-preview dialog for tool-made document edits by calling
 * DiffAndMergeTools.openPreviewDialog through reflection on the plugin workspace. It also supplies
 * the default approval callback to the base class.
 */
package com.valtevik.positron.functions;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;

public class ToolsDocumentsChangesManager extends ToolsDocumentsChangesManagerBase {

  @Override
  protected List<URL> openPreviewDialog(String dialogTitle, String updateButtonText,
      LinkedHashMap<URL, URL> filesToPreview) throws Exception {
    // The method is looked up by name and signature at runtime rather than called directly.
    Method openPreviewChangesDialogMethod = 
        DiffAndMergeTools.class.getMethod("openPreviewDialog", String.class, String.class, LinkedHashMap.class);
    if(openPreviewChangesDialogMethod != null) {
      // The plugin workspace object is the invocation target, so it must implement
      // DiffAndMergeTools for the call to succeed.
      return (List<URL>) openPreviewChangesDialogMethod.invoke(
          PluginWorkspaceProvider.getPluginWorkspace(), 
          dialogTitle, updateButtonText, filesToPreview);
    }
    return Collections.emptyList();
  }

  @Override
  protected DocumentChangesApprovalCallback getDocumentChangesApprovalCallback() {
    // Each call returns a new default callback instance.
    return new DefaultDocumentChangesApprovalCallback();
  }
  
}
