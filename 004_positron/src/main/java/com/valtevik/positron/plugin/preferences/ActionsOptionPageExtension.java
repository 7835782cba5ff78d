package com.valtevik.positron.plugin.preferences;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.AIActionsInfoProvider;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.ui.TextFieldWithPlaceHolder;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * <code>ActionsOptionPageExtension</code> is the option page for the AI actions preferences.
 */
public class ActionsOptionPageExtension extends OptionPagePluginExtension {
  
  /**
   * Provide information about the available AI actions. 
   */
  private static final AIActionsInfoProvider AI_ACTIONS_INFO_PROVIDER = AIActionsInfoProvider.getInstance();
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Default limit in width for a text field.
   */
  public static final int TEXT_FIELD_DEFAULT_WIDTH_LIMIT = 200;
  
  /**
   * Text field for the custom actions folder.
   */
  private TextField customActionsFolderField;
  
  /**
   * Check-box for loading the default actions.
   */
  private JCheckBox loadDefaultActionsCheckBox;
  
  /**
   * Check-box for the embedded widget.
   */
  private JCheckBox embeddedWidgetCheckbox;
  
  /**
   * Text field containing the IDs of the actions that should be ignored. 
   */
  private TextField ignoredActionIDsField;
  
  /**
   * Button used for displaying the popup filter menu.
   */
  private JButton addActionIDsToFilterButton;
  
  /**
   * The page is built before loadPageState runs, because loading writes into the fields that
   * addActionsSection creates.
   */
  @Override
  public JComponent init(PluginWorkspace pluginWorkspace) {
    
    // Initialize components.
    JPanel optionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    
    // Panel that contains the UI for project actions.
    addActionsSection(optionPanel, gbc);
    
    // Load page contents.
    loadPageState(pluginWorkspace);
    
    return optionPanel;
  }
  
  /**
   * Adds the actions section to the main panel.
   * 
   * @param mainPanel The main panel.
   * @param gbc       The constraints for the first row.
   */
  private void addActionsSection(JPanel mainPanel, GridBagConstraints gbc) {
    
    // Check-box for loading the default actions.
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Spans all three grid columns so the check-box row is not squeezed into the label column.
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = UIUtil.getNoInsets();
    loadDefaultActionsCheckBox = new JCheckBox(Translator.getInstance().getTranslation("Load_Default_Actions"));
    mainPanel.add(loadDefaultActionsCheckBox, gbc);
    
    // Panel with components for the custom actions folder.
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = UIUtil.getNoInsets();
    gbc.insets.top = 5;
    gbc.insets.left = 5;
    JLabel projectsFolderLabel = new JLabel(Translator.getInstance().getTranslation("Actions_Folder_Label") + ":");
    mainPanel.add(projectsFolderLabel, gbc);
    
    // Panel with the text field & the button for browsing to a folder.
    JPanel actionPathAndButton = new JPanel(new GridBagLayout());
    GridBagConstraints c1 = new GridBagConstraints();
    
    c1.gridx = 0;
    c1.gridy = 0;
    c1.gridwidth = 1;
    c1.weightx = 1.0;
    c1.fill = GridBagConstraints.HORIZONTAL;
    c1.anchor = GridBagConstraints.WEST;
    customActionsFolderField = OxygenUIComponentsFactory.createTextField();
    customActionsFolderField.setWidthLimit(TEXT_FIELD_DEFAULT_WIDTH_LIMIT);
    customActionsFolderField.setToolTipText(Translator.getInstance().getTranslation("Actions_Folder_Info"));
    actionPathAndButton.add(customActionsFolderField, c1);
    
    c1.gridx++;
    c1.weightx = 0;
    c1.fill = GridBagConstraints.NONE;
    c1.insets.left = 5;
    actionPathAndButton.add(UIUtil.createBrowseForDirOrFileButton(customActionsFolderField, true), c1);
    
    gbc.gridx++;
    // The folder panel spans the two columns to the right of the label and is the only cell in its
    // row that takes extra width.
    gbc.gridwidth = 2;
    gbc.insets.left = 5;
    gbc.insets.top = 5;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(actionPathAndButton, gbc);
    
    // The label for the ignored action IDs.
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = 5;
    gbc.insets.top = 5;
    gbc.weightx = 0;
    
    // The label for the ignored action IDs.
    JComponent ignoreIDsLabel = new JLabel(Translator.getInstance().getTranslation("Exclude_Actions_Label"));
    mainPanel.add(ignoreIDsLabel, gbc);
    
    // The panel with the text field & button.
    JPanel actionFilterAndButtonPanel = createFilterAndButtonPanel();
    gbc.gridx++;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    gbc.insets.top = 5;
    gbc.insets.left = 5;
    mainPanel.add(actionFilterAndButtonPanel, gbc);
    
    // Panel with components for the widget assistant.
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = UIUtil.getNoInsets();
    gbc.insets.top = 5;
    embeddedWidgetCheckbox = new JCheckBox(Translator.getInstance().getTranslation("Embed_Widget_Assistant"));
    mainPanel.add(embeddedWidgetCheckbox, gbc);
    
    // Add a new panel that will push the components to the top.
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    // This filler is the only cell with a vertical weight, so it takes all spare height and keeps
    // the rows above it at the top.
    mainPanel.add(new JPanel(), gbc);
  }
  
  /**
   * Creates the panel with the ignored actions IDs filter.
   * 
   * @return The panel.
   */
  JPanel createFilterAndButtonPanel() {
    JPanel actionFilterAndButton = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    ignoredActionIDsField = new TextFieldWithPlaceHolder("E.g.: action.translate.to.english, action.create.release.notes");
    ignoredActionIDsField.setWidthLimit(TEXT_FIELD_DEFAULT_WIDTH_LIMIT);
    ignoredActionIDsField.setToolTipText(Translator.getInstance().getTranslation("Filter_Actions_By_ID_Tooltip"));
    actionFilterAndButton.add(ignoredActionIDsField, c);
    
    AbstractAction createAndShowFilterPopupAction = new AbstractAction(//
        TRANSLATOR.getTranslation("Filter_Actions_By_ID_Tooltip_Button"), //
        IconsLoader.loadIcon("/images/More16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The exclusion menu is built only while connected. Otherwise an info dialog is shown and
        // no menu appears.
        if (!AI_ACTIONS_INFO_PROVIDER.isUserConnectedToPositron()) {
          showNotConnectedMessage();
        } else {// Construct the menu with the actions, to allow choosing which actions to exclude. Then show it.
          PopupMenu actionsToExcludeMenu = OxygenUIComponentsFactory.createPopupMenu();
          populatePopupFilterMenu(actionsToExcludeMenu);
          // Opens the menu right under the button: the y offset equals the button height.
          actionsToExcludeMenu.show(addActionIDsToFilterButton, 0, addActionIDsToFilterButton.getHeight());
        }
      }
    };
    // The popup action reads this field only when clicked, so it can be assigned after the action
    // is created.
    addActionIDsToFilterButton = OxygenUIComponentsFactory.createToolbarButton(createAndShowFilterPopupAction, false);
    c.gridx++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets.left = 5;
    actionFilterAndButton.add(addActionIDsToFilterButton, c);
    
    return actionFilterAndButton;
  }

  /**
   * Show a message if the user is not connected.
   */
  private void showNotConnectedMessage() {
    MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(TRANSLATOR.getTranslation("Unauthorized"), DialogType.INFO);
    dialogBuilder.setMessage(MessageFormat.format(TRANSLATOR.getTranslation("not_connected_message"), //
        "Oxygen AI Positron", AIPositronInfoProvider.getInstance().getInfo().getProductName()));
    dialogBuilder.setCancelButtonVisible(false);
    dialogBuilder.buildAndShow();
  }
  
  /**
   * Creates the popup menu with the AI actions which may be excluded.
   * 
   * @param popupMenu The popup menu.
   */
  void populatePopupFilterMenu(PopupMenu popupMenu) {
    List<JMenu> menus = new ArrayList<>();
    
    // Add all AI Action menus.
    List<AIActionDetails> allCompletionActions = AI_ACTIONS_INFO_PROVIDER.getAllCompletionActionsDetails();
    
    // The menu is built from the text currently in the field, including edits not yet applied.
    // This one instance is shared by every menu item, so each toggle adds to the same set of IDs.
    ExcludedPositronActions textFieldExcludedActions = new ExcludedPositronActions(ignoredActionIDsField.getText(), false, null);
    for (AIActionDetails actionDetails : allCompletionActions) {
      JMenuItem menuItem = createFilterMenuItemForPositronAction(actionDetails, textFieldExcludedActions);
      
      JMenu menu = getMenuForCategory(menus, actionDetails.getCategoryId());
      menu.add(menuItem);
      
      // Menus are matched by their text, the same way getMenuForCategory finds them, so each
      // category menu goes into the list once. Null categories and a category literally named
      // "Other" end up in the same menu.
      boolean isNewlyCreatedMenu = menus.stream().noneMatch(m -> m.getText().equals(menu.getText()));
      if (isNewlyCreatedMenu) {
        menus.add(menu);
      }
    }
    
    // Category menus appear in the order their first action was listed.
    for (JMenu menu : menus) {
      popupMenu.add(menu);
    }
  }
  
  /**
   * Creates the menu item with the Positron action.
   * 
   * @param positronAIActionDetails Action details.
   * @param textFieldExcludedActions Holds information about the excluded actions.
   * 
   * @return The JMenuItem that displays the positron action.
   */
  private JMenuItem createFilterMenuItemForPositronAction(AIActionDetails positronAIActionDetails, 
                                                          ExcludedPositronActions textFieldExcludedActions) {

    
    AbstractAction action = createFilterMenuAction(positronAIActionDetails, textFieldExcludedActions);
    // Pre-checks the item when its ID is already in the field, so the menu mirrors the current
    // exclusions.
    if (textFieldExcludedActions.isExcludedAction(positronAIActionDetails.getId())) {
      action.putValue(AbstractAction.SELECTED_KEY, true);
    }
    
    return new JCheckBoxMenuItem(action);
  }
  
  /**
   * Creates the action for the filter menu.
   * 
   * @param positronAIActionDetails Action details.
   * @param excludedActions         Holds information for the excluded actions.
   * 
   * @return The action.
   */
  private AbstractAction createFilterMenuAction(AIActionDetails positronAIActionDetails, ExcludedPositronActions excludedActions) {
    AbstractAction action = new AbstractAction(positronAIActionDetails.getTitle()) {
      @Override
      public void actionPerformed(ActionEvent e) {
        String actionID = positronAIActionDetails.getId();
        
        // Each click flips the ID between excluded and included.
        if (excludedActions.isExcludedAction(actionID)) {
          excludedActions.removeActionID(actionID);
        } else {
          excludedActions.addActionID(actionID);
        }
        
        // The whole field is rewritten from the shared set, so any manual formatting of the
        // field's text is replaced.
        ignoredActionIDsField.setText(excludedActions.serializeIDsOfExcludedActions());
      }
    };
    action.putValue(AbstractAction.SHORT_DESCRIPTION, positronAIActionDetails.getDescription());
    
    return action;
  }
  
  /**
   * @param existingMenus The existing menus with Positron Actions.
   * @param categoryId The ID of the category.
   * 
   * @return The menu corresponding to the category. It is newly created if it doesn't exist.
   */
  private JMenu getMenuForCategory(List<JMenu> existingMenus, String categoryId) {
    // Check if a menu for the category already exists. Return it if it does. 
    Optional<JMenu> existingMenu = existingMenus.stream().filter(m -> m.getText().equals(getMenuTextForCategory(categoryId))).findFirst();
    // A newly created menu is not added to existingMenus here; the caller has to register it.
    return existingMenu.isPresent()? existingMenu.get() : OxygenUIComponentsFactory.createMenu(getMenuTextForCategory(categoryId));
  }
  
  /**
   * @param categoryId The ID of the category.
   * @return The title for the menu corresponding to the category.
   */
  private String getMenuTextForCategory(String categoryId) {
    // Actions with a null category are grouped under "Other".
    return categoryId != null ? categoryId : "Other";
  }
  
  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // With no options storage nothing is saved. Likewise loadPageState then leaves the fields
    // empty and unchecked, not at the defaults.
    if(optionsStorage != null) {
      optionsStorage.setOption("oxygen.positron.plugin.actions.folder", customActionsFolderField.getText());
      optionsStorage.setOption("oxygen.positron.plugin.load.default.actions", String.valueOf(loadDefaultActionsCheckBox.isSelected()));
      optionsStorage.setOption("oxygen.positron.plugin.ignore.actions", String.valueOf(ignoredActionIDsField.getText()));
      optionsStorage.setOption("oxygen.positron.plugin.enable.embedded.widget", String.valueOf(embeddedWidgetCheckbox.isSelected()));
    }
  }

  private void loadPageState(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if(optionsStorage != null) {
      // These fallback values must stay the same as the ones in restoreDefaults.
      customActionsFolderField.setText(optionsStorage.getOption("oxygen.positron.plugin.actions.folder", "${pd}/positron-ai-actions"));
      loadDefaultActionsCheckBox.setSelected(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.load.default.actions", String.valueOf(Boolean.TRUE))));
      embeddedWidgetCheckbox.setSelected(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.embedded.widget", String.valueOf(Boolean.TRUE))));
      // With no stored value the field starts empty.
      ignoredActionIDsField.setText(optionsStorage.getOption("oxygen.positron.plugin.ignore.actions", ""));
    }
  }
  
  @Override
  public void restoreDefaults() {
    // Keep in step with the fallback values in loadPageState.
    customActionsFolderField.setText("${pd}/positron-ai-actions");
    loadDefaultActionsCheckBox.setSelected(true);
    ignoredActionIDsField.setText("");
    embeddedWidgetCheckbox.setSelected(true);
  }
  
  @Override
  public String getTitle() {
    return TRANSLATOR.getTranslation("Actions");
  }

  @Override
  public String[] getProjectLevelOptionKeys() {
    // The embedded widget key saved in apply is not listed here; only these three keys are
    // returned.
    return new String[]{
        "oxygen.positron.plugin.actions.folder", 
        "oxygen.positron.plugin.load.default.actions", 
        "oxygen.positron.plugin.ignore.actions"};
  }
  
  @Override
  public String getKey() {
    return "actions_preferences_page";
  }
  
  /**
   * @return The text fields with the IDs of the actions to ignore.
   */
  @VisibleForTesting
  TextField getIgnoreActionIDs() {
    return ignoredActionIDsField;
  }
  
  @Override
  public String getHelpPageURL() {
    return "https://docs.example/doc/ug-addons/topics/ai_positron-preferences.html#ai_positron-preferences__section_hcz_l2q_nfc";
  }
}
