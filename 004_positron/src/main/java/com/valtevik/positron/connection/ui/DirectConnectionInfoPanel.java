/*
 * Builds the panel shown for a direct connection: a key icon, a status message and a button that
 * runs the controller's register-license action, above a filler that takes the remaining height.
 * The message is computed once at build time from the stored license key and the controller's
 * license check. A listener on the license manager then resets it to the usage text whenever the
 * license changes and no key is stored. Both the initial text and that listener read the same
 * option through isNoLicenseKeySetInOptions.
 */
package com.valtevik.positron.connection.ui;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.PositronAssistantPanelController;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseChangedListener;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.Button;

/**
 * The panel displayed when the direct connection is selected in the options panel.
 *
 */
public class DirectConnectionInfoPanel extends JPanel {

  /**
   * Constructor.
   * 
   * @param controller The Assistant Panel Controller.
   */
  public DirectConnectionInfoPanel(PositronAssistantPanelController controller) {
    setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    constraints.insets.top = 10;
    add(createInnerPanel(controller), constraints);

    // An empty panel with weighty 1 absorbs the extra height, so the key block stays at the top.
    constraints.gridy++;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = UIUtil.getNoInsets();
    add(new JPanel(), constraints);
  }

  /**
   * Create inner panel
   * 
   * @param controller The controller.
   * 
   * @return the panel
   */
  private JPanel createInnerPanel(PositronAssistantPanelController controller) {
    JPanel innerPanel = new JPanel(new GridBagLayout());

    JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/images/Key24.png"));

    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    // Spanning two rows lets the message and the register button share the column to the right of
    // the icon.
    constr.gridheight = 2;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.insets = UIUtil.getSpacingInsets();
    constr.insets.top += 3;
    innerPanel.add(iconLabel, constr);

    constr.gridx++;
    constr.weightx = 1.0;
    constr.gridheight = 1;
    constr.insets = UIUtil.getSpacingInsets();
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTHWEST;

    JTextArea infoAboutConfigLabel = new MultilineLabel(getLicenseConfigurationInfo(controller));
    innerPanel.add(infoAboutConfigLabel, constr);

    // The anonymous listener captures this label. When it is notified while a key is still stored,
    // it leaves the label's current text, including any earlier error message, unchanged.
    DirectConnectionLicenseManager.getInstance().addDirectConnectionLicenseListener(new DirectConnectionLicenseChangedListener() {

      @Override
      public void licenseChanged() {
        // Show the usage info again when no license key is stored.
        if (isNoLicenseKeySetInOptions()) {
          infoAboutConfigLabel.setText(Translator.getInstance().getTranslation("Direct_Connection_Using_Info"));
        }
      }
    });

    constr.gridy++;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    Button registerButton = new Button(controller.getRegisterDirectConnectionLicenseAction()); 
    innerPanel.add(registerButton, constr);

    return innerPanel;
  }

  /**
   * When the panel is displayed we check the license status and display the status message to the user.
   * 
   * @param controller The controller.
   * 
   * @return The info message.
   */
  String getLicenseConfigurationInfo(PositronAssistantPanelController controller) {
    // This default text is kept when no key is stored or when the license check passes; only a
    // failing check replaces it.
    String messsage4User = Translator.getInstance().getTranslation("Direct_Connection_Using_Info");

    if (!isNoLicenseKeySetInOptions()) {
      try {
        // Example: with a stored key that fails validation, checkDirectConnectionLicense throws
        // InvalidLicenseException and the label shows that exception's message. With no key
        // stored, the check is skipped entirely.
        controller.checkDirectConnectionLicense();
      } catch (InvalidLicenseException e) {
        messsage4User = e.getMessage();
      }
    }

    return messsage4User;
  }
  
  /**
   * @return <code>true</code> if <code>oxygen.positron.plugin.direct.connection.key</code> is not persisted
   */
  boolean isNoLicenseKeySetInOptions() {
    // The option is read with a null default, so null means the option is missing; any stored
    // value, whatever its content, counts as a key being set.
    return Objects.isNull(
        PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption("oxygen.positron.plugin.direct.connection.key", null)
        );
  }
}
