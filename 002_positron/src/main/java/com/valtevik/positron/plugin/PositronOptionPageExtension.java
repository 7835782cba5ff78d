/*
 * Builds the plugin's preferences page, which has one text field for the assistant service address
 * stored under a single option key. init places a label and the field in the first grid row, adds
 * an empty filler row that takes the remaining space so the row stays at the top, then loads the
 * saved value into the field. apply writes the field back. The same key is reported as
 * project-level, and restoring defaults puts back the built-in address that is also used when
 * nothing is stored.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * Option page for the Positron plugin.
 */
public class PositronOptionPageExtension extends OptionPagePluginExtension {
  /**
   * TextField component for editing the Positron address.
   */
  private TextField serviceAddress;

  @Override
  public JComponent init(PluginWorkspace paramWorkspaceAccess) {
    JPanel optionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Baseline anchoring lines the label text up with the text inside the field.
    gbc.anchor = GridBagConstraints.BASELINE;
    optionPanel.add(new JLabel(MessagesProvider.getInstance().getMessage("ai_positron_service_address")), gbc);
    gbc.gridx++;
    // weightx 1 with horizontal fill gives the field all extra width; insets.left adds a
    // five-pixel gap after the label.
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 5;
    this.serviceAddress = OxygenUIComponentsFactory.createTextField();
    optionPanel.add(this.serviceAddress, gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    // The filler spans both columns with weighty 1, absorbing leftover height; insets are replaced
    // because the left gap set above would also shift the filler.
    gbc.weighty = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    optionPanel.add(new JPanel(), gbc);
    
    // Must run after the field is created, since loadPageState writes into it.
    loadPageState(paramWorkspaceAccess);
    return optionPanel;
  }

  @Override
  public void apply(PluginWorkspace paramWorkspaceAccess) {
    WSOptionsStorage optionsStorage = paramWorkspaceAccess.getOptionsStorage();
    // Without options storage, nothing is saved and no error is raised.
    if (optionsStorage != null) {
      optionsStorage.setOption("oxygen.positron.plugin.positron.address", this.serviceAddress.getText());
    }
  }

  /**
   * Load the preferences page state (when the page is opened).
   * 
   * @param pluginWorkspace Oxygen plugin workspace.
   */
  private void loadPageState(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if (optionsStorage != null) {
      // The second argument is the default returned when no address has been stored yet.
      String aiServiceURL = optionsStorage.getOption(
          "oxygen.positron.plugin.positron.address", 
          "https://assistant-service.example");
      this.serviceAddress.setText(aiServiceURL);
    }
  }
  
  @Override
  public void restoreDefaults() {
    // Must match the default used in loadPageState, so that restoring defaults and first use show
    // the same address.
    this.serviceAddress.setText("https://assistant-service.example");
  }
  
  @Override
  public String getTitle() {
    return "Oxygen AI Positron Assistant (Experimental)";
  }
  
  @Override
  public String[] getProjectLevelOptionKeys() {
    return new String[] {"oxygen.positron.plugin.positron.address"};
  }
}
