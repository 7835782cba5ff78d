package com.valtevik.positron.eclipse.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.actions.AIActionsUtil;
import com.valtevik.positron.actions.RecentlyUsedActionsOptionsStorageUtil;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.recordexamples.InstructionsSaver;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.plugin.chat.ChatImporterExporter;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.actions.importexport.ImportExportChatUtil;
import com.valtevik.positron.plugin.chat.history.UnknownActionToImportException;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.plugin.recordexamples.InstructionsWithExamples;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;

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

import lombok.Generated;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.ecss.extensions.api.CancelledByUserException;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.xml.encoding.EncodingDetector;

public class AIActionsPopup extends PopupMenuAction implements ReloadActionsListener{
  /**
   * Logger for logging.
   */
  @Generated
  private static final Logger log = LoggerFactory.getLogger(AIActionsPopup.class);

  private static final Translator TRANSLATOR = Translator.getInstance();
  
  private CompletionActionsManager completionActionsManager;
  
  private Action recordChangesAction;
  private Action exportChatAction;
  private Action importChatAction;
  
  private ChatImporterExporter chatImportExportHelper;
  
  public AIActionsPopup() {
    super(TRANSLATOR.getTranslation("Actions"), null);
  }
  
  public void initPopup(CompletionActionsManager completionActionsManager,
      PluginWorkspace pluginWS, InstructionsSaver instructionsSaver,
      ChatImporterExporter chatImportExportHelper) {
    this.completionActionsManager = completionActionsManager;
    this.completionActionsManager.addReloadActionListener(this);
    
    this.chatImportExportHelper = chatImportExportHelper;
    
    this.recordChangesAction = createRecordChangesAction(pluginWS, instructionsSaver);
    
    this.exportChatAction = createExportConversationAction();
    exportChatAction.setEnabled(false);
    if (chatImportExportHelper != null) {
      chatImportExportHelper.setChatPanelMessagesVisibilityListener(areMesagesShown -> {
        this.exportChatAction.setEnabled(areMesagesShown);
      });
    }
    
    this.importChatAction = createImportConversationAction();
  }
  
  @Override
  public List<Object> repopulateActionsList(List<Object> existingActions) {
    existingActions.clear();
    if(completionActionsManager != null) {
      List<PositronAIActionBase> completionActions = completionActionsManager.getCompletionActions();
      Map<String, List<PositronAIActionBase>> groupedActions = AIActionsUtil.groupActionByCategory(completionActions);
      if(!groupedActions.isEmpty()) {
        Iterator<String> categoryIterator = groupedActions.keySet().iterator();
        while (categoryIterator.hasNext()) {
          String category = categoryIterator.next();
          MenuManager categoryMenu = new MenuManager(category);
          existingActions.add(categoryMenu);
          List<PositronAIActionBase> actionsList = groupedActions.get(category);
          for (PositronAIActionBase action : actionsList) {
            Action actionItem = createActionMenuItem(action);
            categoryMenu.add(actionItem);
          }
        }
        existingActions.add(null);
      }
      existingActions.add(recordChangesAction);
      addRecentUsedActions(existingActions, completionActions);
    }
    existingActions.add(null);
    existingActions.add(exportChatAction);
    existingActions.add(importChatAction);
    
    return existingActions;
  }
  
  private Action createImportConversationAction() {
    return new Action(TRANSLATOR.getTranslation("Import_Conversation") + "...") {
      @Override
      public void run() {
        String[] extensions = { "json" };
        PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
        
        File chooseFile = pluginWorkspace.chooseFile(
            TRANSLATOR.getTranslation("Import_Conversation"),
            extensions,
            TRANSLATOR.getTranslation("Import_Conversation_Filter_Description"));
        
        if (chooseFile == null) {
          // The user canceled the file choose.
          return;
        }
        
        // Try to get the encoding based on the content type.
        try {
          EncodingDetectorInterface ed = EncodingDetector.getInstance();
          String contentType = PluginWorkspaceProvider.getPluginWorkspace()
              .getUtilAccess()
              .getContentType(URLUtil.correct(chooseFile).toString());
          String javaEncoding = ed.getJavaEncodingFromContentType(contentType);
          Charset charset = Charset.forName(javaEncoding);
          
          // open the chosen file
          if ("json".equals(FileSystemUtil.getExtension(chooseFile.getName()))) {
            String importConversationFileContent = Files.readString(Paths.get(chooseFile.toURI()), charset);
            ChatModel newChatModelFromJSON = ImportExportChatUtil.newChatModelFromJSON(
                importConversationFileContent,
                completionActionsManager);
            chatImportExportHelper.importChat(newChatModelFromJSON);
          }
        } catch (JsonProcessingException e) {
          showErrorDialogToUser(e,
              TRANSLATOR.getTranslation("Import_Conversation"),
              TRANSLATOR.getTranslation("Import_Conversation_JSON_Error"));
        } catch (UnknownActionToImportException e) {
          String formattedMessage = MessageFormat.format(TRANSLATOR.getTranslation("Import_Conversation_Action_Not_Found_Error"), e.getInvalidActionID());
          showErrorDialogToUser(e,
              TRANSLATOR.getTranslation("Import_Conversation"),
              formattedMessage);
        } catch (IOException e) {
          showErrorDialogToUser(e,
              TRANSLATOR.getTranslation("Import_Conversation"),
              TRANSLATOR.getTranslation("Import_Conversation_Error"));
        }
      }
    };
  }
  
  private Action createExportConversationAction() {
    return new Action(TRANSLATOR.getTranslation("Export_Conversation") + "...") {
      @Override
      public void run() {
        String[] extensions = { "json" };
        
        PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
        
        try {
          File exportFile = pluginWorkspace.chooseFile(
              TRANSLATOR.getTranslation("Export_Conversation"),
              extensions,
              TRANSLATOR.getTranslation("Export_Conversation_Filter_Description"),
              true);
          
          if (exportFile == null) {
            // The user canceled the file choose.
            return;
          }
          
          String exportedChatModel = ImportExportChatUtil.serializeChatModelAsJSON(chatImportExportHelper.getChatModel());
          
          // Save the file
          IOUtil.saveInURLWithUTF8(exportFile.toURI().toURL(),
              exportedChatModel);
          
          // Open the exported file.
          PluginWorkspaceProvider.getPluginWorkspace()
            .open(exportFile.toURI().toURL(), "Text");
          
        } catch (IOException e) {
          showErrorDialogToUser(e,
              TRANSLATOR.getTranslation("Export_Conversation"),
              TRANSLATOR.getTranslation("Export_Conversation_Error"));
        }
      }
    };
  }
  private Action createActionMenuItem(PositronAIActionBase action) {
    AIActionDetails actionDetails = action.getActionDetails();
    Action actionItem = new Action(actionDetails.getTitle()) {
      @Override
      public void run() {
        try {
          action.actionPerformed(false);
        } catch (Throwable t) {
          log.error(t.getMessage(), t);
        }
      }
    };
    actionItem.setToolTipText(actionDetails.getDescription());
    return actionItem;
  }
  
  private void addRecentUsedActions(List<Object> existingActions, List<PositronAIActionBase> completionActions) {
    String[] recentlyUsedIDs = RecentlyUsedActionsOptionsStorageUtil.getRecentlyUsedActionsData();
    if (completionActions != null && recentlyUsedIDs != null && recentlyUsedIDs.length > 0) {
      List<Action> recentlyUsedActions = createRecentlyUsedMenuItems(completionActions, recentlyUsedIDs);
      if (!recentlyUsedActions.isEmpty()) {
        existingActions.add(null);
        
        MenuManager categoryMenu = new MenuManager(TRANSLATOR.getTranslation("Recently_used"));
        // Add the title of the Recently used sub-menu
        existingActions.add(categoryMenu);
        for (Action action : recentlyUsedActions) {
          categoryMenu.add(action);
        }
        Action clearHistoryItem = new Action(
            TRANSLATOR.getTranslation("Clear_history") + "...",
            IconsLoader.loadIcon("/images/RemoveAll16.png")) {
          @Override
          public void run() {
            RecentlyUsedActionsOptionsStorageUtil.clearRecentlyUsedActionsData();
          }
        };
        existingActions.add(clearHistoryItem);
      }
    }
  }
  

  /**
   * Create the menu item for the actions that were recently used.
   * 
   * @param completionActions The list with available actions.
   * @param recentlyUsedInfo The info saved in the options about the recently used actions.
   * @return List with actions for recently used.
   */
   List<Action> createRecentlyUsedMenuItems(List<PositronAIActionBase> completionActions, String[] recentlyUsedInfo) {
    List<Action> actions = new ArrayList<>();
    
    // Now fill the menu items.
    for (int i = 0; i < recentlyUsedInfo.length; i++) {

      if (recentlyUsedInfo[i].contains("%#%#%")) {
        // The recently used action has a param saved as part of the actionID
        String[] split = recentlyUsedInfo[i].split("%#%#%");
        String actionId = split[0];
        String actionParams = split[1];
        
        if ("action.translate.to.lang".equals(actionId)) {
          // Good old translate to special treatment to show the language in the menu.
          createRecentlyUsedMenuItemForTranslationToSelectedLang(completionActions, actions, actionId, actionParams);
        } 
        
      } else {
        // This is a non-parametrized action.
        String recentlyUsedActionID = recentlyUsedInfo[i];
        if (recentlyUsedActionID != null) {
          for (PositronAIActionBase action : completionActions) {
            boolean foundActionCorrespondingToRecentlyUsedID = action.getActionDetails() != null && recentlyUsedActionID.equals(action.getActionDetails().getId());
            if (foundActionCorrespondingToRecentlyUsedID) {
              Action menuItem = createActionMenuItem(action);
              actions.add(menuItem);
              break;
            }
          }
        }
      }
    }
    
    return actions;
  }
  
  /**
   * This action is parametrized with the action that was recently used. IF is translate to, the item description 
   * includes that language that was used.
   * 
   * @param completionActions the list with available actions
   * @param actionMenuItems Where the added menu item is to be included.
   * @param actionId The ID of the used action.
   * @param actionParams The detais about parameters that were used.
   */
  private void createRecentlyUsedMenuItemForTranslationToSelectedLang(List<PositronAIActionBase> completionActions, List<Action> actionMenuItems, String actionId, String actionParams) {
    String[] paranNameAndLang = actionParams.split("=");
    if(paranNameAndLang.length < 2) {
      return;
    }
    String langParamValue = paranNameAndLang[1];
    
    for (PositronAIActionBase action : completionActions) {
      // Handle the case when we found an action corresponding to this saved parametrized action.
      // TODO - the detection is not the best and can be improved, maybe we should use some action ID generator
      AIActionDetails actionDetails = action.getActionDetails();
      if (actionDetails != null && actionId.equals(actionDetails.getId())) {
        try {
          PositronAIActionBase clone = action.clone();
          clone.setActionCustomizer(null);
          AIActionDetails cloneActionDetails = clone.getActionDetails();
          List<ActionParam> expandParams = cloneActionDetails.getExpandParams();
          expandParams.forEach(p -> {
            if ("translationLanguage".equals(p.getName()))
              p.setValue(langParamValue);
          });
          
          // We need to make sure that the translation details are changed. Refactoring can remove this coupling.
          clone.reconfigureTooltip();
          
          Action menuItem = createActionMenuItem(clone);
          menuItem.setText(langParamValue);
          actionMenuItems.add(menuItem);
          
        } catch (CloneNotSupportedException e) {
          log.warn("Could not clone action: " + actionDetails.getId() + " " + actionDetails.getExpandParams(), e);
        }
        break;
      }
    }
  }

  public void setCompletionImplementation(ContentInserter completionInserter, DocumentContentInteractor prefixExtractor) {
    completionActionsManager.setCompletionImplementation(completionInserter, prefixExtractor);
  }
  
  public Map<String, List<PositronAIActionBase>> getCompletionActions() {
    return AIActionsUtil.groupActionByCategory(completionActionsManager.getCompletionActions());
  }
  
  private Action createRecordChangesAction(PluginWorkspace pluginWorkspaceAccess, InstructionsSaver instructionsSaver) {
    Action action = new Action(
        TRANSLATOR.getTranslation("Record_changes_action_name"),
        IconsLoader.loadIcon("/images/StartRecording16.png")) {
      @Override
      public void run() {
        EditorRecorder editorRecorder = EditorRecorder.getInstance();
        if (editorRecorder.isRunning()) {
           InstructionsWithExamples prompt = editorRecorder.stopRecording();
           try {
             instructionsSaver.saveAsChosenByUser(prompt);
           } catch (CancelledByUserException e) {
             // The user decided not to save the prompt immediately after the recording has been stopped.
             log.debug("The user decided not to save the prompt.");
           } catch (IOException e) {
             pluginWorkspaceAccess.showErrorMessage(
                 "An error has occured when trying to save the prompt: " + e.getMessage(), e);
           }
        } else {
          editorRecorder.startRecording();
        }
        
        // Update some aspects in the recording action.
        setText(getPromptBuilderActionName());
        setToolTipText(getPromptBuilderActionTooltipText());
        setImageDescriptor(getPromptBuilderActionIcon());
        
      }
    };
    action.setToolTipText(getPromptBuilderActionTooltipText());
    
    return action;
  }
  
  private String getPromptBuilderActionName() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() ? "Stop_recording_action_name" : "Record_changes_action_name");
  }
  
  private String getPromptBuilderActionTooltipText() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() ? "Stop_recording_tooltip_message" : "Record_changes_tooltip_message");
  }
  
  private ImageDescriptor getPromptBuilderActionIcon() {
    return IconsLoader.loadIcon(
        EditorRecorder.getInstance().isRunning() ? "/images/StopRecording16.png" : "/images/StartRecording16.png");
  }
  
  protected void showErrorDialogToUser(IOException originalException, String dialogTitle, String customErrorMessage) {
    if (log.isDebugEnabled()) {
      log.debug(originalException.getMessage(), originalException);
    }
    MessageDialog.openError(Display.getDefault().getActiveShell(), dialogTitle, customErrorMessage);
  }

  public void actionsReloaded() {
    // Nothing to do for now.
  }
}
