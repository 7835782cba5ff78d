package com.valtevik.positron.connection.ui;

import com.valtevik.positron.plugin.PositronAssistantPanelController;
import com.valtevik.positron.plugin.PositronPlugin;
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

/**
 * The panel shown before activating the connect to server
 * option.
 *
 */
@SuppressWarnings("serial")
public class ConnectionInfoPanel extends JPanel {
  /**
   * Constructor.
   *
   * @param resourceBundle Localization bundle.
   * @param controller Panel controller.
   */
  public ConnectionInfoPanel(
      PluginResourceBundle resourceBundle,
      PositronAssistantPanelController controller) {
    // There are two rows: the inner panel at the top and an empty filler below it that takes the
    // remaining height.
    setLayout(new GridBagLayout());
    
    // The constraints of the added component in this panel
    GridBagConstraints constr = new GridBagConstraints();
    constr.insets = UIUtil.getSpacingInsets();
    
    // Create the inner panel
    constr.gridx = 0;
    constr.gridy = 0;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.weightx = 1;
    // The extra top inset applies only to the first row. The filler row replaces the insets with
    // none.
    constr.insets.top = 10;
    add(createInnerPanel(resourceBundle, controller), constr);

    // Now add a component that takes all remaining space
    constr.gridy ++;
    constr.weightx = 1;
    // Only the filler has a nonzero weighty, so all extra vertical space goes to it and the inner
    // panel stays pinned to the top.
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.WEST;
    // No space
    constr.insets = UIUtil.getNoInsets();
    // Create an empty panel
    add(new JPanel(), constr);
  }
  
  /**
   * Create the inner panel.
   * 
   * @param resourceBundle Localization bundle.
   * @param controller Panel controller.
   */
  private JPanel createInnerPanel(
      PluginResourceBundle resourceBundle,
      PositronAssistantPanelController controller) {
    JPanel panel = new JPanel(new GridBagLayout());
    
    JLabel iconLabel = new JLabel(Icons.loadIcon("/images/Connect24.png"));
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    // The icon spans both rows of column 0, the message row and the button row, so both stay to
    // its right.
    constr.gridheight = 2;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.insets = UIUtil.getSpacingInsets();
    // This lowers the icon 3 pixels relative to the message text.
    constr.insets.top += 3;
    panel.add(iconLabel, constr);
    
    constr.gridx ++;
    constr.weightx = 1;
    constr.gridheight = 1;
    // The insets are reassigned here so the text column does not inherit the icon's extra 3 pixels
    // of top offset.
    constr.insets = UIUtil.getSpacingInsets();
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTHWEST;
    // {0} receives the fixed product name and {1} receives the plugin descriptor's name.
    JTextArea infoAboutConfigLabel = new MultilineLabel(
        MessageFormat.format(
            resourceBundle.getMessage("Before_using_connect_to_server"),
            "Oxygen AI Positron",
            PositronPlugin.getInstance().getDescriptor().getName()));
    panel.add(infoAboutConfigLabel, constr);

    constr.gridy ++;
    constr.weightx = 0;
    // Zero weight and no fill keep the button at its preferred size, anchored northwest under the
    // message.
    constr.fill = GridBagConstraints.NONE;
    // The connect button
    Button connectButton = new Button(controller.getConnectAction());
    panel.add(connectButton, constr);
    
    return panel;
  }
}
