package com.valtevik.positron.plugin.recordexamples;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.basic.util.StringUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Dialog that allows user to approve/edit the instructions and save them
 * either as a Positron action or a favorite prompt.
 */
public class InstructionsSaverDialog extends OKCancelDialog {
  
  /**
   * The two ways the dialog can save the instructions. The chosen value is read back through
   * getInstructionsSavingModeChosenByUser().
   */
  public enum InstructionsSavingMode {
    AS_POSITRON_ACTION,
    AS_FAVORITE_PROMPT;
  }

  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  /**
   * The minimum width of the dialog.
   */
  private static final int DLG_MINIMUM_WIDTH = 375;

  /**
   * This is null until a radio button is selected. createRadioButtonsPanel() selects the Positron
   * action radio, so after construction it is always AS_POSITRON_ACTION or AS_FAVORITE_PROMPT.
   */
  private InstructionsSavingMode userDecision;
  
  /**
   * The prompt text (instructions + examples).
   */
  private String instructionsText;
  
  /**
   * The prompt text (instructions + examples) area.
   */
  private JTextArea instructionsTextArea;
  
  /**
   * The name for the favorite prompt (when the user decides to save the instructions as a favorite prompt).
   */
  private TextField favoritePromptNameField;
  /**
   * The name for the Positron action (when the user decides to save the instructions as a Positron action).
   */
  private TextField actionNameField;
  /**
   * The type of the Positron action (when the user decides to save the instructions as a Positron action).
   */
  private JComboBox<PositronActionDetails.PositronActionType> actionTypeCombo;
  /**
   * The description of the Positron action (when the user decides to save the instructions as a Positron action).
   */
  private TextField actionDescrField;
  /**
   * The absolute location of the action file (when the user decides to save the instructions as a Positron action).
   */
  private TextField actionLocationField;

  /**
   * Keeps the location field pointing into the actions folder when that preference changes while
   * the dialog is open. The file name stays and only the folder is swapped. For example,
   * "/a/b/x.json" becomes "/c/x.json" when the folder becomes "/c".
   * getActionsFolderOptionListener() returns this same instance.
   */
  private WSOptionListener actionsFolderOptionListener = new WSOptionListener("oxygen.positron.plugin.actions.folder") {
    public void optionValueChanged(WSOptionChangedEvent ev) {
      // Changes made while the dialog is not showing leave the location field as it is.
      if (isShowing()) {
        String newActionFolderOptionValue = (String)ev.getNewValueObject();
        // Expand editor/oXygen variables: pd, pn, etc
        UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
        String actionsFolder = utilAccess.expandEditorVariables(
            newActionFolderOptionValue == null || newActionFolderOptionValue.isBlank() ? "${pd}" : newActionFolderOptionValue,
            null);
        String actionLocation = InstructionsSaverDialog.this.actionLocationField.getText();
        int separatorIndex = actionLocation.lastIndexOf(File.separator);
        // Keep the file name (with its leading separator) and move it to the new folder
        String actionFileName = separatorIndex >= 0 
            ? actionLocation.substring(separatorIndex) 
            : File.separator + actionLocation;
        InstructionsSaverDialog.this.actionLocationField.setText(actionsFolder + actionFileName);
      }
    }
  };
  
  
  /**
   * Constructor.
   * 
   * @param instructionsWithExamples The instructions and examples dynamically created based on user's recording.
   */
  public InstructionsSaverDialog(String instructionsWithExamples) {
    
    // When no plugin workspace is available, the dialog is created without a parent frame.
    super(PluginWorkspaceProvider.getPluginWorkspace() != null 
              ? (JFrame)PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() 
              : null, 
          TRANSLATOR.getTranslation("Save_instructions"), true);
    
    instructionsText = instructionsWithExamples;
    
    setOkButtonText(TRANSLATOR.getTranslation("Save_instructions"));
    
    getContentPane().add(createMainPanel());
    
    setResizable(true);
    pack();
    // pack() must run first so that the preferred height reflects the laid-out contents. The
    // dialog can then widen or grow, but it cannot shrink below 375 pixels wide or below that
    // packed height.
    setMinimumSize(new Dimension(DLG_MINIMUM_WIDTH, (int)getPreferredSize().getHeight()));
  }


  /**
   * Create the main panel of the dialog.
   * 
   * @return The main panel.
   */
  private JPanel createMainPanel() {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    
    JComponent promptCreatedLabel = new JLabel(TRANSLATOR.getTranslation("Following_instructions_with_examples_generated"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    mainPanel.add(promptCreatedLabel, gbc);
    
    
    JPanel promptPanel = createInstructionsPanel();
    
    gbc.gridy ++;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets.top = 5;
    mainPanel.add(promptPanel, gbc);
    
    
    JComponent howToSavePromptLabel = new JLabel(TRANSLATOR.getTranslation("How_to_save_instructions_message"));
    gbc.gridy ++;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.bottom = 5;
    mainPanel.add(howToSavePromptLabel, gbc);
    
    
    JPanel radioButtonsPanel = createRadioButtonsPanel();
    gbc.gridy ++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.bottom = 11;
    mainPanel.add(radioButtonsPanel, gbc);

    
    return mainPanel;
  }


  /**
   * Create instructions (prompt and examples) panel.
   * 
   * @return The instructions (prompt and examples) panel.
   */
  private JPanel createInstructionsPanel() {
    JPanel promptPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    // Prompt area
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The text area spans both columns of the row below. The filler in column 0 takes the spare
    // width, which keeps the toolbar pushed to the right edge.
    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    instructionsTextArea = OxygenUIComponentsFactory.createTextArea("");
    instructionsTextArea.setLineWrap(true);
    instructionsTextArea.setWrapStyleWord(true);
    instructionsTextArea.setText(instructionsText);

    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(
        instructionsTextArea, 
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
    // This preferred size drives the initial packed size. The area gets most of the extra space
    // because its row has weight 1.0 on both axes.
    scrollPane.setPreferredSize(new Dimension(500, 200)); // the prompt text area need to be big enough to accomodate examples
    promptPanel.add(scrollPane, gbc);
    
    
    JPanel fillerPanel = new JPanel();
    gbc.gridy ++;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    promptPanel.add(fillerPanel, gbc);

    JPanel textAreaTolbarPanel = createInstructionsTextAreaToolbarPanel();
    gbc.gridx ++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets.top = 2;
    promptPanel.add(textAreaTolbarPanel, gbc);

    return promptPanel;
  }

  /**
   * Create prompt text area toolbar panel. (Contains actions like: copy the contents of the text area, revert to the original instructions, etc).
   * 
   * @return The prompt text area toolbar.
   */
  private JPanel createInstructionsTextAreaToolbarPanel() {
    JPanel textAreaTolbarPanel = new JPanel();
    textAreaTolbarPanel.setLayout(new BoxLayout(textAreaTolbarPanel, BoxLayout.X_AXIS));

    JButton copyButton = OxygenUIComponentsFactory.createToolbarButton(
        new AbstractAction(
            TRANSLATOR.getTranslation("Edit_Copy"),
            IconsLoader.loadIcon("/images/Copy16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            String text = instructionsTextArea.getText();
            // Whitespace-only text counts as empty, so nothing is placed on the clipboard and an
            // error is shown instead.
            if (text == null || text.trim().isEmpty()) {
              // If the instructions text area is empty, inform the user instead of copying an empty string.
              PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(TRANSLATOR.getTranslation("No_content_to_copy"));
            } else {
              Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
              clipboard.setContents(new StringSelection(text), null);
            }
          }
        }, 
        false
        );
    textAreaTolbarPanel.add(copyButton);

    JButton reloadButton = OxygenUIComponentsFactory.createToolbarButton(
        new AbstractAction(
            TRANSLATOR.getTranslation("Revert_to_original_instructions"), 
            IconsLoader.loadIcon("/images/Refresh16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // This restores the text given to the constructor. setInstructionsText() does not
            // change that value, so reverting undoes it as well.
            instructionsTextArea.setText(instructionsText);
          }
        }, 
        false
        );
    textAreaTolbarPanel.add(reloadButton);

    return textAreaTolbarPanel;
  }

  /**
   * Create panel containing radio buttons (allow users to select a means of saving the instructions):
   * 
   * - as Positron action
   * - as favorite prompt
   * 
   * @return The radio buttons panel.
   */
  private JPanel createRadioButtonsPanel() {
    JPanel radioButtonsPanel = new JPanel(new GridBagLayout());
    
    // Save as Positron action radio button
    JRadioButton saveAsPositronActionRadioBtn = new JRadioButton(TRANSLATOR.getTranslation("As_positron_action_radio"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 2;
    radioButtonsPanel.add(saveAsPositronActionRadioBtn, gbc);
    
    
    // Action name field
    JLabel actionNameLabel = new JLabel(TRANSLATOR.getTranslation("Name") + ":");
    // The same constraints object is reused for every cell, so insets, fill and weight carry over.
    // Each cell resets the values it depends on. The left inset of 21 indents the fields under
    // their radio button.
    gbc.gridy ++;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = 21;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.bottom = 7;
    radioButtonsPanel.add(actionNameLabel, gbc);
    
    actionNameField = OxygenUIComponentsFactory.createTextField();
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;    
    radioButtonsPanel.add(actionNameField, gbc);
    // From here on, every edit of the action name rewrites the file name in the location field.
    // This includes edits made through setPositronActionName(). A path set earlier is reduced to
    // its folder plus the name-derived file.
    actionNameField.getDocument().addDocumentListener(createActionNameFieldDocumentListener());
    
    
    // Action description field
    JLabel actionDescrLabel = new JLabel(TRANSLATOR.getTranslation("Description") + ":");
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.weightx = 0.0;
    gbc.insets.left = 21;
    gbc.fill = GridBagConstraints.NONE;    
    radioButtonsPanel.add(actionDescrLabel, gbc);

    actionDescrField = OxygenUIComponentsFactory.createTextField();
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.insets.right = 0;
    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;    
    radioButtonsPanel.add(actionDescrField, gbc);
    
    
    // Action type combo
    JLabel actionTypeLabel = new JLabel(TRANSLATOR.getTranslation("Action_Type") + ":");
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.weightx = 0.0;
    gbc.insets.left = 21;
    gbc.fill = GridBagConstraints.NONE;    
    radioButtonsPanel.add(actionTypeLabel, gbc);

    actionTypeCombo = OxygenUIComponentsFactory.createComboBox(
        new DefaultComboBoxModel<PositronActionDetails.PositronActionType>(PositronActionDetails.PositronActionType.values()));
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;    
    
    // The new renderer wraps the combo's existing renderer instead of replacing it outright.
    actionTypeCombo.setRenderer(new ActionTypeComboBoxRenderer(actionTypeCombo.getRenderer()));
    
    radioButtonsPanel.add(actionTypeCombo, gbc);

    
    // Action location field
    JLabel actionLocationLabel = new JLabel(TRANSLATOR.getTranslation("Location") + ":");
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.weightx = 0.0;
    gbc.insets.left = 21;
    gbc.fill = GridBagConstraints.NONE;    
    radioButtonsPanel.add(actionLocationLabel, gbc);
    
    JPanel actionLocationSubPanel = new JPanel(new GridBagLayout());
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.insets.right = 0;
    gbc.insets.left = 5;
    gbc.insets.bottom = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;    
    radioButtonsPanel.add(actionLocationSubPanel, gbc);
    
    actionLocationField = OxygenUIComponentsFactory.createTextField();
    GridBagConstraints actionLocationGBC = new GridBagConstraints();
    actionLocationGBC.gridx = 0;
    actionLocationGBC.gridy = 0;
    actionLocationGBC.weightx = 1.0;
    actionLocationGBC.fill = GridBagConstraints.HORIZONTAL;
    actionLocationGBC.anchor = GridBagConstraints.WEST;
    actionLocationSubPanel.add(actionLocationField, actionLocationGBC);
    
    // Set the initial value of this field AFTER you have set up the listener to react when the action file name is changed
    setInitialActionLocation();
    
    JButton locationBrowserButton = createBrowseForActionFileButton(actionLocationField);
    actionLocationGBC.gridx ++;
    actionLocationGBC.weightx = 0.0;
    actionLocationGBC.fill = GridBagConstraints.NONE;
    actionLocationSubPanel.add(locationBrowserButton, actionLocationGBC);
    
    addActionFolderOptionListener();
    
    
    // If user intends to save as a Positron action, make sure that the "As positron action" radio is selected, 
    // whenever any of the text fields associated with the Positron action parts are modified. 
    DocumentListener actionFieldsDocListener = new DocumentListener() {
      public void removeUpdate(DocumentEvent e) {
        documentContentChanged();
      }
      public void insertUpdate(DocumentEvent e) {
        documentContentChanged();
      }
      // Only attribute changes arrive here; text edits come through insertUpdate and removeUpdate.
      public void changedUpdate(DocumentEvent e) {
        // No implementation needed for this method (for PlainDocuments).
      }
      private void documentContentChanged() {
        if (!saveAsPositronActionRadioBtn.isSelected()) {
          // Selecting this radio deselects the other one through the ButtonGroup. The item
          // listener then switches userDecision to AS_POSITRON_ACTION.
          saveAsPositronActionRadioBtn.setSelected(true);
        }
      }
    };
    // These are registered after setInitialActionLocation(), so filling in the default location
    // does not itself select a radio. Later programmatic setText calls on these fields do select
    // it.
    actionNameField.getDocument().addDocumentListener(actionFieldsDocListener);
    actionDescrField.getDocument().addDocumentListener(actionFieldsDocListener);
    actionLocationField.getDocument().addDocumentListener(actionFieldsDocListener);
    
    
    JPanel fillerPanel = new JPanel();
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.insets.right = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.bottom = 5;
    radioButtonsPanel.add(fillerPanel, gbc);
    
    JPanel actionLocationInfoPanel = new JPanel(new GridBagLayout());
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    radioButtonsPanel.add(actionLocationInfoPanel, gbc);
    
    GridBagConstraints locationInfoGBC = new GridBagConstraints();
    locationInfoGBC.gridx = 0;
    locationInfoGBC.gridy = 0;
    locationInfoGBC.weightx = 1.0;
    locationInfoGBC.fill = GridBagConstraints.HORIZONTAL;
    locationInfoGBC.anchor = GridBagConstraints.WEST;
    MultilineLabel actionLocationInfo = new MultilineLabel(TRANSLATOR.getTranslation("Positron_action_file_location_info"));
    Font font = actionLocationInfo.getFont();
    // The info text is drawn one point smaller than the default font. The link below uses the same
    // reduction.
    actionLocationInfo.setFont(font.deriveFont(font.getSize()-1f));
    actionLocationInfoPanel.add(actionLocationInfo, locationInfoGBC);
    
    LinkLabel goToPrefsLink = new LinkLabel(TRANSLATOR.getTranslation("Go_to_positron_preferences")) {
      @Override
      public void performAction() {
        String preferencesPageKey = AIPositronInfoProvider.getInstance().getInfo().getPreferencesPageKey();
        // This opens the Positron preferences page, where the actions folder option is edited. A
        // change made there reaches the option listener while the dialog is showing.
        PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(new String[]{preferencesPageKey}, preferencesPageKey, true);
      }
    };
    Font linkFont = goToPrefsLink.getFont();
    goToPrefsLink.setFont(linkFont.deriveFont(linkFont.getSize()-1f));
    locationInfoGBC.gridy ++;
    locationInfoGBC.weightx = 0.0;
    locationInfoGBC.fill = GridBagConstraints.NONE;
    actionLocationInfoPanel.add(goToPrefsLink, locationInfoGBC);
    
    
    // Save as favorite prompt radion button
    JRadioButton saveAsFavoritePromptRadioBtn = new JRadioButton(TRANSLATOR.getTranslation("As_favorite_prompt_radio"));
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.gridwidth = 2;
    gbc.insets.left = 0;
    gbc.insets.bottom = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;       
    radioButtonsPanel.add(saveAsFavoritePromptRadioBtn, gbc);
    
    
    // Favorite prompt name field
    JLabel favoritePromptNameLabel = new JLabel(TRANSLATOR.getTranslation("Name") + ":");
    gbc.gridy ++;
    gbc.gridwidth = 1;
    gbc.insets.left = 21;
    radioButtonsPanel.add(favoritePromptNameLabel, gbc);
    
    favoritePromptNameField = OxygenUIComponentsFactory.createTextField();
    gbc.gridx ++;
    gbc.weightx = 1.0;
    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;    
    radioButtonsPanel.add(favoritePromptNameField, gbc);
    // If user wants to save as prompt, make sure that "As favorite prompt" radio is selected whenever the prompt name text field is modified.
    favoritePromptNameField.getDocument().addDocumentListener(new DocumentListener() {
      
      public void removeUpdate(DocumentEvent e) {
        documentContentChanged();
      }
      
      public void insertUpdate(DocumentEvent e) {
        documentContentChanged();
      }
      
      public void changedUpdate(DocumentEvent e) {
        // No implementation needed for this method (for PlainDocuments).
      }

      private void documentContentChanged() {
        if (!saveAsFavoritePromptRadioBtn.isSelected()) {
          // Any edit of the prompt name, including through setFavoritePromptName(), switches the
          // decision to AS_FAVORITE_PROMPT.
          saveAsFavoritePromptRadioBtn.setSelected(true);
        }
      }
    });

    
    // Work on 2 radio buttons as a pair (only one can be selected at a time)
    ButtonGroup group = new ButtonGroup();
    group.add(saveAsPositronActionRadioBtn);
    group.add(saveAsFavoritePromptRadioBtn);
    
    
    // Now add an item listener for both radio buttons, to track the user's choice.
    ItemListener itemListener = e -> {
      // The group also fires DESELECTED for the radio that loses selection. Only SELECTED events
      // change the decision.
      if(e.getStateChange() == ItemEvent.SELECTED) {
        // This listener is added for 2 sources: the two radio buttons. As they are mutually exclusive, when one is selected, check
        // which is the source. This is the option preferred by user:
        //
        //   - AS_POSITRON_ACTION or AS_FAVORITE_PROMPT
        Object eventSource = e.getSource();
        if(eventSource == saveAsPositronActionRadioBtn) {
          userDecision = InstructionsSavingMode.AS_POSITRON_ACTION;
        } else if(eventSource == saveAsFavoritePromptRadioBtn) {
          userDecision = InstructionsSavingMode.AS_FAVORITE_PROMPT;
        }
      }
    };
    saveAsPositronActionRadioBtn.addItemListener(itemListener);
    saveAsFavoritePromptRadioBtn.addItemListener(itemListener);
    
    // This must come after the item listeners are added. That way the selection event sets
    // userDecision; selecting earlier would leave it null.
    saveAsPositronActionRadioBtn.setSelected(true);
    
    
    return radioButtonsPanel;
  }
  
  /**
   * Create the button that opens the file chooser to select a Positron 
   * action file location.
   * 
   * @param textField The text field in which to resulting file path will be set.
   * 
   * @return The button.
   */
  public JButton createBrowseForActionFileButton(final JTextField textField) {
    AbstractAction browseAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser starts from the current text of the location field and offers only "json"
        // files. A null result leaves the target field unchanged.
        File actionFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
            new File(actionLocationField.getText()),
            TRANSLATOR.getTranslation("Positron_action_file"),
            new String[]{"json"},
            null,
            true);
        
        if (actionFile != null) {
          textField.setText(actionFile.getAbsolutePath());
        }
      }
    };
    ToolbarButton browseButton = new ToolbarButton(browseAction, false);
    browseButton.setIcon(IconsLoader.loadIcon("/images/Open16.png"));
    
    return browseButton;
  }

  /**
   * Adds an <code>actionsFolderOptionListener</code> field listener for the
   * directory which contains all the positron actions (in the preferences page). 
   * If the option is modified, then the action folder parent is also modified.
   */
  private void addActionFolderOptionListener() {
    // Add an option listener to react when the action folder is changed 
    // (change the action file path, keep the action file name)
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // The listener is attached to the global options storage. The same instance is available from
    // getActionsFolderOptionListener().
    optionsStorage.addOptionListener(actionsFolderOptionListener);
  }
  
  /**
   * Creates a document listener that affects the action file name when the
action name is changed.
   * 
   * @return the created <code>DocumentListener</code>.
   */
  private DocumentListener createActionNameFieldDocumentListener() {
    DocumentListener docListener = new DocumentListener() {
      // react when action name changes
      private void updateActionFileName() {
        // get path of current action file
        String actionLocation = actionLocationField.getText();
        // Keeps everything up to and including the last separator. If there is no separator,
        // lastIndexOf gives -1, so the prefix is empty and only the new file name remains.
        actionLocation = actionLocation.substring(0, actionLocation.lastIndexOf(File.separator) + 1);
        
        // Get action name
        String actionName = actionNameField.getText();
        // Runs of spaces collapse to one underscore, and leading and trailing spaces are dropped.
        // For example, "  My   new action " becomes "My_new_action", then "My_new_action.json".
        // Only spaces are replaced. An empty name yields just ".json".
        String newFilename = actionName.trim().replaceAll(" +", " ").replace(" ", "_");
        
        // This writes to the location field's document, not the name field's document this
        // listener is attached to. That change also fires the location field's listener, which
        // selects the Positron action radio.
        actionLocationField.setText(actionLocation + newFilename + ".json");
      }

      public void removeUpdate(DocumentEvent e) {
        updateActionFileName();
      }
      
      public void insertUpdate(DocumentEvent e) {
        updateActionFileName();
      }
      
      public void changedUpdate(DocumentEvent e) {
        // No implementation needed for this method (for PlainDocuments).
      }
      
    };
    return docListener;
  }

  /**
   * Initialized the action location field based on the action folder option,
   * and gives a default file name to that action file.
   */
  private void setInitialActionLocation() {
    // Set initial value of the location field
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    // A missing option yields "", and blank values fall back to the project folder variable.
    String dirToSaveIn = pluginWorkspace.getOptionsStorage().getOption("oxygen.positron.plugin.actions.folder", ""); 
    // Expand editor/oXygen variables: pd, pn, etc.
    UtilAccess utilAccess = pluginWorkspace.getUtilAccess();
    // Default to {@code ${pd}} when no actions folder is set in the preferences
    if (dirToSaveIn.isBlank()) {
      dirToSaveIn = utilAccess.expandEditorVariables("${pd}", null);
    } else {
      dirToSaveIn = utilAccess.expandEditorVariables(dirToSaveIn, null);
    }
    // The default file is "my_custom_action.json" inside the resolved folder. Its path is made
    // absolute before it is shown.
    File actionFile = new File(dirToSaveIn, "my_custom_action.json");
    actionLocationField.setText(actionFile.getAbsolutePath());
  }
  
  /**
   * Show the dialog (modal).
   * 
   * @return The result code.
   */
  public int showDialog() {
    // Focus is requested before showing, so the instructions area gets it when the window opens.
    instructionsTextArea.requestFocusInWindow(); // focus on prompt area
    
    // The dialog is modal, so this call blocks until it is closed, and getResult() then reflects
    // the user's choice.
    setVisible(true);
    
    return getResult();
  }
  
  /**
   * @return How the user chose to save the instructions and examples (as a Positron action 
   *         or as a favorite prompt).
   */
  public InstructionsSavingMode getInstructionsSavingModeChosenByUser() {
    return userDecision;
  }
  
  /**
   * @return Favorite prompt name given by user for the action.
   */
  public String getFavoritePromptName() {
    // The name is trimmed, so a whitespace-only prompt name counts as empty during validation.
    return favoritePromptNameField.getText().trim();
  }
  
  /**
   * Set the name for the favorite prompt (will appear in the prompts drop-down button).
   * 
   * @param favPromptName The name for the favorite prompt.
   */
  void setFavoritePromptName(String favPromptName) {
    favoritePromptNameField.setText(favPromptName);
  }
  
  /**
   * Set the Positron action name (will appear in the positron actions drop-down button).
   * 
   * @param actionName The name for the Positron action.
   */
  void setPositronActionName(String actionName) {
    actionNameField.setText(actionName);
  }
  
  /**
   * Set the Positron action description.
   * 
   * @param actionDescr The description for the Positron action.
   */
  void setPositronActionDescription(String actionDescr) {
    actionDescrField.setText(actionDescr);
  }
  
  /**
   * Set the Positron action filepath (where the action will be saved as a file).
   * 
   * @param actionFilepath The filepath for the Positron action.
   */
  void setPositronActionFilepath(String actionFilepath) {
    actionLocationField.setText(actionFilepath);
  }
  
  /**
   * @return The instructions (prompt) text set by the user.
   */
  public String getInstructionsText() {
    return instructionsTextArea.getText();
  }
  
  /**
   * Set the instructions text (prompt) in the associated text area.
   * 
   * @param text The text to set for instructions.
   */
  void setInstructionsText(String text) {
    instructionsTextArea.setText(text);
  }
  
  WSOptionListener getActionsFolderOptionListener() {
    return actionsFolderOptionListener;
  }
  
  /**
   * @return  The absolute path from the <code>actionLocationField</code>
   */
  String getPositronActionLocationFromField() {
    return actionLocationField.getText();
  }
  
  /**
   * @return The details (name, description, location) of the Positron action created based on the recording, 
   *         when user decided to save the created instructions as a Positron action.
   */
  public PositronActionDetails getPositronActionDetails() {
    // Editor variables in the typed path are expanded here, so a path written with variables
    // resolves to a real file.
    String actionLocation = actionLocationField.getText().trim();
    UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
    actionLocation = utilAccess.expandEditorVariables(actionLocation, null);
    
    File actionFile = new File(actionLocation);
    return new PositronActionDetails(
        actionNameField.getText().trim(),
        actionDescrField.getText().trim(),
        actionFile);
  }
  
  @Override
  protected void doOK() {
    // Do not close the dialog if something goes wrong.
    boolean shouldAbortClosingDialog = false;
    
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    
    // Validate fields
    boolean areAllPositronActionFieldsValid = validateFields();
    // Validation failures keep the dialog open; each failure has already shown its own error
    // message.
    shouldAbortClosingDialog = !areAllPositronActionFieldsValid;
    
    if (!shouldAbortClosingDialog && userDecision == InstructionsSavingMode.AS_POSITRON_ACTION) {
      // Ask confirmation that the Positron action file will be overwritten if there's another file 
      // with the same name in the specified location.
      File actionFile = new File(pluginWS.getUtilAccess().expandEditorVariables(actionLocationField.getText().trim(), null));
      // The existence check uses the field text with editor variables expanded and runs only
      // when saving as a Positron action.
      if (actionFile.exists()) {
        int confirmationResult = pluginWS.showConfirmDialog(
                TRANSLATOR.getTranslation("Save_instructions"),
                MessageFormat.format(
                    TRANSLATOR.getTranslation("The_named_file_already_exists"), 
                    actionFile.getAbsolutePath()) + TRANSLATOR.getTranslation("Overwrite_it_question"),
                new String[]{
                    TRANSLATOR.getTranslation("Overwrite"), 
                    TRANSLATOR.getTranslation("Cancel")}, 
                new int[]{1, 0});
        
        // The options map to Overwrite = 1 and Cancel = 0, so only Overwrite lets the dialog close.
        shouldAbortClosingDialog = confirmationResult != 1;
      }
    }
    
    if (shouldAbortClosingDialog) {
      // Do not close the dialog
      return;
    }
    
    super.doOK();
  }

  @Override
  public void dispose() {
    // A closed dialog no longer follows the actions folder option.
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().removeOptionListener(actionsFolderOptionListener);
    super.dispose();
  }

  /**
   * Validates the fields of the dialog
   * 
   * @return <code>true</code> if all the fields are valid.
   */
  private boolean validateFields() {
    // The checks run in order and stop at the first failure, so only one error message is shown
    // per OK press. Blank instructions are rejected in both modes. The action description is never
    // required.
    boolean areAllFieldsValid = true;
    
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    
    String promptTextContent = instructionsTextArea.getText();
    if (promptTextContent.isBlank()) {
      pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Instructions_mandatory"));
      areAllFieldsValid = false;
    } else if ((getInstructionsSavingModeChosenByUser() == InstructionsSavingMode.AS_FAVORITE_PROMPT) 
        && getFavoritePromptName().isEmpty()) {
      pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Favorite_prompt_name_required"));
      areAllFieldsValid = false;
    } else if ((getInstructionsSavingModeChosenByUser() == InstructionsSavingMode.AS_POSITRON_ACTION)) {
      // The instructions must contain a "###" separator between the task description and the
      // examples. The sample from getInstructionsFormatExampleForAction() shows the expected
      // layout.
      if (!promptTextContent.contains("###")) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Instructions_separator_missing_error_message")
            + "\n\n"
            + MessageFormat.format(
                TRANSLATOR.getTranslation("Expected_instructions_text_message"), 
                getInstructionsFormatExampleForAction()));
        areAllFieldsValid = false;
      }
      else if (!areInputAndOutputExamplesSymmetric()) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Wrong_examples_format")
            + "\n\n"
            + MessageFormat.format(
                TRANSLATOR.getTranslation("Expected_instructions_text_message"), 
                getInstructionsFormatExampleForAction()));
        areAllFieldsValid = false;
      } else if (actionNameField.getText().isBlank()) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Positron_action_name_required"));
        areAllFieldsValid = false;
      } else if (actionLocationField.getText().isBlank()) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Positron_action_file_location_required"));
        areAllFieldsValid = false;
      }
    }
    
    return areAllFieldsValid;
  }

  /**
   * Check symmetry between "Input:" and "Output:" occurances in the text content
   * of <code>promptTextContent</code>
   * 
   * @return if the number of input and output occurances are equal.
   */
  private boolean areInputAndOutputExamplesSymmetric() {
    String prompt = instructionsTextArea.getText();
    
    // The counts are case-sensitive literal matches. Only the totals are compared, not order or
    // pairing. For example, two "Input:" and two "Output:" pass in any order, and text with
    // neither also passes.
    int inputOccurences = StringUtil.countMatches(prompt, "Input:");
    int outputOccurences = StringUtil.countMatches(prompt, "Output:");
    
    return inputOccurences == outputOccurences;
  }

  /**
   * Provide an example of appropriate instructions for a Positron action.
   * 
   * @return an example of instructions for Positron actions.
   */
  private String getInstructionsFormatExampleForAction() {
    // This sample passes both action-format checks: it has one "###" and one Input/Output pair.
    return ""
        + "You are a technical documentation writer. Rewrite the following "
            + "DITA XML content to change ordered lists to unordered lists, "
            + "while preserving the rest of the XML structure unchanged.\n"
            + "###\n"
            + "Input: <ol><li>item</li></ol>\n"
            + "Output: <ul><li>item</li></ul>";
  }

  /**
   * @return The type of the action created based on the user's recording.
   */
  public PositronActionDetails.PositronActionType getUserActionType() {
    // The model is built from all PositronActionType values, and DefaultComboBoxModel selects the
    // first entry of a non-empty array. So the cast always receives one of those values unless the
    // selection is cleared.
    return (PositronActionDetails.PositronActionType) actionTypeCombo.getSelectedItem();
  }
}
