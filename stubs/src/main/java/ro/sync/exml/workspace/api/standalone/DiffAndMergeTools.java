/* Stand-in for the host editor's API type DiffAndMergeTools, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone;

public interface DiffAndMergeTools {
  /**
   * Shows the proposed changes of several files, each old file URL mapped to its new file URL.
   * Returns the old URLs whose changes the user accepted.
   */
  java.util.List<java.net.URL> openPreviewDialog(String title, String acceptButtonText,
      java.util.LinkedHashMap<java.net.URL, java.net.URL> filesToPreview);
}
