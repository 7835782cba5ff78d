package com.valtevik.positron.connection.ui;

import com.valtevik.positron.plugin.PositronAssistantPanelController;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * The panel shown while waiting for the user to authorize the connection.
 *
 */
@SuppressWarnings("serial")
public class WaitingForConfirmationPanel extends JPanel {
  
  /**
   * Show the user the code she has to enter in the browser.
   */
  private TextField codeTextField;

  /**
   * Constructor.
   * 
   * @param resourceBundle Localization bundle.
   * @param controller Panel controller.
   */
  public WaitingForConfirmationPanel(PluginResourceBundle resourceBundle, PositronAssistantPanelController controller) {
    // Column 0 holds only the spinner. Every other component sits in column 1, and a filler
    // spanning both columns comes last.
    setLayout(new GridBagLayout());
    
    // The constraints of the added component in this panel
    GridBagConstraints constr = new GridBagConstraints();
    
    // Add waiting spinner
    JLabel progressLabel = new JLabel();
    progressLabel.setIcon(Icons.loadAnimatedIcon("/images/Spinner.gif"));
    constr.gridx = 0;
    constr.gridy = 0;
    constr.anchor  = GridBagConstraints.BASELINE;
    constr.insets = UIUtil.getSpacingInsets();
    // The spinner's top inset is 10 while the first text row's is 15. Both rows share row 0 with
    // BASELINE and NORTHWEST anchors.
    constr.insets.top = 10;
    add(progressLabel, constr);
    
    // Add information
    constr.gridx++;
    constr.weightx = 1;
    constr.insets.top = 15;
    constr.anchor  = GridBagConstraints.NORTHWEST;
    constr.fill = GridBagConstraints.BOTH;
    JTextArea waitingForAuthorization = new MultilineLabel(resourceBundle.getMessage("waiting_for_authorization"));
    add(waitingForAuthorization, constr);

    // Add info about config
    constr.gridy++;
    // The insets are reassigned so the top of 15 from the row above does not carry over. This row
    // sits directly below with a top of 0.
    constr.insets = UIUtil.getSpacingInsets();
    constr.insets.top = 0;
    JTextArea infoAboutConfigLabel = new MultilineLabel(
        MessageFormat.format(
            resourceBundle.getMessage("waiting_for_authorization_info"), 
            "Oxygen AI Positron"));
    add(infoAboutConfigLabel, constr);

    // Add the auth code to enter.
    constr.gridy++;
    // The insets are reassigned again, which restores the default top spacing for the code field.
    constr.insets = UIUtil.getSpacingInsets();
    codeTextField = OxygenUIComponentsFactory.createTextField();
    // The field is read-only, so its text changes only through setUserCode.
    codeTextField.setEditable(false);
    add(codeTextField, constr);
    
    // Add cancel button
    constr.gridy ++;
    // Zero weight and no fill keep the cancel button at its preferred size.
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    add(new Button(controller.getCancelConnectionAction()), constr);

    // Now add a component that takes all remaining space
    constr.gridx = 0;
    constr.gridy ++;
    constr.gridwidth = 2; // Span both columns
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    // No space
    constr.insets = UIUtil.getNoInsets();
    // Create an empty panel
    add(new JPanel(), constr);
  }
  
  /**
   * Set the code that the user has to enter.
   * 
   * @param code The code that the user has to enter.
   */
  public void setUserCode(String code) {
    codeTextField.setText(code);
  }

}
