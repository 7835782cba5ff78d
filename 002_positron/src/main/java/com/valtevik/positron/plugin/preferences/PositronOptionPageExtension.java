/*
 * Builds the add-on's preferences page as a Swing form and moves four settings between it and the
 * workspace options storage: the service address, the context text for the assistant, the custom
 * actions folder and whether default actions load. init lays out the fields in one GridBagLayout
 * panel and then fills them from storage. apply writes their current values back under the
 * OptionTags keys, and restoreDefaults resets only the fields. init must run before the other
 * three methods, since they use the fields it creates.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.ui.SectionPane;
import com.valtevik.positron.plugin.ui.TextAreaWithPlaceHolder;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * Add-on preferences page.
 */
public class PositronOptionPageExtension extends OptionPagePluginExtension {

  /**
   * Page key
   */
  public static final String KEY = "Positron_addon_preferences_page";

  /**
   * Service URL address.
   */
  private TextField serviceAddress;
  /**
   * Custom actions folder.
   */
  private TextField customActionsFolderTF;
  /**
   * <code>true</code> to load default actions.
   */
  private JCheckBox loadDefaultActionsCB;

  /**
   * Text area where the user can introduce a context, and/or instructions for the AI assistant
   */
  private JTextArea contextInfoInput;  

  /**
   * @param pluginWorkspaceAccess Plugin workspace access.
   * 
   * @return Preference component.
   * 
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#init(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  @Override
  public JComponent init(PluginWorkspace pluginWorkspaceAccess) {
    // One GridBagConstraints object is reused for every row, so each step below sets only the
    // constraints it changes and inherits the rest from the row before, including changes made
    // inside addAdditionalActionsSection.
    JPanel optionPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    optionPanel.add(new JLabel(Translator.getInstance().getTranslation("ai_positron_service_address")), gbc);

    
    // The address field spans the two columns right of its label (columns 1 and 2), which the
    // folder field and browse button take further down, so the two rows line up.
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 5;
    this.serviceAddress = OxygenUIComponentsFactory.createTextField();
    optionPanel.add(serviceAddress, gbc);
    
    
    Translator translator = Translator.getInstance();
    gbc.gridx = 0;
    gbc.gridy += 1; 
    // These assignments change the Insets object held by gbc, so later rows keep these gaps until
    // they are set again or replaced.
    gbc.insets.top = 15;
    gbc.insets.left = 0;
    JLabel contextLabel = new JLabel(translator.getTranslation("Context") + ":");
    optionPanel.add(contextLabel, gbc);
    
    contextInfoInput = new TextAreaWithPlaceHolder(OptionConstants.CONTEXT_PLACEHOLDER);
    contextInfoInput.setLineWrap(true);
    contextInfoInput.setWrapStyleWord(true);
    // Keeps the preferred width but forces a height of at least 75 pixels; a computed height of 16
    // becomes 75, while a taller computed height is kept.
    contextInfoInput.setPreferredSize(
        new Dimension(contextInfoInput.getPreferredSize().width, Math.max(75, contextInfoInput.getPreferredSize().height)));
    gbc.gridx = 0;    
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 5;
    gbc.gridy += 1; 
    // A gridwidth of 3 makes the scroll pane span all three columns used by the page.
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    optionPanel.add(UIUtil.createScrollPane(contextInfoInput, 20, 30), gbc);   
    gbc.gridy += 1;
    gbc.gridwidth = 3;
    gbc.gridx = 0;
    optionPanel.add(createInfoNote("Context_Info_Label"), gbc);
    
    // The helper continues from the current gridy and leaves gbc on its last row, so the filler
    // panel below lands after the actions section.
    addAdditionalActionsSection(optionPanel, gbc);
    
    gbc.gridx = 0;
    gbc.gridy += 1;
    // The empty panel with weighty 1 and BOTH fill takes the leftover vertical space, which keeps
    // all rows above pressed to the top of the page.
    gbc.weighty = 1;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    optionPanel.add(new JPanel(), gbc);
    
    // Runs last because it writes into fields that exist only after the layout code above has
    // created them.
    loadPageState(pluginWorkspaceAccess);
    
    return optionPanel;
  }

  /**
   * Add additional actions configuration.
   * 
   * @param mainPanel Main panel.
   * @param gbc       Layout constraints.
   * 
   */
  private void addAdditionalActionsSection(JPanel mainPanel, GridBagConstraints gbc) {
    ///  Additional actions
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // gridx stays 0 and gridwidth stays 3 from the context note row in init, so the section header
    // spans the full width.
    gbc.gridy += 1;
    gbc.weightx = 1;
    gbc.insets.top = 15;
    mainPanel.add(new SectionPane(Translator.getInstance().getTranslation("AI_Actions"), true), gbc);
    
    /// Load default actions
    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.gridwidth = 3;
    gbc.insets.top = 5;
    gbc.insets.left = 0;
    this.loadDefaultActionsCB = new JCheckBox(Translator.getInstance().getTranslation("Load_Default_Actions"));
    mainPanel.add(loadDefaultActionsCB, gbc);
    
    // Custom actions folder.
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.anchor = GridBagConstraints.WEST;
    // Insets are reset here so the left and top gaps set for earlier rows do not carry over into
    // the folder label.
    gbc.insets = UIUtil.getNoInsets();
    gbc.insets.top = 5;
    gbc.gridwidth = 1;
    JLabel projectsFolderLabel = new JLabel(Translator.getInstance().getTranslation("Actions_Folder_Label") + ":");
    mainPanel.add(projectsFolderLabel, gbc);

    // A new Insets object gives the text field a 5-pixel gap above and to its left.
    gbc.insets = new Insets(5, 5, 0, 0);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    this.customActionsFolderTF = OxygenUIComponentsFactory.createTextField();
    mainPanel.add(customActionsFolderTF, gbc);

    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    // The browse button is bound to the folder field and keeps its natural size, since weightx is
    // 0 and fill is NONE.
    mainPanel.add(UIUtil.createBrowseButton(customActionsFolderTF), gbc);
    
    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = UIUtil.getNoInsets();
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    // Adds 5 pixels to the top inset of the freshly reset insets, separating the note from the
    // folder row.
    gbc.insets.top += 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(createInfoNote("Actions_Folder_Info"), gbc);
  }
  
  /**
   * Create information note panel.
   * 
   * @param infoTag The tag used to translate the info text.
   *
   * @return The information note panel message.
   */
  private JPanel createInfoNote(String infoTag) {
    // Two-column note: the icon sits at column 0, anchored NORTHWEST so it stays at the top when
    // the text wraps; the read-only text area sits at column 1 and takes the remaining width.
    JPanel infoNote = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbcInfoNote = new GridBagConstraints();
    gbcInfoNote.gridx = 0;
    gbcInfoNote.gridy = 0;
    gbcInfoNote.anchor = GridBagConstraints.NORTHWEST;
    gbcInfoNote.fill = GridBagConstraints.NONE;
    gbcInfoNote.insets.right = 3;
    infoNote.add(new JLabel(Icons.loadIcon("/images/Info12.png")), gbcInfoNote);
    
    JTextArea textArea = new JTextArea(Translator.getInstance().getTranslation(infoTag));
    textArea.setLineWrap(true);
    textArea.setEditable(false);
    // Uses a label's background colour so the read-only text area reads like plain text on the
    // panel.
    textArea.setBackground(new JLabel().getBackground());
    gbcInfoNote.fill = GridBagConstraints.HORIZONTAL;
    gbcInfoNote.weightx = 1;
    textArea.setWrapStyleWord(true);
    gbcInfoNote.gridx++;
    infoNote.add(textArea, gbcInfoNote);
    
    return infoNote;
  }
  
  /**
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#apply(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  @Override
  public void apply(PluginWorkspace pluginWorkspaceAccess) {
    WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
    // When the workspace returns no options storage, nothing is written.
    if (optionsStorage != null) {
      optionsStorage.setOption(OptionTags.OXYGEN_POSITRON_SERVICE_URL, this.serviceAddress.getText());
      optionsStorage.setOption(OptionTags.CONTEXT_INFO, this.contextInfoInput.getText());

      optionsStorage.setOption(OptionTags.ACTIONS_FOLDER, this.customActionsFolderTF.getText());
      // The checkbox is stored as the string "true" or "false", which loadPageState turns back
      // into a boolean with Boolean.parseBoolean.
      optionsStorage.setOption(OptionTags.LOAD_DEFAULT_ACTIONS, String.valueOf(loadDefaultActionsCB.isSelected()));
    } 
  }

  /**
   * Load page state.
   * 
   * @param pluginWorkspaceAccess Plugin workspace access.
   */
  private void loadPageState(PluginWorkspace pluginWorkspaceAccess) {
    WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
    if (optionsStorage != null) {      
      // When no address has been stored, the field falls back to the same default address that
      // restoreDefaults sets.
      String aiServiceURL = optionsStorage.getOption(OptionTags.OXYGEN_POSITRON_SERVICE_URL, "https://aipositron.valtevik.com");
      serviceAddress.setText(aiServiceURL);

      this.contextInfoInput.setText(optionsStorage.getOption(OptionTags.CONTEXT_INFO, OptionConstants.CONTEXT_INFO_DEFAULT_VALUE));
      
      customActionsFolderTF.setText(optionsStorage.getOption(OptionTags.ACTIONS_FOLDER, OptionConstants.ACTIONS_FOLDER_DEFAULT_VALUE));
      
      // A missing option defaults to "true"; any stored text other than "true", ignoring case,
      // parses as false and leaves the box unchecked.
      this.loadDefaultActionsCB.setSelected(
          Boolean.parseBoolean(
              optionsStorage.getOption(OptionTags.LOAD_DEFAULT_ACTIONS, String.valueOf(Boolean.TRUE))));
    } 
  }

  /**
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#restoreDefaults()
   */
  @Override
  public void restoreDefaults() {
    // Only the form fields are reset here; this method writes nothing to the options storage.
    this.serviceAddress.setText("https://aipositron.valtevik.com");

    this.contextInfoInput.setText(OptionConstants.CONTEXT_INFO_DEFAULT_VALUE);
    
    this.customActionsFolderTF.setText(OptionConstants.ACTIONS_FOLDER_DEFAULT_VALUE);
    
    this.loadDefaultActionsCB.setSelected(true);
  }

  /**
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#getTitle()
   */
  @Override
  public String getTitle() {
    return "Oxygen AI Positron Assistant (Experimental)"; 
  }
  
  /**
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#getProjectLevelOptionKeys()
   */
  @Override
  public String[] getProjectLevelOptionKeys() {
    // Returns the four keys that apply writes; the user ID, refresh token, favorite prompts and
    // chat history keys are not in this list.
    return new String [] {OptionTags.OXYGEN_POSITRON_SERVICE_URL, OptionTags.ACTIONS_FOLDER, OptionTags.LOAD_DEFAULT_ACTIONS, OptionTags.CONTEXT_INFO};
  }
  
  /**
   * @see ro.sync.exml.workspace.api.plugin.pe.WSPluginExtension#getKey()
   */
  @Override
  public String getKey() {
    // The same KEY constant is exposed publicly, so other code can refer to this page by it.
    return KEY;
  }
}
