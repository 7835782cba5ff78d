/*
 * Builds the AI Assistant menu and keeps the workspace actions registry in step with it.
 * populateAiMenu first clears the menu, unregistering every Positron action it finds there,
 * including those in submenus. It then registers each action of the category map under its id and
 * adds one submenu per category. Outside a menu bar, and when the current editor's file is on a
 * local drive, it adds an entry that excludes that file from AI. Both populate methods end with
 * the shared, lazily created show-view action and a new preferences action; when Positron is
 * disabled, only those two entries are added.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.preferences.OpenPreferencesPageAction;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

public class MenusActionsManager {
	/**
	 * Logging facility.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MenusActionsManager.class.getName());
	
	/**
	 * Action to show dockable frame
	 */
	private static ShowViewAction showAssistantAction;

	/**
	 * Translator
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * Detect intentions action id.
	 */
	private static final String detectIntentionsActionID = TRANSLATOR.getTranslation("Detect Intentions");
	
	/**
	 * Registers the actions of all categories in the actions provider.
	 */
	private static void registerShortcuts(final StandalonePluginWorkspace pluginWorkspaceAccess, 
	    final Map<String, List<PositronAIActionBase>> categActions,
	    final AICompletionProvidersManager aiCompletionProviderManager,
	    final CompletionActionsManager completionActionsManager,
	    final ChatUserInputInteractor userInteractor) {
		// Each action is registered under the id from its details, which is the same id
		// unregisterActions later reads back from the menu item, so registration and removal stay
		// paired.
		for (Iterator<String> iterator = categActions.keySet().iterator(); iterator.hasNext();) {
			String category = iterator.next();
			List<PositronAIActionBase> actions = categActions.get(category);
			for (PositronAIActionBase openAICompletionAction : actions) {
				pluginWorkspaceAccess.getActionsProvider().registerAction(
						openAICompletionAction.getActionDetails().getId(), 
						openAICompletionAction, 
						null);
			}
		}
	}
		
	/**
	 * Populates the AI Assistant menu.
	 * 
	 * @param aiMenu The menu to populate.
	 * @param categActions The actions, grouped by category.
	 * @param aiCompletionProvidersManager The AI completion providers manager.
	 * @param completionActionsManager The completion actions manager.
	 * @param userInteractor The chat user input interactor.
	 */
	public static void populateAiMenu(final Menu aiMenu,
	    final Map<String, List<PositronAIActionBase>> categActions,
	    final AICompletionProvidersManager aiCompletionProvidersManager,
	    final CompletionActionsManager completionActionsManager,
	    final ChatUserInputInteractor userInteractor) {
	  if (aiMenu != null) {
      // When Positron is disabled, the menu gets only the show-view and preferences entries.
      if (PositronOptionsUtil.isPositronEnabled()) {
        // Clearing comes first so that the ids of the previously shown actions are released before
        // the new set is registered, and the menu is rebuilt from empty on every call.
        clearAiMenu(aiMenu);

        final StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider
            .getPluginWorkspace();
                
        
        // Actions are registered before they are added as menu items; the three manager and
        // interactor arguments are passed along unchanged.
        registerShortcuts(pluginWorkspace, categActions, aiCompletionProvidersManager, completionActionsManager, userInteractor);
        
        // Submenus appear in the iteration order of the map's key set, so the caller's map type
        // decides the category order.
        for (Iterator<String> iterator = categActions.keySet().iterator(); iterator.hasNext();) {
          String category = iterator.next();
          // Create a category menu
          Menu categoryMenu = OxygenUIComponentsFactory.createMenu(category);
          aiMenu.add(categoryMenu);
          
          // Add without hierarchy.
          List<PositronAIActionBase> actions = categActions.get(category);
          // Actions go directly into their category submenu in list order, with no further
          // nesting.
          for (PositronAIActionBase openAICompletionAction : actions) {
              categoryMenu.add(openAICompletionAction);
          }
          
          
        }
        
        // A JMenuBar parent marks this as the main menu, and the exclude entry is offered only in
        // the other case.
        boolean isAIMainMenu = aiMenu.getParent() instanceof JMenuBar;
        if (!isAIMainMenu) {
          final WSEditor currentEditorAccess = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
          if (currentEditorAccess != null) {
            /* Exclude actions for AIIgnore */
            URL editorLocation = currentEditorAccess.getEditorLocation();
            // The exclude entry is added only for editors whose location is on a local drive; for
            // other locations the menu has no exclude section.
            if (URLUtil.isFromLocalDrive(editorLocation)) {
              aiMenu.addSeparator();
              // The supplier returns a one-element list holding the editor location captured when
              // the menu was built, and no follow-up runnable is passed.
              aiMenu.add(createAiIgnoreAction(()-> Arrays.asList(editorLocation), null));
            }
          }
        }
        
        aiMenu.addSeparator();
        
        // The show-view action is created once and reused by every later call of either populate
        // method, so its view id and title are read only on first creation.
        if (showAssistantAction == null) {
          showAssistantAction = new ShowViewAction(pluginWorkspace, 
              AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), 
              MessageFormat.format(TRANSLATOR.getTranslation("Show_view"), AIPositronInfoProvider.getInstance().getInfo().getProductName()),
              "/images/DockableFramePositron16.png");
        }
        aiMenu.add(showAssistantAction);
        
        aiMenu.addSeparator();
        
        // A new preferences action is created on every population, unlike the cached show-view
        // action.
        aiMenu.add(new OpenPreferencesPageAction());
      } else {
        // Reached for any non-null menu when Positron is disabled; a null menu is ignored in both
        // branches.
        populateDisabledPositronMenu(aiMenu);
      }
    }
	}

  /**
   * Populates the AI Assistant menu in case Positron is disabled.
   * 
   * @param aiMenu The menu to populate
   */
  public static void populateDisabledPositronMenu(final Menu aiMenu) {
    // A null menu makes this a no-op.
    if (aiMenu != null) {
      clearAiMenu(aiMenu);
      
      // It shares the same lazy cache as populateAiMenu, whichever of the two runs first creates
      // the action.
      if (showAssistantAction == null) {
        showAssistantAction = new ShowViewAction((StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace(), 
            AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), 
            MessageFormat.format(TRANSLATOR.getTranslation("Show_view"), AIPositronInfoProvider.getInstance().getInfo().getProductName()),
            "/images/DockableFramePositron16.png");
      }
      aiMenu.add(showAssistantAction);
      
      aiMenu.addSeparator();
      
      aiMenu.add(new OpenPreferencesPageAction());
    }
  }

  /**
   * Unregisters every Positron action reachable in the menu tree, also unregisters the
   * detect-intentions id separately, and only then removes the components, because after removeAll
   * the actions could no longer be found.
   */
  private static void clearAiMenu(final Menu aiMenu) {
    Component[] menuComponents = aiMenu.getMenuComponents();
    unregisterActions(menuComponents, (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace());

    ((StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace()).getActionsProvider().unregisterAction(detectIntentionsActionID);
    
    aiMenu.removeAll();
  }

	  
	  /**
	   * Walks the component tree depth-first; a component that passes both checks has its own
	   * action handled and then its children visited.
	   */
	  private static void unregisterActions(final Component[] components, final StandalonePluginWorkspace pluginWorkspace) {
		  for (Component comp : components) {
			if (comp instanceof JMenuItem) {
				JMenuItem jMenuItem = (JMenuItem)comp;
				Action action = jMenuItem.getAction();
				// Only PositronAIActionBase actions have registry ids here, so the show-view,
				// preferences and exclude entries and separators are skipped.
				if (action instanceof PositronAIActionBase) {
					PositronAIActionBase openAIActionBase = (PositronAIActionBase)action;
					pluginWorkspace.getActionsProvider().unregisterAction(openAIActionBase.getActionDetails().getId());
				}
			}
			//Recurse
			if (comp instanceof Menu) {
				Menu menu = (Menu)comp;
				unregisterActions(menu.getMenuComponents(), pluginWorkspace);
			}
		}
	}
	  
	  /**
	   * Creates the action for AIIgnore.
	   * 
	   * @param resourcesToAddSupplier Supplies the resources to add to AIIgnore.
	   * @param additionalActionTOPerformedAfterAiIgnoreFinishes Runs after the resources are added, may be <code>null</code>.
	   * @return The action.
	   */
	  public static AbstractAction createAiIgnoreAction(
	      Supplier<List<URL>> resourcesToAddSupplier, 
	      Runnable additionalActionTOPerformedAfterAiIgnoreFinishes) {
      
	    // The label and icon are resolved once, when the action is created.
	    AbstractAction addToAiIgnore = new AbstractAction(Translator.getInstance().getTranslation("Exclude_from_AI"),
          IconsLoader.loadIcon("/images/AddToAiIgnore16.png")) {
        public void actionPerformed(ActionEvent e) {
          AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
          // With no AI ignore manager available, a click does nothing and the follow-up runnable
          // is not run either.
          if (aiIgnoreChecker != null) {
            // The supplier is called at click time, not when the action is created.
            aiIgnoreChecker.addToAiIgnore(resourcesToAddSupplier.get());
            if (additionalActionTOPerformedAfterAiIgnoreFinishes != null) {
              additionalActionTOPerformedAfterAiIgnoreFinishes.run();
            }
          }
        }
      };
      
      // The tooltip text is the translated description of the exclude action.
      addToAiIgnore.putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Exclude_from_AI_description"));
      return addToAiIgnore;
	  }
}
