package com.valtevik.positron.plugin;

import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Manager for the menus and actions in the plugin.
 */
public class MenusActionsManager {

  /**
   * Action that opens the AI Chat.
   */
  private static ShowViewAction showChatAction;

  /**
   * Action that opens the AI Activity.
   */
  private static ShowViewAction showActivityAction;
  /**
   * Action that opens the AI Assistant
   */
  private static ShowViewAction showAssitentAction;

  /**
   * Add actions to various menus.
   * 
   * @param pluginWorkspaceAccess Plugin workspace access.
   * @param positronAssistantPanel The panel that provides the completion actions.
   */
  public static void addAIActionsToMenus(StandalonePluginWorkspace pluginWorkspaceAccess,
      PositronAssistantPanel positronAssistantPanel) {
    // Resolved once and captured by the customizer below, so every popup reuses this label rather
    // than reading the bundle again.
    String aiAssistantMenuName = pluginWorkspaceAccess.getResourceBundle().getMessage("AI_Assistant");

    pluginWorkspaceAccess
        .addMenusAndToolbarsContributorCustomizer(new MenusAndToolbarsContributorCustomizer() {

          @Override
          public void customizeAuthorPopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess) {
            addAiAssistantMenu(positronAssistantPanel, aiAssistantMenuName, popUp);
          }

          @Override
          public void customizeTextPopUpMenu(JPopupMenu popUp, WSTextEditorPage textPage) {
            addAiAssistantMenu(positronAssistantPanel, aiAssistantMenuName, popUp);
          }

          // Builds a new menu each time a popup is customized, from the completion actions the
          // panel returns at that moment, so the popup reflects the current actions.
          private void addAiAssistantMenu(PositronAssistantPanel positronAssistantPanel, String aiAssistantMenuName, JPopupMenu popUp) {
            Map<String, List<OpenAIActionBase>> categActions = positronAssistantPanel.getCompletionActions();
            popUp.addSeparator();
            JMenuItem menuItem = popUp.add(createAIAssistMenu(categActions, aiAssistantMenuName));
            menuItem.setIcon(Icons.loadIcon("/images/DockableFramePositron16.png"));
          }
        });
  }
  /**
   * Registers each action with the workspace actions provider under the id from its action
   * details. The same id is registered again whenever a menu is repopulated.
   */
  private static void registerShortcuts(StandalonePluginWorkspace pluginWorkspaceAccess,
      Map<String, List<OpenAIActionBase>> categActions) {
    Iterator<String> iterator = categActions.keySet().iterator();
    while (iterator.hasNext()) {
      String category = iterator.next();
      List<OpenAIActionBase> actions = categActions.get(category);
      
      for (OpenAIActionBase openAICompletionAction : actions) {
        pluginWorkspaceAccess.getActionsProvider().registerAction(
            openAICompletionAction.getActionDetails().getId(), 
            openAICompletionAction, 
            null);
      }
    }
  }
  private static Menu createAIAssistMenu(Map<String, List<OpenAIActionBase>> categActions, String menuName) {
    
    Menu aiMenu = OxygenUIComponentsFactory.createMenu(menuName);
    
    populateAiMenu(aiMenu, categActions);
    return aiMenu;
  }
  /**
   * Populates the AI menu with all actions based on the provided completions actions.
   * 
   * @param aiMenu -  The menu to create
   * @param categActions - The completions actions to put in the menu
   */
  public static void populateAiMenu( Menu aiMenu, Map<String, List<OpenAIActionBase>> categActions) {
    // Must run before registerShortcuts. Unregistering after registering would remove ids that the
    // old and new action sets share.
    clearAiMenu(aiMenu);
    
    // Assumes the standalone workspace; any other workspace type fails this cast with a
    // ClassCastException.
    StandalonePluginWorkspace pluginWorkspace = ((StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace());
    registerShortcuts(pluginWorkspace, categActions);
    
    // One submenu per category, in the map's iteration order. A category with an empty list still
    // gets an empty submenu.
    Iterator<String> iterator = categActions.keySet().iterator();
    while (iterator.hasNext()) {
      String category = iterator.next();
      Menu categoryMenu = OxygenUIComponentsFactory.createMenu(category);
      aiMenu.add(categoryMenu);
      List<OpenAIActionBase> actions = categActions.get(category);
      
      for (OpenAIActionBase openAICompletionAction : actions) {
        categoryMenu.add(openAICompletionAction);
      }
    }
    
    // Create the show view actions once
    if (showAssitentAction == null) {
      // The three actions are static and are always created together, so checking only
      // showAssitentAction is enough. Every later menu reuses them, with labels taken from the
      // bundle at the first call.
      PluginResourceBundle resourceBundle = pluginWorkspace.getResourceBundle();
      String showViewMsgPattern = resourceBundle.getMessage("Show_view");
      showAssitentAction = new ShowViewAction(
          pluginWorkspace, 
          "PositronPluginViewID",
          MessageFormat.format(showViewMsgPattern, resourceBundle.getMessage("AI_Assistant")), 
          "/images/DockableFramePositron16.png");
      
      showChatAction = new ShowViewAction(
          pluginWorkspace, 
          "PositronPluginChatViewID",
          MessageFormat.format(showViewMsgPattern, resourceBundle.getMessage("AI_Chat")), 
          "/images/DockableFrameAIChat16.png");
      
      showActivityAction = new ShowViewAction(
          pluginWorkspace, 
          "PositronReportsPluginViewID",
          MessageFormat.format(showViewMsgPattern, resourceBundle.getMessage("AI_Activity")), 
          "/images/DockableFrameAIActivity16.png");
    }
    // The show-view items always come last, after a separator, following all category submenus.
    aiMenu.addSeparator();
    aiMenu.add(showAssitentAction);
    aiMenu.add(showChatAction);
    aiMenu.add(showActivityAction);
  }
  /**
   * Add the 'AI Assistant' menu to the application menu.
   * 
   * @param aiAssistMenu The 'AI Assistant' menu to add
   * @param mainMenu  The application menu to fill in
   * @param resourceBundle Localization
   */
  public static void addAiAssistMenuToApplicationMenu(Menu aiAssistMenu, JMenuBar mainMenu, 
      PluginResourceBundle resourceBundle) {
    // Matching is on the localized "Tools" text. If no menu matches, the AI menu is not added. The
    // count is read before any insertion, so the loop covers only the original positions.
    int noOfMenuItems = mainMenu.getMenuCount();
    for (int i = 0; i < noOfMenuItems; i ++) {
      if (resourceBundle.getMessage("Tools").equals(mainMenu.getMenu(i).getText())) {
        mainMenu.add(aiAssistMenu, i + 1);
      }
    }
  }
  
  /**
   * Clear the AI menu from old actions items
   * 
   * @param aiMenu The AI menu to clear
   */
  private static void clearAiMenu(Menu aiMenu) {
    Component[] menuComponents = aiMenu.getMenuComponents();
    unregisterActions(menuComponents, (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace());
    aiMenu.removeAll();
  }
  
  /**
   * Unregister all actions from the given components
   * 
   * @param components  The UI components to remove actions
   * @param pluginWorkspace The plugin workspace
   */
  private static void unregisterActions(Component[] components, StandalonePluginWorkspace pluginWorkspace) {
    // Walks submenus recursively, so actions inside category menus are unregistered too. Items
    // whose action is not an OpenAIActionBase, such as the show-view actions, are left registered.
    for(Component comp : components) {
      if(comp instanceof JMenuItem) {
        JMenuItem jMenuItem = (JMenuItem) comp;
        Action action = jMenuItem.getAction();
        if(action instanceof OpenAIActionBase) {
          OpenAIActionBase openAIActionBase = (OpenAIActionBase) action;
          pluginWorkspace.getActionsProvider().unregisterAction(openAIActionBase.getActionDetails().getId());
        }
      }
      if(comp instanceof Menu) {
        Menu menu = (Menu) comp;
        unregisterActions(menu.getMenuComponents(), pluginWorkspace);
      }
    }
  }
}
