package com.valtevik.positron.plugin.recordexamples;

import com.valtevik.positron.core.plugin.Translator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * A dialog to prompt the user for some generic instructions to be provided for
 * the AI service (for the current recorded edits)
 */
public class StartRecordingDialog extends OKCancelDialog implements StartRecordingDialogInterface {
  /**
   * Translator for UI labels.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  /**
   * The preferred width of the text area.
   */
  private static final int DESCRIPTION_AREA_PREFERRED_WIDTH = 475;
  /**
   * The preferred height of the text area.
   */
  private static final int DESCRIPTION_AREA_PREFERRED_HEIGHT = 150;
  /**
   * The dialog minimum width.
   */
  private static final int DLG_MIN_WIDTH = 350;
  /**
   * The dialog minimum height.
   */
  private static final int DLG_MIN_HEIGHT = 300;
  /**
   * The text area for the instructions.
   */
  private JTextArea instructionsArea;
  
  /**
   * Constructor.
   */
  public StartRecordingDialog() {
    // Without a plugin workspace the dialog is created with no owner frame.
    super(
        PluginWorkspaceProvider.getPluginWorkspace() != null 
        ? (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() 
            : null, 
        TRANSLATOR.getTranslation("Start_recording_dialog_title"),
        true);
    
    setOkButtonText(TRANSLATOR.getTranslation("Start_recording"));
    
    this.getContentPane().add(createMainPanel());
    this.setResizable(true);
    setMinimumSize(new Dimension(DLG_MIN_WIDTH, DLG_MIN_HEIGHT));
    pack();
  }

  /**
   * @return the main panel for the dialog.
   */
  private JPanel createMainPanel() {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    // The label rows keep weighty 0, so only the text area absorbs extra height when the dialog is
    // resized.
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.WEST;
    
    // The "Provide instructions for examples" message. 
    String message = TRANSLATOR.getTranslation("Provide_instructions_for_which_to_add_examples");
    JComponent multiLineLabel = OxygenUIComponentsFactory.createMultilineLabel(message, false);
    multiLineLabel.setBorder(BorderFactory.createEmptyBorder());
    mainPanel.add(multiLineLabel, gbc);
    
    gbc.gridy++;
    // The constraints object is shared by all rows, so every inset changed here must be reset for
    // the rows that follow.
    gbc.insets.top = 5;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    JLabel forExampleLabel = new JLabel(TRANSLATOR.getTranslation("For_example"));
    mainPanel.add(forExampleLabel, gbc);
    
    gbc.gridy++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets.top = 0;
    gbc.insets.bottom = 10;
    String example = TRANSLATOR.getTranslation("Instructions_dialog_example");
    JComponent exampleLabel = OxygenUIComponentsFactory.createMultilineLabel(example, false);
    exampleLabel.setBorder(BorderFactory.createEmptyBorder());
    exampleLabel.setFont(exampleLabel.getFont().deriveFont(Font.ITALIC));
    mainPanel.add(exampleLabel, gbc);
    
    gbc.insets.top = 0;
    gbc.insets.bottom = 0;
    // The text area for the user to type the description in.
    instructionsArea = OxygenUIComponentsFactory.createTextArea("text/plain");
    instructionsArea.setLineWrap(true);
    instructionsArea.setWrapStyleWord(true);
    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(instructionsArea, 
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setPreferredSize(new Dimension(DESCRIPTION_AREA_PREFERRED_WIDTH, DESCRIPTION_AREA_PREFERRED_HEIGHT));
    gbc.weighty = 1.0;  // Allow this component to expand vertically
    gbc.gridy++;
    mainPanel.add(scrollPane, gbc);
    // Reset so the last label does not stretch vertically.
    gbc.weighty = 0;
    
    // The "Application will record changes..." message.
    gbc.gridy++;
    String lastInfoMessage = TRANSLATOR.getTranslation("Application_will_record_changes_in_docs");
    JComponent lastInfoLabel = OxygenUIComponentsFactory.createMultilineLabel(lastInfoMessage, false);
    mainPanel.add(lastInfoLabel, gbc);
    
    return mainPanel;
  }
  
    /**
   * Show the "prompt for description" dialog box.
   * 
   * @return The dialog's result code.
   */
  @Override
  public int showDialog() {
    instructionsArea.requestFocusInWindow();
    setVisible(true);
    
    return getResult();
  }
  
  /**
   * @return The description provided by the user.
   */
  @Override
  public String getPromptDescription() {
    // Trimmed, so instructions made only of whitespace count as empty.
    return instructionsArea.getText().trim();
  }
  
  @Override
  protected void doOK() {
    String description = getPromptDescription();
    // Returning before super.doOK keeps the dialog open, so an OK result never comes with empty
    // instructions.
    if (description.isEmpty()) {
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          TRANSLATOR.getTranslation("Instructions_mandatory"));
      return;
    }
    super.doOK();
  }
}
