/*
 * Builds the panel shown while an online authorization is pending: a spinner beside a waiting
 * message, an explanatory text, a read-only field for the user code and a button that runs the
 * controller's cancel-connection action. The field starts empty and setUserCode fills it once the
 * caller has a code. That field is the only state kept after construction.
 */
package com.valtevik.positron.connection.ui;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.PositronAssistantPanelController;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

public class WaitingForConfirmationPanel extends JPanel {

  /**
   * Text field containing the user code to use in online authorization
   */
  private TextField codeTextField;

  /**
   * Constructor.
   * 
   * @param controller The Assistant Panel Controller.
   */
  public WaitingForConfirmationPanel(PositronAssistantPanelController controller) {
    setLayout(new GridBagLayout());

    GridBagConstraints constr = new GridBagConstraints();

    JLabel progressLabel = new JLabel();
    progressLabel.setIcon(IconsLoader.loadAnimatedIcon("/images/Spinner.gif"));
    constr.gridx = 0;
    constr.gridy = 0;
    // BASELINE anchoring lines the spinner up with the baseline of the waiting message in the same
    // row.
    constr.anchor = GridBagConstraints.BASELINE;
    constr.insets = UIUtil.getSpacingInsets();
    constr.insets.top = 10;
    add(progressLabel, constr);
    
    constr.gridx++;
    constr.weightx = 1;
    // GridBagLayout keeps its own copy of the constraints on add, so changing this constraints
    // object and its insets affects only the cells added after it.
    constr.insets.top = 15;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.fill = GridBagConstraints.BOTH;

    Translator translator = Translator.getInstance();
    JTextArea waitingForAuthorization = new MultilineLabel(translator.getTranslation("waiting_for_authorization"));
    add(waitingForAuthorization, constr);
    
    constr.gridy++;
    constr.insets = UIUtil.getSpacingInsets();
    // A zero top inset keeps the explanation directly under the waiting message.
    constr.insets.top = 0;
    
    JTextArea infoAboutConfigLabel = new MultilineLabel(MessageFormat
        .format(translator.getTranslation("waiting_for_authorization_info"),
            "Oxygen AI Positron"));
    add(infoAboutConfigLabel, constr);
    
    constr.gridy++;
    constr.insets = UIUtil.getSpacingInsets();
    
    codeTextField = OxygenUIComponentsFactory.createTextField();
    // Not editable, so the user can select and copy the code but cannot change it.
    codeTextField.setEditable(false);
    add(codeTextField, constr);
    
    constr.gridy++;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    
    Button cancelConnectionButton = new Button(controller.getCancelConnectionAction());  
    add(cancelConnectionButton, constr);

    // The filler starts at column 0, spans both columns and takes all extra space, keeping the
    // content at the top-left.
    constr.gridx = 0;
    constr.gridy++;
    constr.gridwidth = 2;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.insets = UIUtil.getNoInsets();
    
    add(new JPanel(), constr);
  }
  
  /**
   * Set user code that need to be used at the confirmation of connection
   * 
   * @param code The user code.
   */
  public void setUserCode(String code) {
	  // Replaces any code shown earlier with the given one.
	  codeTextField.setText(code);
  }
}
