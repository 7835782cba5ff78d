/*
 * Builds the panel that asks the user to connect first: a top block with an icon, a formatted
 * message and a connect button, placed above an empty filler panel that takes the rest of the
 * height. Clicking the button runs the controller's connect action, and the panel keeps no state
 * of its own.
 */
package com.valtevik.positron.connection.ui;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.PositronAssistantPanelController;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.standalone.ui.Button;

public class ConnectionInfoPanel extends JPanel {

  /**
   * Constructor.
   * 
   * @param controller The Assistant Panel Controller.
   */
  public ConnectionInfoPanel(PositronAssistantPanelController controller) {
    setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    // Only the top inset of the spacing insets is raised, to 10, to leave a gap above the block;
    // the other sides keep their spacing values.
    constraints.insets.top = 10;
    
    add(createInnerPanel(controller), constraints);

    // The second row holds an empty panel with weighty 1, so it absorbs all extra vertical space
    // and keeps the inner block pinned to the top instead of centred.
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

    JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/images/Connect24.png"));

    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    // The icon spans two rows so the message and the button both sit in the column to its right;
    // the extra 3 on the top inset places it slightly lower than the text.
    constr.gridheight = 2;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.insets = UIUtil.getSpacingInsets();
    constr.insets.top += 3;
    innerPanel.add(iconLabel, constr);

    constr.gridx++;
    constr.weightx = 1;
    constr.gridheight = 1;
    constr.insets = UIUtil.getSpacingInsets();
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.NORTHWEST;

    // The translated text gets two arguments: a fixed product name as {0} and the plugin
    // descriptor's name as {1}. If the plugin instance, its descriptor or its name is null, the
    // chain yields null and MessageFormat prints the word null in its place.
    JTextArea infoAboutConfigLabel = new MultilineLabel(MessageFormat
        .format(Translator.getInstance().getTranslation("Before_using_connect_to_server"),
            "Oxygen AI Positron",
            Optional.ofNullable(PositronPlugin.getInstance())
                .map(Plugin::getDescriptor)
                .map(PluginDescriptor::getName)
                .orElse(null)));

    innerPanel.add(infoAboutConfigLabel, constr);
    
    constr.gridy++;
    // Weight 0 and no fill keep the button at its preferred size, left-aligned under the message
    // rather than stretched across the column.
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    
    Button connectButton = new Button(controller.getConnectAction()); 
    
    innerPanel.add(connectButton, constr);
    
    return innerPanel;
  }

}
