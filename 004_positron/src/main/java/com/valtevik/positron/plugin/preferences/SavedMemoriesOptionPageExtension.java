/*
 * Builds a preferences page with a checkbox that turns a stored memory on or off and a wrapped
 * text area holding the memory text, both backed by two option keys in the workspace options
 * storage. init builds the controls, registers a listener that refreshes the text area whenever
 * the memory option changes, then calls loadPageState to fill both controls from storage. apply
 * writes both values back, while restoreDefaults resets only the controls and leaves storage
 * unchanged until apply. Both keys are reported as project-level option keys.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.TextAreaWithPlaceHolder;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

public class SavedMemoriesOptionPageExtension extends OptionPagePluginExtension{
  
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Its selection drives whether memoryField is enabled, through the change listener added in
   * init.
   */
  private JCheckBox enableMemory;
  
  private JTextArea memoryField;
  
  /**
   * Kept across init calls so a repeated init removes the earlier listener before adding a new
   * one, leaving at most one registered by this instance.
   */
  private WSOptionListener memoryOptionListener;

  /**
   * This method is called by OXygen to retrieve the option component that is shown in the preferences
   * @return a JPanel containing current options
   */
  public JComponent init(PluginWorkspace pluginWorkspace) {
    Translator translator = Translator.getInstance();
    JPanel optionPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weighty = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 0;
    gbc.gridy = 0;
    JPanel memoryAndInfo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    enableMemory = new JCheckBox(translator.getTranslation("Enable_memory_store") + ":");
    memoryAndInfo.add(enableMemory);
    
    // The lambda reads memoryField only when it fires; the first programmatic change comes from
    // loadPageState, which runs after memoryField is assigned below.
    enableMemory.addChangeListener(e -> memoryField.setEnabled(enableMemory.isSelected()));
    // Info button that shows the same translated info text as the text area's placeholder and
    // tooltip, in an information message.
    JButton linkButon = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(
        TRANSLATOR.getTranslation("Saved_memories_info"), IconsLoader.loadIcon("/images/Info12.png")) {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(TRANSLATOR.getTranslation("Saved_memories_info"));
      }
    }, false);
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    memoryAndInfo.add(linkButon);
    optionPanel.add(memoryAndInfo, gbc);
    
    memoryField = new TextAreaWithPlaceHolder(TRANSLATOR.getTranslation("Saved_memories_info"));
    memoryField.setLineWrap(true);
    memoryField.setWrapStyleWord(true);
    memoryField.setToolTipText(TRANSLATOR.getTranslation("Saved_memories_info"));
    // Captured by the listener below, which rereads the memory option from this storage on every
    // change event.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (memoryOptionListener != null) {
      optionsStorage.removeOptionListener(memoryOptionListener);
    }
    memoryOptionListener = new WSOptionListener("oxygen.positron.plugin.memory") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // Only the text is refreshed here; the enable checkbox is not updated by this listener.
        memoryField.setText(optionsStorage.getOption("oxygen.positron.plugin.memory", ""));
      }
    };
    optionsStorage.addOptionListener(memoryOptionListener);
    // Second row: weights of 1 and BOTH fill let the scroll pane take all remaining space below
    // the checkbox row.
    gbc.insets.left = 5;
    gbc.insets.top = 10;
    gbc.gridy++;
    gbc.weighty = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    JScrollPane memoryScrollPane = UIUtil.createScrollPane(memoryField, 20, 30);
    // Keeps the preferred width and raises the preferred height to at least 60, so a preferred
    // height of 45 becomes 60 while 300 stays 300.
    memoryScrollPane.setPreferredSize(new Dimension(memoryScrollPane.getPreferredSize().width,
        Math.max(60, memoryScrollPane.getPreferredSize().height)));
    optionPanel.add(memoryScrollPane, gbc);
    
    // Runs after both controls exist, since it sets the checkbox and the text area.
    loadPageState(pluginWorkspace);
    
    return optionPanel;
  }  
  
  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    // Get the value from the text component
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // Nothing is written when there is no options storage.
    if (optionsStorage != null) {
      optionsStorage.setOption("oxygen.positron.plugin.memory", 
          memoryField.getText());
      
      // Stored as "true" or "false", which loadPageState parses back.
      optionsStorage.setOption("oxygen.positron.plugin.enable.memory", 
          String.valueOf(enableMemory.isSelected()));
    }
  }
  
  private void loadPageState(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if (optionsStorage != null) {
      // A missing key defaults to "true"; Boolean.valueOf gives true only for "true" in any letter
      // case, so any other stored text unchecks the box.
      enableMemory.setSelected(Boolean.valueOf(optionsStorage.getOption("oxygen.positron.plugin.enable.memory", "true")));
      memoryField.setText(optionsStorage.getOption("oxygen.positron.plugin.memory", ""));
      // Scroll to top after load the text.
      memoryField.setCaretPosition(0);
    }
  }
  
  @Override
  public void restoreDefaults() {
    // Resets the controls only; storage changes when apply runs.
    memoryField.setText("");
    enableMemory.setSelected(true);
  }
  
  @Override
  public String getTitle() {
    return Translator.getInstance().getTranslation("Saved_memories");
  }
  
  @Override
  public String[] getProjectLevelOptionKeys() {
    // Lists both keys that apply writes, so they can be kept at project level.
    return new String[] {"oxygen.positron.plugin.memory", "oxygen.positron.plugin.enable.memory"};
  }
  
  @Override
  public String getKey() {
    return "saved_memories_preferences_page";
  }
  
  @Override
  public String getHelpPageURL() {
    return "https://help.example/addons/preferences.html#saved-memories";
  }
}
