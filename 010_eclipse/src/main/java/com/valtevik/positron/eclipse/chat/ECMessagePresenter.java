/*
 * Routes core messages to the Eclipse UI. Status text goes to the operation progress presenter,
 * and dialogs open through JFace MessageDialog on the active shell. Each widget call runs inside
 * Display.syncExec, so the caller waits until the UI thread has finished.
 */
package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Implementation of the message presenter interface for Eclipse edition
 */
public class ECMessagePresenter implements MessagePresenter{
  
  /**
   * Operation progress
   */
  final OperationProgressPresenter operationsStatusPresenter;
  
  /**
   * Constructor
   * 
   * @param operationsStatusPresenter The operation progress
   */
  public ECMessagePresenter(OperationProgressPresenter operationsStatusPresenter) {
    this.operationsStatusPresenter = operationsStatusPresenter;
  }

  @Override
  public void showStatusMessage(String message) {
    // syncExec makes the caller wait until the progress message has been set on the UI thread.
    Display.getDefault().syncExec(() -> {
      operationsStatusPresenter.updateMessage(message);
    });
  }
  
  @Override
  public void showStatusMessage(String message, boolean modal) {
    // A modal request always appears as a workspace error message, whatever its content.
    if(modal) {
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(message);
    } else {
      showStatusMessage(message);
    }
  }
  
  
  public void showInfoMessageDialog(String title, String message, String okButtonText) {
    Display.getDefault().syncExec(() -> {
      MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, message);
    });
  }

  public com.valtevik.positron.core.actions.MessagePresenter.MessageDialogResult showOKCancelInfoMessageDialog(String title, String message, String okButtonText, String cancelButtonText) {
    // A lambda cannot assign a local variable, so the answer goes through a one-element array. It
    // is read only after syncExec has returned.
    boolean [] result = new boolean[1];
    Display.getDefault().syncExec(() -> {
      result[0] = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, message);
    });
    // openQuestion returns true only for the affirmative button, so closing the dialog maps to
    // CANCEL_PRESSED.
    return result[0] ? MessageDialogResult.OK_PRESSED : MessageDialogResult.CANCEL_PRESSED;
  }

  public void showErrorMessageDialog(String message, Map<String, String> links) {
    Display.getDefault().syncExec(() -> {
      MessageDialog.openError(Display.getDefault().getActiveShell(), Translator.getInstance().getTranslation("Error"), message);
    });
  }

}
