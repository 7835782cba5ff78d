package com.valtevik.positron.eclipse.recordexamples;

import com.valtevik.positron.core.actions.ActionsFoldersUtils;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.LinkLabel;
import com.valtevik.positron.eclipse.utils.PositronUtilities;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.StringLabelProvider;
import com.valtevik.positron.plugin.recordexamples.PositronActionDetails;
import com.valtevik.positron.plugin.recordexamples.PositronActionDetails.PositronActionType;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ro.sync.basic.util.StringUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Dialog showing the instructions created after recording.
 * 
 * User can then save these instructions as a prompt in the working prompts file,
 * or as an action in the Positron actions file
 */
public class InstructionsSaverDialog extends Dialog {

  /**
   * Possible types of saving the instructions provided by the user 
   *
   */
  public enum InstructionsSavingMode {
    /**
     * Instructions should be saved in the Positron actions file as an action
     */
    AS_POSITRON_ACTION,
    
    /**
     * Instructions should be saved in the Positron prompts file as a favorite prompt
     */
    AS_FAVORITE_PROMPT;
  }
  
  /**
   * Get the localized plugin translation
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  
  /**
   * How the user decided to save the instructions
   */
  private InstructionsSavingMode userDecision = InstructionsSavingMode.AS_POSITRON_ACTION;
  
  /**
   * The text of the instructions, as currently edited by the user
   */
  private String instructionsText = "";
  
  /**
   * The text of the instructions as recorded
   */
  private String recordedInstructionsText = "";
  
  /**
   * The name to be used for the favorite prompt, if the user chooses it
   */
  private String favoritePromptName = "";
 
  /**
   * The provided name for the Positron Action that can be saved
   */
  private String actionName = "";
  
  /**
   * The type of the Positron Action that can be saved
   */
  private PositronActionType actionType;
  
  /**
   * The provided description for the Positron Action that can be saved
   */
  private String actionDescr = "";
  
  /**
   * The provided location for the Positron Action that can be saved
   */
  private String actionLocation = "";
  
  /**
   * The field that was used to set the location of the Positron Action representing the instructions.
   * <p> The location might be affected by the actions folder option change (dynamically via 
   * {@link #actionsFolderOptionListener} listening to this option).</p>
   */
  private Text actionLocationField = null;
  
  /**
   * The image used to trigger the copy of the instructions to clipboard
   */
  private Image copyImage = IconsLoader.loadIcon("/images/Copy16.png").createImage();
  
  /**
   * The image used to trigger the reload of the instructions in the prompt text area.
   */
  private Image reloadImage = IconsLoader.loadIcon("/images/Refresh16.png").createImage();
  
  /**
   * Listener that updates the action location field to reflect the new actions folder option value.
   */
  private WSOptionListener actionsFolderOptionListener = new WSOptionListener("oxygen.positron.plugin.actions.folder") {
    
    @Override
    public void optionValueChanged(WSOptionChangedEvent event) {
      // The field is null before the panel is built and disposed after the dialog closes; option
      // changes in those states are ignored.
      if (actionLocationField != null && !actionLocationField.isDisposed()) {
        String newActionFolderOptionValue = (String) event.getNewValueObject();
        UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
        // The option value may hold editor variables; they are expanded before being used as a
        // path.
        String actionsFolder = utilAccess.expandEditorVariables(
            newActionFolderOptionValue == null || newActionFolderOptionValue.isBlank() ? "${pd}" : newActionFolderOptionValue,
            null);
        String actionLocation = actionLocationField.getText();
        // Keeps the last separator plus the file name, e.g. "/a/b/x.json" gives "/x.json", so a
        // new folder "/c" produces "/c/x.json".
        int separatorIndex = actionLocation.lastIndexOf(File.separator);
        String actionFileName = separatorIndex >= 0 ? actionLocation.substring(separatorIndex)
            : File.separator + actionLocation;
        actionLocationField.setText(actionsFolder + actionFileName);
      }
    }
  };
  
  /**
   * Constructor
   * @param promptText The nonempty instructions text recorded by the plugin
   */
  public InstructionsSaverDialog(String promptText) {
    super(Display.getDefault().getActiveShell());
    // Modal and resizable, with a close box and title bar.
    setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
    instructionsText = promptText;
    recordedInstructionsText = promptText;
  }
  
  /**
  * {@inheritDoc}
  * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
  */
  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(TRANSLATOR.getTranslation("Save_instructions"));
    super.configureShell(newShell);
  }

  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, TRANSLATOR.getTranslation("Save_instructions"), true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite content = (Composite) super.createDialogArea(parent);
    content.setLayout(new GridLayout(1, false));
    
    // -------------------------- Info message ---------------------------
    SWTUtils.createLabel(content, TRANSLATOR.getTranslation("Following_instructions_with_examples_generated"));
    
    // --------------------- Instructions text panel ---------------------
    // Main prompt text content
    createInstructionsPanel(content);
    
    // ------------------------- Info message -------------------------
    SWTUtils.createLabel(content, TRANSLATOR.getTranslation("How_to_save_instructions_message")); 
    
    //------------------- Options for saving instructions panel ----------------------
    createRadioButtonsPanel(content);
    return content;
  }

  /**
   * Create panel containing the instructions text.
   * @param content     Parent container.
   */
  private void createInstructionsPanel(Composite content) {
    // ----------------------------------------------------------------------------------
    //----------------------------- Instructions text area ---------------------------
    //----------------------------------------------------------------------------------
    SourceViewer instructionsArea = OxygenEclipseUIComponentsFactory.createSourceViewer(
        content,                                 // parent
        "text/markdown",     // content type
        true,                                    // editable
        false,                                   // non-editable select-able in the preview
        true,                                    // add preview
        true,                                    // add preview as tab
        true                                     // compact form
        );

    // Set initial value
    instructionsArea.getDocument().set(instructionsText);
    // Keep the instructions text in sync with the user's edits
    instructionsArea.getTextWidget().addModifyListener((ModifyEvent e) -> instructionsText = instructionsArea.getDocument().get());

    // Style it
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Preferred size of the text widget; FILL with grab on both axes lets it grow with the dialog.
    data.heightHint = 200; 
    data.widthHint = 500;
    instructionsArea.getTextWidget().setLayoutData(data);

    
    //-------------- Buttons for the instructions text panel ------------------------
    Composite textAreaTolbarPanel = SWTUtils.createGridComposite(content, 2, 0, 5);
    data = new GridData(SWT.FILL, 0, true, false);
    textAreaTolbarPanel.setLayoutData(data);

    // Button to copy the text to clipboard
    Button copyButton = SWTUtils.createPushButton(textAreaTolbarPanel, copyImage);

    copyButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Get text content
        String text = instructionsArea.getDocument().get();
        // Copy its value if it's not empty
        if(text == null || text.trim().isEmpty()) {
          // Empty or whitespace-only text shows an error and leaves the clipboard unchanged.
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
              TRANSLATOR.getTranslation("No_content_to_copy"));
        } else {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          // Uses the AWT system clipboard; the null owner means no callback when other content
          // replaces it.
          clipboard.setContents(new StringSelection(text), null);
        }     
      }
    });
    copyButton.setToolTipText(TRANSLATOR.getTranslation("Edit_Copy"));
    data = new GridData(SWT.RIGHT, 0, true, false);
    copyButton.setLayoutData(data); 

    // Refresh the instructions text area
    Button reloadButton = SWTUtils.createPushButton(textAreaTolbarPanel, reloadImage);

    reloadButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Restores the recorded text; the area's modify listener then updates instructionsText,
        // which validation and getInstructionsText use.
        instructionsArea.getDocument().set(recordedInstructionsText);
      }
    });
    reloadButton.setToolTipText(TRANSLATOR.getTranslation("Revert_to_original_instructions"));
  }

  /**
   * Create the radio widgets to decide between saving as a favorite prompt
   * or saving as a Positron Action.
   * 
   * @param content
   */
  private void createRadioButtonsPanel(Composite content) {
    // Always a grid with 2 columns
    int nbColumns = 2;
    Composite radioButtonsPanel = SWTUtils.createGridComposite(content, nbColumns, 0, 5);
    radioButtonsPanel.setLayoutData(new GridData(SWT.FILL, 0, true, false));

    // ----------------------------------------------------------------------------------
    // ---------- Create group for saving instructions as a Positron Action
    // ----------------------------------------------------------------------------------

    // Radio button for the positron action
    Button saveAsPositronActionRadioBtn = SWTUtils.createRadioButton(radioButtonsPanel,
        TRANSLATOR.getTranslation("As_positron_action_radio"));
    GridData data = new GridData(SWT.FILL, 0, true, false);
    data.horizontalSpan = 2;
    saveAsPositronActionRadioBtn.setLayoutData(data);

    // The name to be used for the name of action file, if needed
    SWTUtils.createLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Name") + ":");
    Text actionNameField = SWTUtils.createGridTextField(radioButtonsPanel, SWT.BORDER, 300, -1);
    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    actionNameField.setLayoutData(data);
    // Listen to changes to update the action location
    actionNameField.addModifyListener((ModifyEvent e) -> {
      // With the new action name, modify the location accordingly
      String actionLocationLocal = actionLocationField.getText();
      // Split it into dir and file
      actionLocationLocal = actionLocationLocal.substring(0, actionLocationLocal.lastIndexOf(File.separator) + 1);
      // Update the file name, but make it readable
      actionName = actionNameField.getText();
      // Collapses runs of spaces into single underscores for the file name, e.g. "  My  new action
      // " becomes "My_new_action" and the path ends in "My_new_action.json". Other characters pass
      // through unchanged, and an empty name gives just ".json".
      String newFilename = actionName.trim().replaceAll(" +", " ").replace(" ", "_");
      // Also add the action file extension
      actionLocation = actionLocationLocal +  newFilename + ".json";
      // This setText fires the location field's own listeners, which copy the text into
      // actionLocation and select the action radio button. The listener runs only on edits after
      // the dialog is built, so actionLocationField is already set here.
      actionLocationField.setText(actionLocation);
    });

    // The Description to be used for the action
    SWTUtils.createLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Description") + ":");
    Text actionDescrField = SWTUtils.createGridTextField(radioButtonsPanel, SWT.BORDER, 300, -1);
    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    actionDescrField.setLayoutData(data);
    actionDescrField.addModifyListener( (ModifyEvent e) -> {
      actionDescr = actionDescrField.getText();
    });

    // The Type to be used for the action
    SWTUtils.createLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Action_Type") + ":");
    // Read-only, so the user can pick only the listed enum values.
    ComboViewer actionTypeCombo = new ComboViewer(radioButtonsPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    actionTypeCombo.getCombo().setLayoutData(data);

    actionTypeCombo.setLabelProvider(new StringLabelProvider() {
      @Override
      public String getText(Object element) {
        switch ((PositronActionType) element) {
        case REPLACE_CONTENT:
          return TRANSLATOR.getTranslation("Replace_Content_Label");
        case INSERT_CONTENT:
          return TRANSLATOR.getTranslation("Insert_Content_Label");

        default:
          return actionType.name();
        }
      }
    });
    actionTypeCombo.setContentProvider(new ArrayContentProvider());
    // List of action types
    PositronActionType[] values = PositronActionType.values();
    // values[0] below becomes the default type, so enum order decides it.
    actionTypeCombo.setInput(values);
    actionTypeCombo.addSelectionChangedListener( e -> {
      actionType = (PositronActionType) actionTypeCombo.getStructuredSelection().getFirstElement();
    });
    // The selection listener is already attached, so this also sets actionType; the next line sets
    // the same default explicitly.
    actionTypeCombo.setSelection(new StructuredSelection(values[0]), true);
    // Set default
    actionType = values[0];
    
    // The location of the action file
    SWTUtils.createLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Location") + ":");
    // Panel holding the location field and the browse button
    Composite actionLocationPanel = SWTUtils.createGridComposite(radioButtonsPanel, 2, 0, 5);
    actionLocationPanel.setLayoutData(new GridData(SWT.FILL, 0, true, false));
    // The location of the action file
    actionLocationField = SWTUtils.createGridTextField(actionLocationPanel, SWT.BORDER, 300, -1);
    // Initial location
    actionLocationField.setText(getInitialActionLocation());
    // The initial text was set before this listener was added, so actionLocation stays empty until
    // the field changes. Validation asks for a non-blank name first, and typing one rewrites this
    // field, so a save that passes validation always has a location.
    actionLocationField.addModifyListener( (ModifyEvent e) -> {
      actionLocation = actionLocationField.getText();
    });
    
    // Button to edit/select the action file
    createBrowseForActionFileButton(actionLocationPanel, actionLocationField);

    // Managed action folder config change
    addActionFolderOptionListener();

    // Listen to changes to pre-select the Positron action radio option
    ModifyListener actionFieldsDocListener = new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        if(!saveAsPositronActionRadioBtn.getSelection()) {
          saveAsPositronActionRadioBtn.setSelection(true);
        }
      }
    };
    // Editing any action field, by hand or through the name or browse updates, selects the action
    // radio button.
    actionNameField.addModifyListener(actionFieldsDocListener);
    actionDescrField.addModifyListener(actionFieldsDocListener);
    actionLocationField.addModifyListener(actionFieldsDocListener);  

    // Info message describing the location field
    Label actionLocationInfo = SWTUtils.createWrapLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Positron_action_file_location_info"));
    data = new GridData(GridData.FILL, 0, true, false);
    data.horizontalSpan = 2;
    actionLocationInfo.setLayoutData(data);

    LinkLabel goToPrefsLink = new LinkLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Go_to_positron_preferences")) {

      @Override
      public void performAction() {
        PositronUtilities.showPreferences(getShell(), "PositronPreferencePage", new String[] {
            "PositronPreferencePage",
            "AIServicePreferencePage",
            "RAGPreferencePage"});
      }
    };
    data = new GridData(SWT.RIGHT, 0, true, false);
    data.horizontalSpan = nbColumns;
    goToPrefsLink.setLayoutData(data);


    // ----------------------------------------------------------------------------------
    // ---------- Create group for saving instructions into prompts
    // ----------------------------------------------------------------------------------

    // Radio button for the favorite prompt
    Button saveAsFavoritePromptRadioBtn = SWTUtils.createRadioButton(radioButtonsPanel,
        TRANSLATOR.getTranslation("As_favorite_prompt_radio"));
    data = new GridData(SWT.FILL, 0,  true, false);
    data.horizontalSpan = 2;
    saveAsFavoritePromptRadioBtn.setLayoutData(data);

    // The name to be used for the prompt, if needed
    SWTUtils.createLabel(radioButtonsPanel, TRANSLATOR.getTranslation("Name") + ":");
    Text favoritePromptNameField = SWTUtils.createGridTextField(radioButtonsPanel, SWT.BORDER, -1, -1);
    // Listen to changes to enable the radio option
    favoritePromptNameField.addModifyListener( (ModifyEvent e) -> {
      favoritePromptName = favoritePromptNameField.getText();
      // Typing a prompt name selects the favorite prompt radio button.
      if(!saveAsFavoritePromptRadioBtn.getSelection()) {
        saveAsFavoritePromptRadioBtn.setSelection(true);
        saveAsPositronActionRadioBtn.setSelection(false);
        userDecision = InstructionsSavingMode.AS_FAVORITE_PROMPT;
      }
    });

    // ----------------------------------------------------------------------------------
    // ---------- Configure radio buttons group action
    // ----------------------------------------------------------------------------------
    SelectionAdapter itemListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Fires both for the radio being selected and for the one being deselected; reading the
        // action radio's state gives the same answer either way.
        if(saveAsPositronActionRadioBtn.getSelection()) {
          userDecision = InstructionsSavingMode.AS_POSITRON_ACTION;
        } else {
          userDecision = InstructionsSavingMode.AS_FAVORITE_PROMPT;
        }
      }
    };

    saveAsPositronActionRadioBtn.addSelectionListener(itemListener);
    saveAsFavoritePromptRadioBtn.addSelectionListener(itemListener);

    // Set default type of save the user has made
    saveAsPositronActionRadioBtn.setSelection(true);
  }

  /**
   * Create button used for showing the browse for action file dialog.
   * 
   * @param parent The parent panel.
   * @param textField The text field to fill with the {@link File#getAbsolutePath()} of the chosen action file.
   * @return The button.
   */
  public Button createBrowseForActionFileButton(Composite parent, Text textField) {
    Button browseButton = SWTUtils.createPushButtonFlat(parent, copyImage);
    browseButton.addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Chooser to get a file
        File actionFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
            // Current selected file
            new File(actionLocationField.getText()),
            // Dialog message
            TRANSLATOR.getTranslation("Positron_action_file"),
            // Allowed extensions
            new String[] {"json"},
            // No filter description
            null,
            // Used for saving
            true
            );
        // Retrieve chosen file
        if (actionFile != null) {
          // Setting the text fires the location listeners, which update actionLocation and select
          // the action radio button.
          textField.setText(actionFile.getAbsolutePath());
        }
      }
    });
    return browseButton;
  }

  /**
   * Add an option listener to listen the option for action folders, so it can be used eventually
   * to set the action folder used in preferences.
   */
  private void addActionFolderOptionListener() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // Registered once per built dialog area; the listener rewrites the folder part of the location
    // field when the actions folder option changes.
    optionsStorage.addOptionListener(actionsFolderOptionListener);
  }
  
  /**
   * Compute initial value for action location field.
   * 
   * @return Initial action location, based on various configured folders. 
   */
  private String getInitialActionLocation() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    // If the user configured actions folders option, use the first item
    List<URL> actionsFoldersURLs = ActionsFoldersUtils.getAdditionalActionsFolders(/*Expand variables */ true);
    UtilAccess utilAccess = pluginWorkspace.getUtilAccess();
    // ${pd} is the fallback folder, kept when no actions folder is configured or the first one
    // cannot be turned into a local file.
    String dirToSaveIn = utilAccess.expandEditorVariables("${pd}", null);
    // If the user has configured additional actions folders, consider the first one for saving the action
    if(!actionsFoldersURLs.isEmpty()) {
      File folderFile = URLUtil.getCanonicalFileFromFileUrl(actionsFoldersURLs.get(0));
      // A null result keeps the ${pd} folder.
      if(folderFile != null) {
        dirToSaveIn = folderFile.getAbsolutePath();
      }
    }
    // Default file name; typing an action name replaces it through the name field listener.
    File actionFile = new File(dirToSaveIn, "my_custom_action.json");
    return actionFile.getAbsolutePath();
  }
  
  /**
   * Get the saving mode the user decided through this dialog.
   * 
   * @return The saving mode the user decided.
   */
  public InstructionsSavingMode getInstructionsSavingModeChosenByUser() {
    return userDecision;
  }
  
  /**
   * Get the name of the favorite prompt provided by the user.
   * 
   * @return The name of the favorite prompt (trimmed).
   */
  public String getFavoritePromptName() {
    // Trimmed, so a whitespace-only name counts as empty during validation.
    return favoritePromptName.trim();
  }
  
  /**
   * Get the instructions text. 
   * 
   * @return The instructions, as edited by the user.
   */
  public String getInstructionsText() {
    return instructionsText;
  }

  /**
   * Return the action location as it was provided by the user.
   * 
   * @return The action location provided by the user.
   */
  String getPositronActionLocationFromField() {
    return actionLocation;
  }
  
  /**
   * Get the action details as chosen by the user.
   * 
   * @return The details of the Positron Action file wanted by the user.
   */
  public PositronActionDetails getPositronActionDetails() {
    UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
    // Writes the expanded path back into actionLocation, so later calls see the expanded value.
    actionLocation = utilAccess.expandEditorVariables(actionLocation, null);
    File actionFile = new File(actionLocation);
    // Name and description are trimmed here; the stored fields keep the raw text.
    return new PositronActionDetails(actionName.trim(), actionDescr.trim(), actionFile);
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    boolean shouldAbortClosingDialog = false;
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    // Covers the prompt fields too, and shows its own error message on failure.
    boolean areAllPositronActionFieldsValid = validateFields();
    shouldAbortClosingDialog = !areAllPositronActionFieldsValid;
    // The action file is only written when saving as a Positron action
    if(!shouldAbortClosingDialog && userDecision == InstructionsSavingMode.AS_POSITRON_ACTION) {
      // The existence check uses the same expanded location the action file is saved to.
      File actionFile = new File(pluginWS.getUtilAccess().expandEditorVariables(actionLocation, null));
      if(actionFile.exists()) {
        // Confirm overwriting the file
        int confirmationResult = pluginWS.showConfirmDialog(
            // Title
            TRANSLATOR.getTranslation("Save_instructions"),
            // Message
            MessageFormat.format(TRANSLATOR.getTranslation("The_named_file_already_exists"), actionFile.getAbsolutePath())
            + TRANSLATOR.getTranslation("Overwrite_it_question"),
            // Custom options
            new String[] {
                TRANSLATOR.getTranslation("Overwrite"),
                TRANSLATOR.getTranslation("Cancel")},
            // The values returned for the options above
            new int[] {1, 0}
            );
  
        // The confirm dialog returns 1 for Overwrite and 0 for Cancel, per the int array above;
        // only 1 lets this dialog close.
        shouldAbortClosingDialog = confirmationResult != 1;
      }
    }
    // Handle the OK press action normally, unless the errors should prevent user from continuing
    if(!shouldAbortClosingDialog) {
      // Reached only when validation passed and any overwrite was confirmed; the base method sets
      // the OK return code and closes.
      super.okPressed();
    }
 
  }
  
  /**
   * Check all dialog fields are fine (with values a Positron Action can use normally)
   * 
   * @return <code>true</code> if all options are valid.
   */
  private boolean validateFields() {
    // Flag storing the "validness" of all fields
    boolean areAllFieldsValid = true;
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
   
    // Any prompt content is required for any further operation
    String promptTextContent = instructionsText;
    // Validation stops at the first failing check, so each OK press shows at most one error
    // message. Whitespace-only instructions count as missing.
    if(promptTextContent.isBlank()) {
      pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Instructions_mandatory"));
      areAllFieldsValid = false;
    } else if(getInstructionsSavingModeChosenByUser() == InstructionsSavingMode.AS_FAVORITE_PROMPT 
        && getFavoritePromptName().isEmpty()){
      pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Favorite_prompt_name_required"));
      areAllFieldsValid = false;
    } else if(getInstructionsSavingModeChosenByUser() == InstructionsSavingMode.AS_POSITRON_ACTION) {
      // Check the examples separator is present
      if(!promptTextContent.contains("###")) {
        pluginWS.showErrorMessage(
            TRANSLATOR.getTranslation("Instructions_separator_missing_error_message") + 
            "\n" + "\n" +
            MessageFormat.format(TRANSLATOR.getTranslation("Expected_instructions_text_message"), getInstructionsFormatExampleForAction())
        );
        areAllFieldsValid = false;
      } else if(!areInputAndOutputExamplesSymmetric()) {
        pluginWS.showErrorMessage(
            TRANSLATOR.getTranslation("Wrong_examples_format") + 
            "\n" + "\n" +
            MessageFormat.format(TRANSLATOR.getTranslation("Expected_instructions_text_message"), getInstructionsFormatExampleForAction())
        );
        areAllFieldsValid = false;
      } else if (actionName.isBlank()) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Positron_action_name_required"));
        areAllFieldsValid = false;
      }
      // Check the location is provided
      else if(actionLocation.isBlank()) {
        pluginWS.showErrorMessage(TRANSLATOR.getTranslation("Positron_action_file_location_required"));
        areAllFieldsValid = false;
      }
    }

    return areAllFieldsValid;
  }
  
  /**
   * @return <code>true</code> if input and output examples are provided in equal numbers.
   *         Obviously true for empty prompts, but this is checked elsewhere.
   */
  private boolean areInputAndOutputExamplesSymmetric() {
    String prompt = instructionsText;
    // Counts are literal and case-sensitive and include matches anywhere in the text. One "Input:"
    // with two "Output:" fails; zero of each passes, since an empty prompt is rejected earlier.
    int inputOccurences = StringUtil.countMatches(prompt, "Input:");
    int outputOccurences = StringUtil.countMatches(prompt, "Output:");
    return inputOccurences == outputOccurences;
  }
  
  /**
   * @return Example of a valid instructions text for a new Positron Action, to be used 
   *         in case of errors.
   */
  private String getInstructionsFormatExampleForAction() {
    // Return sample text
    return "You are a technical documentation writer. Rewrite the following DITA XML content to change ordered lists to unordered lists, while preserving the rest of the XML structure unchanged." + 
        "\n" + "###" + "\n" + 
        "Input: <ol><li>item</li></ol>" + "\n" + 
        "Output: <ul><li>item</li></ul>";
  }

  /**
   * Get the current action type.
   * 
   * @return The action type.
   */
  public PositronActionType getUserActionType() {
    return actionType;
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#close()
   */
  @Override
  public boolean close() {
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().removeOptionListener(actionsFolderOptionListener);
    // Dispose images
    copyImage.dispose();
    reloadImage.dispose();
    return super.close();
  }
}
