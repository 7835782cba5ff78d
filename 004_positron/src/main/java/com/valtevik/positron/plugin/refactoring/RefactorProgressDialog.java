package com.valtevik.positron.plugin.refactoring;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.AiCompletionErrorInfoProvider;
import com.valtevik.positron.core.plugin.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ro.sync.basic.util.BasicTextUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * Dialog that is shown when contacting AI and it displays the progress
 */
public class RefactorProgressDialog extends OKCancelDialog {

  /**
   * File names shown in the dialog are truncated to this many characters.
   */
  private static final int MAXIMUM_FILE_LENGTH = 50;
  /**
   * Translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  /**
   * Processes the files and provides the progress details.
   */
  private RefactorProgressUpdater updateInterface;
  private static final int DLG_MIN_WIDTH = 400;
  
  /**
   * The component displaying the progress.
   */
  private JProgressBar progressBar;
  /**
   * The label that displays the current progress in terms of processed files.
   */
  private JLabel currentProgressLabel;
  /**
   * The label that displays the current file that will be processed.
   */
  private JLabel currentFileLabel;
  /**
   * Helper class used to present errors in a proper way to the user.
   */
  private AiCompletionErrorInfoProvider errorProvider;

  /**
   * Constructor.
   * 
   * @param updateInterface Used to update progress details.
   * @param errorProvider Helper class used to present errors in a proper way to the user.
   */
  public RefactorProgressDialog(RefactorProgressUpdater updateInterface,
      AiCompletionErrorInfoProvider errorProvider) {
    super(
        PluginWorkspaceProvider.getPluginWorkspace() != null ?
            (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() : null,
            TRANSLATOR.getTranslation("Refactor_Title"), 
            true);
    
    this.updateInterface = updateInterface;
    this.errorProvider = errorProvider;
    
    // The dialog closes itself through doOK when processing ends, so only the Cancel button is
    // shown, relabelled as Stop.
    getOkButton().setVisible(false);
    setCancelButtonText(TRANSLATOR.getTranslation("Stop"));
    
    getContentPane().add(createMainPanel(updateInterface));
    
    // The width is at least DLG_MIN_WIDTH; the height comes from the layout.
    setMinimumSize(new Dimension(DLG_MIN_WIDTH, (int)getPreferredSize().getHeight()));
    setPreferredSize(getPreferredSize());
    pack();
  }

  /**
   * Creates main panel.
   * 
   * @param updateInterface Interface used to update progress on GUI.
   * 
   * @return The main panel.
   */
  private JPanel createMainPanel(RefactorProgressUpdater updateInterface) {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.BOTH;

    gbc.anchor = GridBagConstraints.NORTHWEST;

    // Label with general message
    currentProgressLabel = new JLabel(getFormattedMessageFromUpdater());
    currentProgressLabel.setBorder(BorderFactory.createEmptyBorder());
    mainPanel.add(currentProgressLabel, gbc);

    gbc.insets.top = 5;
    gbc.insets.bottom = 0;
    
    // The bar runs from 0 to the total number of files, and its value is the count of processed
    // files.
    progressBar = new JProgressBar(0, updateInterface.getNumberOfFilesToProcess());
    gbc.gridy ++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(progressBar, gbc);
    
    currentFileLabel = new JLabel(getFormattedNameOfFileFromUpdater());
    // A fixed preferred width keeps the dialog from resizing as file names of different lengths
    // are shown.
    currentFileLabel.setPreferredSize(
        new Dimension(
            DLG_MIN_WIDTH, 
            (int)currentFileLabel.getPreferredSize().getHeight()));
    currentFileLabel.setBorder(BorderFactory.createEmptyBorder());
    gbc.gridy ++;
    mainPanel.add(currentFileLabel, gbc);

    // The filler takes the extra vertical space, so the rows above stay at the top when the dialog
    // grows.
    JPanel fillerPanel = new JPanel();
    gbc.gridy ++;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.BOTH;
    mainPanel.add(fillerPanel, gbc);

    return mainPanel;
  }

  /**
   * @return File's name that is processed, truncated to {@value #MAXIMUM_FILE_LENGTH}
   */
  private String getFormattedNameOfFileFromUpdater() {
    URL currentFileThatIsBeingProcessed = updateInterface.getCurrentFileThatIsBeingProcessed();
    if(currentFileThatIsBeingProcessed == null) {
      // Null when no file is current; the label then shows nothing.
      return null;
    }
    return BasicTextUtil.truncateName(
        URLUtil.getDescription(currentFileThatIsBeingProcessed), MAXIMUM_FILE_LENGTH);
  }

  /**
   * @return Status message according to processed files and total number of files.
   */
  private String getFormattedMessageFromUpdater() {
    // Adds 1 to show the ordinal of the file being processed. For example, with 0 of 5 processed,
    // the label reads 1 of 5.
    return MessageFormat.format(
        TRANSLATOR.getTranslation("Refactor_Current_Progress"),
        updateInterface.getCurrentNumberOfProcessedFiles() + 1,
        updateInterface.getNumberOfFilesToProcess());
  }
  
  /**
   * Starts refactoring. 
   */
  public void startRefactoring() {
    // Do it in a new Thread.
    new Thread() {
      @Override
      public void run() {
        // Processing runs off the event dispatch thread, so the modal dialog stays responsive and
        // Stop can be pressed.
        refactorFilesInternal();

        // When finished with refactoring, close the dialog with OK in EDT.
        SwingUtilities.invokeLater(
            new Runnable() {
              @Override
              public void run() {
                // Queued even after an error, so the dialog always closes once processing ends.
                doOK();
              }
            });
        

      }
    }.start();
    
    // And let's wait for the thread to finish, showing the progress dialog.
    setVisible(true);
  }

  /**
   * Process files and update the progress on each iteration.
   */
  protected void refactorFilesInternal() {
    try {
      while(updateInterface.hasNextFile()) {
        
        updateInterface.processFile();
        
        // Update UI.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Do the update
            progressBar.setValue(updateInterface.getCurrentNumberOfProcessedFiles());
            currentProgressLabel.setText(getFormattedMessageFromUpdater());
            currentFileLabel.setText(getFormattedNameOfFileFromUpdater());
          }
        });
      }
    } catch (final Throwable e) {
      // This method runs on a background thread.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          showErrorDialog(e);
        }
      });
    }
  }
  
  /**
   * Show a dialog with a human readable error message if possible.
   * 
   * @param e The error
   */
  protected void showErrorDialog(Throwable e) {
    MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(
        Translator.getInstance().getTranslation("Error"),
        DialogType.ERROR);
    
    messageDialogBuilder = messageDialogBuilder.setLinks(errorProvider.computeErrorLink(e));
    messageDialogBuilder
      .setCancelButtonVisible(false)
      .setMessage(errorProvider.getHumanReadableErrorMessageToPresent(e))
      .buildAndShow();
    
  }
  
  /**
   * Cancel is initiated by the user.
   */
  @Override
  protected void doCancel() {
    // The updater is signalled before the dialog closes. The worker thread keeps looping until
    // hasNextFile returns false.
    updateInterface.cancel();

    super.doCancel();
  }

}
