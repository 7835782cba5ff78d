/* Stand-in for the host editor's API type WorkspaceUtilities, members called by the plugin only. */
package ro.sync.exml.workspace.api;

import java.io.File;

/**
 * Utilities of the host workspace.
 */
public interface WorkspaceUtilities {

  /**
   * Shows an error message to the user.
   *
   * @param message The message.
   */
  void showErrorMessage(String message);

  Object getParentFrame();

  void showInformationMessage(String message);

  void showWarningMessage(String message);

  void showErrorMessage(String message, Exception exception);

  File chooseFile(String title, String[] allowedExtensions, String filterDescr);

  File chooseFile(String title, String[] allowedExtensions, String filterDescr, boolean usedForSave);

  File chooseFile(File currentFile, String title, String[] allowedExtensions, String filterDescr, boolean usedForSave);

  File chooseDirectory();

  int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds);

  int showWarningDialog(String title, String message, String[] buttonNames, int[] buttonIds);
}
