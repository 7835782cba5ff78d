package com.valtevik.positron.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.MenusActionsManager;
import com.valtevik.positron.plugin.chat.ChatImporterExporter;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.chat.actions.importexport.ImportExportChatUtil;
import com.valtevik.positron.plugin.chat.history.UnknownActionToImportException;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.plugin.recordexamples.InstructionsSaver;
import com.valtevik.positron.plugin.recordexamples.InstructionsWithExamples;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.ecss.extensions.api.CancelledByUserException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * The actions panel.
 */
@SuppressWarnings("serial")
public class AIActionsPanel extends JPanel implements ReloadActionsListener  {
  /**
   * Module's logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AIActionsPanel.class.getName());
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Completion actions manager.
   */
  private CompletionActionsManager completionActionsManager;
  
  /**
   * Action with logic for starting/stopping the record process.
   */
  private AbstractAction recordChangesAction;
  
  /**
   * The AI actions button.
   */
  private SplitMenuButton actionsButton;
  
  /**
   * Export conversation action.
   */
  private AbstractAction exportChatAction;

  /**
   * Import conversation action.
   */
  private AbstractAction importChatAction;
  
  /**
   * The chat import/export helper.
   */
  private ChatImporterExporter chatImportExportHelper;
  
  /**
   * Interacts with the user when an action is invoked.
   */
  private ChatUserInputInteractor userInteractor;
  
  /**
   * AI completion providers manager.
   */
  private AICompletionProvidersManager aiCompletionProvidersManager;
	
  /**
   * The "AI Actions" Menu Bar. 
   */
  private Menu aiActionsMenu;

  /**
   * Constructor.
   *
   * @param completionActionsManager Completion actions manager.
   * @param pluginWS Plugin workspace API.
   * @param instructionsSaver Instruction saver.
   * @param chatImportExportHelper Chat import export helper.
   * @param aiCompletionProviderManager AI completion providers manager.
   * @param userInteractor Interacts with the user when an action is invoked.
   */
  public AIActionsPanel(
      CompletionActionsManager completionActionsManager,
      StandalonePluginWorkspace pluginWS,
      InstructionsSaver instructionsSaver,
      ChatImporterExporter chatImportExportHelper,
      AICompletionProvidersManager aiCompletionProviderManager,
      ChatUserInputInteractor userInteractor) {
    // The panel lays its children out left to right with no gaps, so the actions button sits flush
    // against the panel edges.
    super();
    
    // Set the layout.
    FlowLayout layoutManager = new FlowLayout(FlowLayout.LEFT);
    layoutManager.setHgap(0);
    layoutManager.setVgap(0);
    setLayout(layoutManager);

    this.completionActionsManager = completionActionsManager;
    // Registering here means every reload of the completion actions rebuilds both the actions
    // button and the "AI Actions" menu, through actionsReloaded.
    this.completionActionsManager.addReloadActionListener(this);
    this.chatImportExportHelper = chatImportExportHelper;
    this.aiCompletionProvidersManager = aiCompletionProviderManager;
    this.userInteractor = userInteractor;
    this.recordChangesAction = createRecordChangesAction(pluginWS, instructionsSaver);
    this.exportChatAction = createExportConversationAction();
    // Export starts disabled and is switched on only when the chat panel reports that messages are
    // shown, so an empty conversation cannot be exported.
    this.exportChatAction.setEnabled(false);
    chatImportExportHelper.setChatPanelMessagesVisibilityListener(areMesagesShown -> {
      exportChatAction.setEnabled(areMesagesShown);
    });
    this.importChatAction = createImportConversationAction();
    
    // Building the button is run on the AWT thread, because this constructor may be called from
    // another thread.
    UIUtil.runNowOrLaterOnAWT(this::initializeActionsButtonsInternal);
  }

  /**
   * Initialize the actions buttons.
   */
  @VisibleForTesting
  void initializeActionsButtonsInternal() {
    // Each reload calls this again, so the old button is removed first; otherwise a second button
    // would be added next to it.
    removeAll();
    String actionsString = Translator.getInstance().getTranslation("Actions");
    actionsButton = new SplitMenuButton(actionsString, null, false, false, true, false);
    actionsButton.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        // The popup is created on-demand.
        JPopupMenu popupMenu = actionsButton.getPopupMenu();
        // The popup is rebuilt every time it opens, so it reflects the current actions and the
        // recently used history. Clearing it first avoids duplicate entries.
        popupMenu.removeAll();
        populateActionsPopup(popupMenu);
      }
      
      @Override
      public void menuDeselected(MenuEvent e) {
        // Nothing to do.
      }

      @Override
      public void menuCanceled(MenuEvent e) {
        // Nothing to do.
      }
    });
    actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionsButton.setVerticalTextPosition(SwingConstants.CENTER);
    add(actionsButton);
  }

  /**
   * Populate the popup.
   * 
   * @param actionsPopup The popup to populate.
   */
  @VisibleForTesting
  void populateActionsPopup(JPopupMenu actionsPopup) {
    // Category order comes from groupActionByCategory: Development first, then categories in the
    // order they first appear, with Other last. Hidden actions are already left out.
    List<PositronAIActionBase> completionActions = completionActionsManager.getCompletionActions();
    Map<String, List<PositronAIActionBase>> groupedActions = 
        AIActionsUtil.groupActionByCategory(completionActions);
    
    if(!groupedActions.isEmpty()) {
      Iterator<String> categoryIterator = groupedActions.keySet().iterator();
      while (categoryIterator.hasNext()) {
        String category = categoryIterator.next();
        final Menu categoryMenu = OxygenUIComponentsFactory.createMenu(category);
        actionsPopup.add(categoryMenu);
        
        List<PositronAIActionBase> actionsList = groupedActions.get(category);
        for (PositronAIActionBase action : actionsList) {
          // Action MI.
          JMenuItem actionMenuItem = createActionMenuItem(action);
          categoryMenu.add(actionMenuItem);
        }
      }
      
      // This separator is added only when at least one category menu was added, so an empty action
      // list does not leave a leading separator.
      actionsPopup.addSeparator();
    }
     
    // Recording prompt builder action.
    actionsPopup.add(recordChangesAction);
    
    // Add the recently used actions.
    addRecentUsedActions(actionsPopup, completionActions);

    actionsPopup.addSeparator();
    
    // Conversation actions.
    actionsPopup.add(exportChatAction);
    actionsPopup.add(importChatAction);
  }
  
  /**
   * @return An action to import a chat JSON file.
   */
  private AbstractAction createImportConversationAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Import_Conversation") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        final String[] extensions = new String[] { "json" };
        
        File chooseFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
            TRANSLATOR.getTranslation("Import_Conversation"), 
            extensions, 
            TRANSLATOR.getTranslation("Import_Conversation_Filter_Description"));
        // A null file means the user cancelled the chooser.
        if (chooseFile == null) {
          return;
        }

        try {
          // The charset is taken from the content type the workspace detects for the file, so a
          // file that is not UTF-8 still reads correctly.
          final EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
          String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
              .getContentType(URLUtil.correct(chooseFile).toString());
          String javaEncoding = encodingDetector.getJavaEncodingFromContentType(contentType);
          Charset charset = Charset.forName(javaEncoding);

          String importConversationFileContent = Files.readString(Paths.get(chooseFile.toURI()), charset);

          // Create a corresponding model from the read content and import it.
          ChatModel newChatModelFromJSON = ImportExportChatUtil.newChatModelFromJSON(importConversationFileContent, completionActionsManager);
          chatImportExportHelper.importChat(newChatModelFromJSON);
        } catch (JsonProcessingException ex) {
          showErrorDialogToUser(ex, 
              TRANSLATOR.getTranslation("Import_Conversation"),
              TRANSLATOR.getTranslation("Import_Conversation_JSON_Error"));
        } catch (UnknownActionToImportException ex) {
          // The ID of the action that could not be found fills the argument in the translated
          // message pattern.
          String formattedMessage = MessageFormat.format(
              TRANSLATOR.getTranslation("Import_Conversation_Action_Not_Found_Error"),
              ex.getInvalidActionID());

          showErrorDialogToUser(ex, 
              TRANSLATOR.getTranslation("Import_Conversation"),
              formattedMessage);
        } catch (IOException ex) {
          showErrorDialogToUser(ex,
              TRANSLATOR.getTranslation("Import_Conversation"),
              TRANSLATOR.getTranslation("Import_Conversation_Error"));
        } 
      }
    };
  }
  
  /**
   * @return An action to export the chat as a JSON file.
   */
  private AbstractAction createExportConversationAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Export_Conversation") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        final String[] extensions = new String[] { "json" };
        try {
          // The trailing true opens the chooser for saving, so a file name that does not exist yet
          // can be entered.
          File exportFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
              TRANSLATOR.getTranslation("Export_Conversation"), 
              extensions, 
              TRANSLATOR.getTranslation("Export_Conversation_Filter_Description"),
              true);
          if (exportFile != null) {
            String exportedChatModel = ImportExportChatUtil.serializeChatModelAsJSON(chatImportExportHelper.getChatModel());
            // The export is always written as UTF-8. Import detects the encoding, so it can read
            // this file back.
            IOUtil.saveInURLWithUTF8(exportFile.toURI().toURL(), exportedChatModel);
            
            // After saving, the exported JSON is opened in the editor as text so the user can see
            // the result.
            PluginWorkspaceProvider.getPluginWorkspace().open(exportFile.toURI().toURL(), "Text");
          }
        } catch (IOException ex) {
          showErrorDialogToUser(ex,
              TRANSLATOR.getTranslation("Export_Conversation"),
              TRANSLATOR.getTranslation("Export_Conversation_Error"));
        } 
      }
    };
  }

  /**
   * Create a menu item for an action. Using a translate to language action
   * promotes it in the recently used actions.
   * @param action The PositronAIActionBase
   * @return the menu item
   */
  private JMenuItem createActionMenuItem(PositronAIActionBase action) {
    JMenuItem actionMenuItem = OxygenUIComponentsFactory.createMenuItem(action);
    actionMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        /*
         * Detect if the translate to language action is used and if so
         * add it to the persisted recently used actions.
         */
        AIActionDetails actionDetails = action.getActionDetails();
        // Only the translate-to-language action with a non-blank translationLanguage value is
        // promoted. Other actions are not recorded by this listener.
        if (actionDetails != null
            && "action.translate.to.lang".equals(actionDetails.getId())) {
          List<ActionParam> expandParams = actionDetails.getExpandParams();
          Optional<ActionParam> param = expandParams.stream()
              .filter(p -> p.getName().equals("translationLanguage")
                  && p.getValue() != null && !p.getValue().isBlank())
              .findFirst();
          if (param.isPresent()) {
            RecentlyUsedActionsOptionsStorageUtil
                .promoteRecentTranslateToUserProvidedLanguageAction(
                    param.get().getValue());
          }
        }
      }
    });
    // The updater is created only for its effect on the menu item; no reference to it is kept.
    new ConfigDialogFloatingWindowUpdater(actionMenuItem, this);
    return actionMenuItem;
  }

  /**
   * Add the recently used completion actions to the actions panel.
   *
   * @param actionsPopup      The popup menu.
   * @param completionActions The list of all completion actions.
   */
  private void addRecentUsedActions(JPopupMenu actionsPopup, List<PositronAIActionBase> completionActions) {
    String[] recentlyUsedIDs = RecentlyUsedActionsOptionsStorageUtil.getRecentlyUsedActionsData();
    // Nothing is added when there is no history or no action list, so the popup then shows no
    // "Recently used" section.
    if (completionActions != null && recentlyUsedIDs != null && recentlyUsedIDs.length > 0) {
      List<JMenuItem> recentlyUsedMenuItems = createRecentlyUsedMenuItems(completionActions, recentlyUsedIDs);

      if (!recentlyUsedMenuItems.isEmpty()) {
        actionsPopup.addSeparator();
        JMenuItem recentlyUsed = new JMenuItem(Translator.getInstance().getTranslation("Recently_used"));
        // The disabled item acts as a heading for the entries below it and cannot be invoked.
        recentlyUsed.setEnabled(false);
        actionsPopup.add(recentlyUsed);
        
        // Add the actions.
        for (JMenuItem actionMI : recentlyUsedMenuItems) {
          actionsPopup.add(actionMI);
        }

        // Add an action for clearing the "Recently Used"
        actionsPopup.add(new AbstractAction(Translator.getInstance().getTranslation("Clear_history") + "...",
            IconsLoader.loadIcon("/images/RemoveAll16.png")) {
          @Override
          public void actionPerformed(final ActionEvent e) {
            // The cleared history shows up the next time the popup opens, because the popup is
            // rebuilt on every selection.
            RecentlyUsedActionsOptionsStorageUtil.clearRecentlyUsedActionsData();
          }
        });
      }
    }
  }

  /**
   * Create the recently used actions menu items.
   * @param completionActions The list of available completion actions for the details.
   * @param recentlyUsedInfo The information about the recently used actions.
   * Each element will be in one of the following formats:
   * <ul>
   * <li>actionID if the action is an action like: "action.outline";</li>
   * <li>actionID%#%#%propertyName=propertyValue if there is a specific property for a specific action added options for a requested action by id</li>
   * </ul>
   */
  @VisibleForTesting
  List<JMenuItem> createRecentlyUsedMenuItems(List<PositronAIActionBase> completionActions, String[] recentlyUsedInfo) {
    List<JMenuItem> actionMenuItems = new ArrayList<>();
    for (int i = 0; i < recentlyUsedInfo.length; i++) {
      /*
       * Case for actions that are translate actions with a user provided language code.
       */
      boolean recentTranslateWithUserProvidedLanguage = recentlyUsedInfo[i].contains("%#%#%");
      if (recentTranslateWithUserProvidedLanguage) {
        String[] split = recentlyUsedInfo[i].split("%#%#%");
        String actionId = split[0];
        String actionParams = split[1];
        // Parameterized entries for any other action ID are skipped and produce no menu item.
        if ("action.translate.to.lang".equals(actionId)) {
          createRecentlyUsedMenuItemForTranslationToSelectedLang(completionActions, actionMenuItems, actionId,
              actionParams);
        }
      } else {
        /*
         * Case for actions that are selected from the Actions list 
         * and restored here as options for an action by it's id.
         */
        String recentlyUsedActionID = recentlyUsedInfo[i];
        // Items follow the order of the stored history. An ID that matches no current action, for
        // example one that was removed, produces no item, and only the first matching action is
        // used.
        if (recentlyUsedActionID != null) {
          for (PositronAIActionBase action : completionActions) {
            boolean foundActionCorrespondingToRecentlyUsedID = action.getActionDetails() != null
                && recentlyUsedActionID.equals(action.getActionDetails().getId());
            if (foundActionCorrespondingToRecentlyUsedID) {
              JMenuItem menuItem = createActionMenuItem(action);
              actionMenuItems.add(menuItem);
              break;
            }
          }
        }
      }
    }
    return actionMenuItems;
  }

  /**
   * Method used to create the recently User used actions for translation to language.
   * This method will clone a found translate action and will
   * update the cloned action with the user provided language string.
   */
  private void createRecentlyUsedMenuItemForTranslationToSelectedLang(List<PositronAIActionBase> completionActions,
      List<JMenuItem> actionMenuItems, String actionId, String actionParams) {
    // For "translationLanguage=French" this gives ["translationLanguage", "French"]. Only the
    // value is used; the parameter name is not checked. A value containing a further "=" keeps
    // only the text up to it.
    String[] paranNameAndLang = actionParams.split("=");
    // Without an "=" there is no language value, so no item is created for this entry.
    if (paranNameAndLang.length < 2) {
      return;
    }

    String langParamValue = paranNameAndLang[1];

    for (PositronAIActionBase action : completionActions) {
      AIActionDetails actionDetails = action.getActionDetails();
      if (actionDetails != null && actionId.equals(actionDetails.getId())) {

        /*
         * Clone the action. We don't want to update the LLM action from the known
         * actions list.
         */
        try {
          // Only the clone's parameters and customizer are changed below, so the action in the
          // shared list keeps its own settings.
          PositronAIActionBase clone = action.clone();
          clone.setActionCustomizer(null);

          // Update the language param.
          AIActionDetails cloneActionDetails = clone.getActionDetails();
          cloneActionDetails.getExpandParams().forEach(p -> {
            if ("translationLanguage".equals(p.getName())) {
              p.setValue(langParamValue);
            }
          });
          // The tooltip is rebuilt after the language changes so it describes the cloned action
          // rather than the original one.
          clone.reconfigureTooltip();
          JMenuItem menuItem = createActionMenuItem(clone);
          // The item is labelled with the language alone, e.g. "French", instead of the action's
          // own name.
          menuItem.setText(langParamValue);
          actionMenuItems.add(menuItem);
        } catch (CloneNotSupportedException e) {
          LOGGER.warn("Could not clone action: " + actionDetails.getId() + " " + actionDetails.getExpandParams(), e);
        }
        // Only the first action with a matching ID is considered, even when cloning it failed.
        break;
      }
    }
  }
  
  /**
   * Set the completion implementation for the actions panel.
   * 
   * @param completionInserter The content inserter.
   */
  public void setCompletionImplementation(final ContentInserter completionInserter,
			DocumentContentInteractor prefixExtractor) {
		completionActionsManager.setCompletionImplementation(completionInserter, prefixExtractor);
	}
  
  @Override
	public void setEnabled(boolean enabled) {
	  super.setEnabled(enabled);
    // Enabling and disabling reaches direct children and, for child panels, one level further
    // down. Deeper nesting is not affected.
    Component[] components = getComponents();
    for (Component component : components) {
  	    if(component instanceof JPanel) {
  	      Component[] componentsOfChild = ((JPanel)component).getComponents();
  	      for (Component childComponent : componentsOfChild) {
  	        childComponent.setEnabled(enabled);
  	      }
  	    }
  	    component.setEnabled(enabled);
    }	
  }

	/**
	* Get the completion actions.
	* 
	* @return The completion actions.
	*/
	public Map<String, List<PositronAIActionBase>> getCompletionActions() {
	  return AIActionsUtil.groupActionByCategory(completionActionsManager.getCompletionActions());
	}

	/**
	* Get the preferred size for the panel. 
	*/
	@Override
	public Dimension getPreferredSize() {
    // The width follows the parent so the panel stretches across it, while the height stays the
    // natural one. This needs the panel to already be inside a parent.
    int height = super.getPreferredSize().height;
    int width = getParent().getSize().width;
    
    return new Dimension(width, height);
  }
	
	/**
	 * Reload actions listener.
	 */
	@Override
	public void actionsReloaded() {
	  // Both steps are queued on the AWT thread in this order: the button is rebuilt first, then
	  // the "AI Actions" menu is repopulated from the same grouped actions.
	  UIUtil.runNowOrLaterOnAWT(this::initializeActionsButtonsInternal);
	  
		UIUtil.runNowOrLaterOnAWT(() -> {
			MenusActionsManager.populateAiMenu(
					aiActionsMenu, 
					getCompletionActions(), 
					aiCompletionProvidersManager, 
					completionActionsManager,
	          		userInteractor);
		});
  }

  
  /**
   * Sets the menu bar component related to the panel.
   * 
   * @param aiActionsMenu The "AI Actions" menu.
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    this.aiActionsMenu = aiActionsMenu;
  }

  
  /**
   * @param pluginWorkspaceAccess The workspace access.
   * @param instructionsSaver The instructions saver component.
   * @return The action for recording changes.
   */
  private AbstractAction createRecordChangesAction(
      StandalonePluginWorkspace pluginWorkspaceAccess, 
      InstructionsSaver instructionsSaver) {
    final AbstractAction action = new AbstractAction(
        TRANSLATOR.getTranslation("Record_changes_action_name"), 
        IconsLoader.loadIcon("/images/StartRecording16.png")) {
      @Override
      public void actionPerformed(ActionEvent actionevent) {
        EditorRecorder editorRecorder = EditorRecorder.getInstance();
        if (editorRecorder.isRunning()) {
          // Stopping the recording returns the recorded prompt. If the user cancels saving it,
          // that is only logged at debug level and is not shown as an error.
          InstructionsWithExamples prompt = editorRecorder.stopRecording();
          try {
            instructionsSaver.saveAsChosenByUser(prompt);
          } catch (CancelledByUserException e) {
            LOGGER.debug("The user decided not to save the prompt.");
          } catch (IOException e) {
            pluginWorkspaceAccess.showErrorMessage(
                "An error has occured when trying to save the prompt: " + e.getMessage(), e);
          }
        } else {
          editorRecorder.startRecording();
        }
        
        // Name, tooltip and icon are read again after the toggle, so they show the next step:
        // "stop" while recording and "record" otherwise.
        putValue(Action.NAME, getPromptBuilderActionName());
        putValue(Action.SHORT_DESCRIPTION, getPromptBuilderActionTooltipText());
        putValue(Action.SMALL_ICON, getPromptBuilderActionIcon());
      }     
    };
    
    // Set the tooltip.
    action.putValue(Action.SHORT_DESCRIPTION, getPromptBuilderActionTooltipText());
    
    return action;
  }
  
  /**
   * @return The name of the action for building prompts.
   */
  private String getPromptBuilderActionName() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() 
          ? "Stop_recording_action_name" 
          : "Record_changes_action_name");
  }
  
  /**
   * @return The tooltip text for the action that builds prompts.
   */  
  private String getPromptBuilderActionTooltipText() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() 
            ? "Stop_recording_tooltip_message"
            : "Record_changes_tooltip_message");
  }
  
  /**
   * @return Returns the icon for the prompt building action.
   */
  private Object getPromptBuilderActionIcon() {
    return IconsLoader.loadIcon(
        EditorRecorder.getInstance().isRunning()
          ? "/images/StopRecording16.png"
          : "/images/StartRecording16.png");
  }
  
  @VisibleForTesting
  SplitMenuButton getActionsButton() {
    return actionsButton;
  }
  
  /**
   * Shows an error dialog to the user.
   *
   * @param originalException    the original exception that occurred. It might be null if not available.
   * @param dialogTitle          the title of the error dialog.
   * @param customErrorMessage   the custom error message to display to the user.
   */
  protected void showErrorDialogToUser(IOException originalException, String dialogTitle, String customErrorMessage) {
    // The exception is only logged, and only at debug level. The dialog shows just the custom
    // message.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.valueOf(originalException));
    }
    
    final MessageDialogBuilder errorDialog = new MessageDialogBuilder(dialogTitle, DialogType.ERROR);
    errorDialog.setMessage(customErrorMessage);
    // The dialog is informational, so only the confirming button is shown.
    errorDialog.setCancelButtonVisible(false);
    
    errorDialog.buildAndShow();
  }

}
