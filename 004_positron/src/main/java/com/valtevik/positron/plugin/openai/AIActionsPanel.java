package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.loader.CompletionActionsManager;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentExtractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.MenusActionsManager;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.plugin.recordexamples.InstructionsSaver;
import com.valtevik.positron.plugin.recordexamples.InstructionsWithExamples;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.CancelledByUserException;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;

/**
 * Panel containing a single toolbar for AI actions and other buttons.
 * 
 *
 */
public class AIActionsPanel extends JPanel implements ReloadActionsListener {
  
  /**
   * Logs failures while building the toolbar on the event dispatch thread.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AIActionsPanel.class.getName());
  
  /**
   * Number maximum of recently used actions
   */
  private static final int MAX_RECENTLY_USED_ACTIONS = 5;

  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * The actions manager.
   */
  private CompletionActionsManager completionActionsManager;

  /**
   * Holds the recently used action IDs under one option key, most recent first.
   */
  private WSOptionsStorage optionsStorage;

  /**
   * Instructions saver.
   */
  private InstructionsSaver instructionsSaver;

  /**
   * Record changes action
   */
  private AbstractAction recordChangesAction;
  
  /**
   * Category used for actions whose category ID is null; grouping always puts it last.
   */
  private static final String OTHER_CATEGORY = "Other";

  /**
   * Refilled on every reload of the actions; set through setAiActionsMenuBar.
   */
  private Menu aiActionsMenu;
  
  /**
   * Constructor.
   * 
   * @param completionActionsManager The actions manager.
   * @param pluginWS The plugin workspace.
   * @param instructionsSaver Instructions saver.
   */
  public AIActionsPanel(CompletionActionsManager completionActionsManager, StandalonePluginWorkspace pluginWS,
      InstructionsSaver instructionsSaver) {
    this.instructionsSaver = instructionsSaver;

    // Left aligned with no gaps, so the single actions button sits flush against the panel edge.
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.optionsStorage = pluginWS.getOptionsStorage();
    // Store the actions manager where we can reach them later.
    this.completionActionsManager = completionActionsManager;
    // Create the global actions at first.
    this.recordChangesAction = createRecordChangesAction(pluginWS);

    // When the actions are reloaded we must refresh our buttons.
    completionActionsManager.setReloadActionListener(this);
    // The constructor may run off the event dispatch thread, so the button is built through the
    // EDT helper.
    initializeActionsButtonsOnAWT();
  }

  /**
   * Initialize the actions buttons panel. <br>
   */
  private void initializeActionsButtonsOnAWT() {
    // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread, so
    // that case runs directly.
    if (SwingUtilities.isEventDispatchThread()) {
      initializeActionsButtonsInternal();
    } else {
      try {
        SwingUtilities.invokeAndWait(this::initializeActionsButtonsInternal);
      } catch (InterruptedException e1) {
        // Restores the interrupt flag so the caller can still see it; the button may not have been
        // built.
        Thread.currentThread().interrupt();
        LOGGER.error(e1.getMessage(), e1);
      } catch (InvocationTargetException e1) {
        LOGGER.error(e1.getMessage(), e1);
      }
    }
  }
  
  /**
   * Initialize the actions buttons panel. <br>
   * Should be called on EDT.
   */
  private void initializeActionsButtonsInternal() {
    // Clears the previous button so a reload replaces it instead of adding a second one.
    removeAll();

    final JButton actionsButton = OxygenUIComponentsFactory.createToolbarButton(null, true);
    actionsButton.setAction(new AbstractAction(Translator.getInstance().getTranslation("Actions"),
        Icons.loadIcon("/images/ActionsOpen10.png")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        Rectangle bounds = actionsButton.getBounds();

        // The popup is rebuilt on each click, so it reflects the current actions and the stored
        // recent list.
        PopupMenu actionsPopup = OxygenUIComponentsFactory.createPopupMenu();
        populateActionsPopup(actionsPopup);
        if (actionsPopup.getComponentCount() > 0) {
          actionsPopup.show(actionsButton, bounds.x, bounds.y + bounds.height);
        }
      }
    });
    actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionsButton.setVerticalTextPosition(SwingConstants.CENTER);

    add(actionsButton);
  }
  
  /**
   * Populate the actions popup menu with actions grouped by categories and global actions.
   * 
   * @param actionsPopup The actions popup menu to populate.
   */
  private void populateActionsPopup(final PopupMenu actionsPopup) {
    List<PositronAIActionBase> completionActions = this.completionActionsManager.getCompletionActions();
    Map<String, List<PositronAIActionBase>> groupedActions = groupActionByCategory(completionActions);

    // The separator is added only when at least one category exists.
    if (!groupedActions.isEmpty()) {
      Iterator<String> categoryIterator = groupedActions.keySet().iterator();
      while  (categoryIterator.hasNext()) {
        String currentCategory = categoryIterator.next();
        Menu actionsCatMenu = OxygenUIComponentsFactory.createMenu(currentCategory);
        actionsPopup.add(actionsCatMenu);
        // Create the action buttons.
        List<PositronAIActionBase> actionsList = groupedActions.get(currentCategory);
        for (final PositronAIActionBase action : actionsList) {
          // Create a button for the action.
          JMenuItem actionMenuItem = createActionMenuItem(action);
          
          actionsCatMenu.add(actionMenuItem);
        }
      }
      // Separate the action categories and the global actions.
      actionsPopup.addSeparator();
    }

    // Add global actions.
    actionsPopup.add(this.recordChangesAction);
    
    // The recently used section always comes after the global record action.
    addRecentUsedActions(actionsPopup, completionActions);
  }

  /**
   * Create an action menu item.
   * @param action the action to create the menu item for.
   * @return The menu item.
   */
  private JMenuItem createActionMenuItem(final PositronAIActionBase action) {
    JMenuItem actionMenuItem = OxygenUIComponentsFactory.createMenuItem(action);
    actionMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (action.getActionDetails() != null) {
          addToRecentlyUsed(action.getActionDetails().getId());
        }
      }
    });
    // Each menu item gets its own floating Customize button; this panel is used to find the root
    // pane.
    new ConfigDialogFloatingWindowUpdater(actionMenuItem, AIActionsPanel.this);
    return actionMenuItem;
  }
  
  /**
   * Add or update the ID of the last used action to Oxygen options,
   * limiting the history to {@value #MAX_RECENTLY_USED_ACTIONS} actions.
   * 
   * @param actionID ID of the last action that was executed
   */
  private void addToRecentlyUsed(String actionID) {
    // The new ID goes first, then the stored IDs in order, skipping duplicates, up to five. Stored
    // [a,b,c,d,e] and using c gives [c,a,b,d,e]; using f gives [f,a,b,c,d].
    List<String> actionIDs = new ArrayList<>();
    actionIDs.add(actionID);
    String[] recentlyUsedIDs = optionsStorage.getStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", new String[] {});
    // Add source action and then add the first actions until the {@value #MAX_RECENTLY_USED_ACTIONS} actions limit is reached,
    // avoiding duplicates.
    if (recentlyUsedIDs != null) {
      for (int i = 0; i < recentlyUsedIDs.length && actionIDs.size() < MAX_RECENTLY_USED_ACTIONS; i++) {
        if (!actionIDs.contains(recentlyUsedIDs[i])) {
          actionIDs.add(recentlyUsedIDs[i]);
        }
      }
    }
    // Update the recently used actions ID in preferences.
    this.optionsStorage.setStringArrayOption("oxygen.positron.plugin.recently.used.action.ids", actionIDs.toArray(new String[] {}));
  }

  /**
   * Add the recently used actions to the popup.
   * 
   * @param actionsPopup The actions popup menu to populate.
   * @param completionActions The list of actions that can be added to the popup.
   */
  private void addRecentUsedActions(final PopupMenu actionsPopup, List<PositronAIActionBase> completionActions) {
    String[] recentlyUsedIDs = this.optionsStorage.getStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", new String[] {});
    if (completionActions != null && recentlyUsedIDs != null && recentlyUsedIDs.length > 0) {
      List<JMenuItem> actionMenuItems = new ArrayList<JMenuItem>();

      // Menu order follows the stored order. IDs that match no current action are skipped, so
      // fewer than five items may appear.
      for (int i = 0; i < recentlyUsedIDs.length; i++) {
        String actionID = recentlyUsedIDs[i];
        if (actionID == null) {
          continue;
        }
        // Add the first action with this ID.
        for (PositronAIActionBase action : completionActions) {
          if (action.getActionDetails() != null && actionID.equals(action.getActionDetails().getId())) {
            // These items also record usage, so picking a recent action moves it to the front.
            actionMenuItems.add(createActionMenuItem(action));
            break;
          }
        }
      }
      
      // The header and Clear history appear only when at least one stored ID matched an action.
      if (!actionMenuItems.isEmpty()) {
        actionsPopup.addSeparator();
        JMenuItem recentlyUsed = new JMenuItem(Translator.getInstance().getTranslation("Recently_used"));
        // A disabled item serves as the section label.
        recentlyUsed.setEnabled(false);
        actionsPopup.add(recentlyUsed);
        
        for (JMenuItem actionMI : actionMenuItems) {
          actionsPopup.add(actionMI);
        }
        actionsPopup.add(new AbstractAction(Translator.getInstance().getTranslation("Clear_history") + "...",
            Icons.loadIcon("/images/RemoveAll16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            clearRecentlyUsedActionIDs();
          }
        });
  
      }
    }
  }

  /**
   * Clear the recently used actions.
   */
  private void clearRecentlyUsedActionIDs() {
    // The section disappears the next time the popup is built, because the popup is rebuilt on
    // each click.
    this.optionsStorage.setStringArrayOption("oxygen.positron.plugin.recently.used.action.ids", new String[0]);
  }

  /**
   * Group actions by category.
   * 
   * @param completionActions The list of completion actions to group.
   * 
   * @return A map containing the actions grouped by category.
   */
  private Map<String, List<PositronAIActionBase>> groupActionByCategory(List<PositronAIActionBase> completionActions) {
    Map<String, List<PositronAIActionBase>> actions = new LinkedHashMap<>();
    // Prepare a map containing the actions grouped by category.
    if (completionActions != null) {
      int nuOfActions = completionActions.size();
      for (int i = 0; i < nuOfActions; i++) {
        PositronAIActionBase action = completionActions.get(i);
        String categoryId = action.getActionDetails().getCategoryId();
        if (categoryId == null) {
          categoryId = OTHER_CATEGORY;
        }
        
        // LinkedHashMap keeps categories in the order they are first seen in the action list.
        actions.computeIfAbsent(categoryId, key -> new ArrayList<>()).add(action);
      }
    }
    
    // Move the "Other" category at the end if any
    if (actions.containsKey(OTHER_CATEGORY)) {
      // Removing and re-inserting moves the key to the end of insertion order. A plain put would
      // keep its old position.
      List<PositronAIActionBase> otherActions = actions.get(OTHER_CATEGORY);
      actions.remove(OTHER_CATEGORY);
      actions.put(OTHER_CATEGORY, otherActions);
    }
    
    return actions;
  }

  /**
   * Set the completion insertion and prefix extractor provider.
   * @param completionInserter Inserts completions.
   * @param prefixExtractor Extracts document prefix.
   */
  public void setCompletionImplementation(ContentInserter completionInserter, DocumentContentExtractor prefixExtractor) {
    this.completionActionsManager.setCompletionImplementation(completionInserter, prefixExtractor);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Must disable/enable all the components inside this panel.
    Component[] components = getComponents();
    for (Component component : components) {
      // Nested panels are handled one level deep; deeper descendants keep their state.
      if (component instanceof JPanel) {
        Component[] componentsOfChild = ((JPanel) component).getComponents();
        for (Component childComponent : componentsOfChild) {
          childComponent.setEnabled(enabled);
        }
      }
      component.setEnabled(enabled);
    }
  }

  /**
   * The actions are regrouped on every call from the manager's current list.
   */
  public Map<String, List<PositronAIActionBase>> getCompletionActions() {
    return groupActionByCategory(completionActionsManager.getCompletionActions());
  }

  @Override
  public Dimension getPreferredSize() {
    int height = super.getPreferredSize().height;
    // The width follows the parent, so the panel stretches across it. This is only valid once the
    // panel has a parent.
    int width = getParent().getSize().width;
    
    return new Dimension(width, height);
  }

  @Override
  public void actionsReloaded() {
    // Rebuilds the toolbar button first, then the AI menu, from the reloaded actions.
    initializeActionsButtonsOnAWT();
    // Reload the ai menu actions too.
    MenusActionsManager.populateAiMenu(aiActionsMenu, getCompletionActions());
  }
  
  /**
   * Set the AI actions menu bar.
   *
   * @param aiActionsMenu the AI actions menu bar.
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    this.aiActionsMenu = aiActionsMenu;
  }
  
  /**
   * Create the record changes action
   * 
   * @param pluginWorkspaceAccess the plugin workspace access
   * 
   * @return the record changes action
   */
  private AbstractAction createRecordChangesAction(StandalonePluginWorkspace pluginWorkspaceAccess) {
    AbstractAction recordChangesAction = new AbstractAction(TRANSLATOR.getTranslation("Record_changes_action_name"),
        Icons.loadIcon("/images/StartRecording16.png")) {
      
      @Override
      public void actionPerformed(ActionEvent actionevent) {
        EditorRecorder editorRecorder = EditorRecorder.getInstance();
        
        // Toggles recording: a stop saves the captured prompt, and a start begins a new capture.
        if (editorRecorder.isRunning()) {
          InstructionsWithExamples prompt = editorRecorder.stopRecording();

          try {
            instructionsSaver.saveAsChosenByUser(prompt);
          } catch (CancelledByUserException exc) {
            // Cancelling the save dialog is not an error; the recording is already stopped and is
            // dropped.
            LOGGER.debug("The user decided not to save the prompt.");
          } catch (IOException e) {
            pluginWorkspaceAccess.showErrorMessage("An error has occured when trying to save the prompt: " + e.getMessage(), e);
          }
          
        } else {
          editorRecorder.startRecording();
        }
        
        // and update the button
        putValue(NAME, getPromptBuilderActionName());
        // The name, tooltip and icon are recomputed from the recorder state after the toggle, so
        // every menu sharing this action shows the next step.
        putValue(SHORT_DESCRIPTION, getPromptBuilderActionTooltipText());
        putValue(SMALL_ICON, getPromptBuilderActionIcon());
      }
    };
    // Add a nice tooltip
    recordChangesAction.putValue(AbstractAction.SHORT_DESCRIPTION, getPromptBuilderActionTooltipText());
    return recordChangesAction;
  }

  /**
   * @return The name of the record changes action button.
   */
  private String getPromptBuilderActionName() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() ? "Stop_recording_action_name" : "Record_changes_action_name");
  }

  /**
   * @return The tooltip text of the record changes action button.
   */
  private String getPromptBuilderActionTooltipText() {
    return TRANSLATOR.getTranslation(
        EditorRecorder.getInstance().isRunning() ? "Stop_recording_tooltip_message" : "Record_changes_tooltip_message");
  }

  /**
   * @return The icon of the prompt builder action.
   */
  private Object getPromptBuilderActionIcon() {
    return Icons.loadIcon(
        EditorRecorder.getInstance().isRunning() ? "/images/StopRecording16.png" : "/images/StartRecording16.png");
  }
}
