package com.valtevik.positron.plugin.fix;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.actions.types.PositronAIFixAction;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;
import ro.sync.exml.workspace.api.results.ResultsTabPopUpMenuCustomizer;

/**
 * Class used to provide fix solutions for the warnings and errors from Problems and completeness checker results
 *
 */
public class AIFixProvider {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(AIFixProvider.class);

  /**
   * Class containing the fix action execution for a specific line from results view
   */
  private static class AIFixExecutor implements ResultsTabPopUpMenuCustomizer, ResultsTabEventHandler {
    /**
     * Plugin workspace access
     */
    private PluginWorkspace pluginWS;
    /**
     * The key of the tab used in the results view
     */
    private String tabKey;

    /**
     * Create the fix executor
     * 
     * @param pluginWS
     *          Plugin workspace
     * @param tabKey
     *          Current tab key
     */
    AIFixExecutor(PluginWorkspace pluginWS, String tabKey) {
      this.pluginWS = pluginWS;
      this.tabKey = tabKey;
    }

    /**
     * Returns false for every event. This executor only contributes popup menu entries.
     */
    @Override
    public boolean handle(ResultsTabEvent event) {
      return false;
    }

    @Override
    public void customizePopUpMenu(Object popUpMenu) {
      List<DocumentPositionedInfo> selectedResults = pluginWS.getResultsManager().getSelectedResults(tabKey);
      // The fix is offered only for exactly one selected result whose document is open in the main
      // editing area. In every other case the menu is left unchanged.
      if (selectedResults != null && selectedResults.size() == 1 && isCurrentOpenedEditorForDPI(selectedResults.get(0))) {
        // The result is captured when the menu is built, so the action fixes this result even if
        // the selection changes later.
        DocumentPositionedInfo currentDPI = selectedResults.get(0);
        final JPopupMenu menu = (JPopupMenu) popUpMenu;
        AbstractAction aiFixAction = new AbstractAction(Translator.getInstance().getTranslation("Ai_Fix_Action_Name"),
            IconsLoader.loadIcon("/images/GenerateAttributeValue16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            executeFix(currentDPI);
          }
        };
        // The fix goes at the top of the menu, with a separator at index 1 to keep it apart from
        // the existing entries.
        menu.insert(aiFixAction, 0);
        menu.insert(new JSeparator(), 1);
      }
    }

    /**
     * Test if the document of the given result is opened in the main editing area.
     * 
     * @param currentDPI
     *          The result information.
     * @return <code>true</code> if an editor is opened for the result's system ID.
     */
    private boolean isCurrentOpenedEditorForDPI(DocumentPositionedInfo currentDPI) {
      try {
        // A system ID that is not a valid URL, null included, is logged and treated as not opened.
        return pluginWS.getEditorAccess(new URL(currentDPI.getSystemID()), PluginWorkspace.MAIN_EDITING_AREA) != null;
      } catch (MalformedURLException ex) {
        log.error(ex.getMessage());
      }
      return false;
    }

    /**
     * Execute the AI fix operation
     * 
     * @param dpi
     *          Document positioned info task to be fixed.
     */
    private void executeFix(DocumentPositionedInfo dpi) {
      if (dpi != null) {
        PositronAIFixAction quickFixAction = getOpenAIFixAction();
        if (quickFixAction != null) {
          try {
            // Opening the document brings its editor forward before the fix runs. A malformed URL
            // is only logged, and the fix still runs.
            pluginWS.open(new URL(dpi.getSystemID()));
          } catch (MalformedURLException e) {
            log.error(e.getMessage());
          }
          // Execute fix action for current DPI
          quickFixAction.performFix(dpi);
        }
      }
    }

    /**
     * Get the OpenAI fix action from the completion actions list.
     * 
     * @return The OpenAI fix action from the completion actions list.
     */
    private static PositronAIFixAction getOpenAIFixAction() {
      // Uses the manager stored by install, so install must run before any menu action. Returns
      // the first PositronAIFixAction found, or null; when it is null, executeFix does nothing.
      List<PositronAIActionBase> pseudoActions = openAICompletionActionsManager.getPseudoActions();
      for (PositronAIActionBase actionIterator : pseudoActions) {
        if (actionIterator instanceof PositronAIFixAction) {
          return (PositronAIFixAction) actionIterator;
        }
      }
      return null;
    }
  }

  /**
   * Map containing installed tab keys.
   */
  private static Map<String, AIFixExecutor> installedTabKeys = new HashMap<>();
  /**
   * Completion actions manager.
   */
  private static CompletionActionsManager openAICompletionActionsManager;

  /**
   * The editor change listener
   */
  private static WSEditorChangeListener editorListener;

  /**
   * Install the hook in results view
   * 
   * @param pluginWorkspaceAccess
   *          The plugin workspace.
   */
  public static void install(final PluginWorkspace pluginWorkspaceAccess, CompletionActionsManager actionsManager) {
    // Stored statically because the executors read it through the static getOpenAIFixAction.
    openAICompletionActionsManager = actionsManager;

    // Opening or closing a map changes which completeness-check tabs exist, so the tab keys are
    // rebuilt on every change in the DITA maps area.
    editorListener = new WSEditorChangeListener() {
      @Override
      public void editorOpened(URL editorLocation) {
        refreshTabKeyListeners(pluginWorkspaceAccess);
      }

      @Override
      public void editorClosed(URL editorLocation) {
        refreshTabKeyListeners(pluginWorkspaceAccess);
      }
    };
    pluginWorkspaceAccess.addEditorChangeListener(editorListener, PluginWorkspace.DITA_MAPS_EDITING_AREA);
    // The initial build covers the maps that are already open.
    refreshTabKeyListeners(pluginWorkspaceAccess);
  }

  /**
   * Uninstall editors listeners
   * 
   * @param pluginWorkspaceAccess
   *          Plugin workspace
   */
  public static void uninstall(PluginWorkspace pluginWorkspaceAccess) {
    // Remove listener for open editor
    if (editorListener != null) {
      pluginWorkspaceAccess.removeEditorChangeListener(editorListener, PluginWorkspace.DITA_MAPS_EDITING_AREA);
    }

    // Uninstall tab keys customizers and event handlers
    uninstallCustomizers(pluginWorkspaceAccess);
  }

  /**
   * Refresh or create tabs in results manager (new tabs).
   * 
   * @param pluginWorkspaceAccess
   *          The plugin workspace.
   */
  private static void refreshTabKeyListeners(final PluginWorkspace pluginWorkspaceAccess) {
    // Remove old tabs
    uninstallCustomizers(pluginWorkspaceAccess);

    // Add the problems tab
    String problemsTab = Translator.getInstance().getTranslation("Problems");
    // Old executors are removed first, so each tab key carries only one customizer and handler
    // from this class. The Problems key is the translated name, so it follows the UI language.
    installedTabKeys.put(problemsTab, new AIFixExecutor(pluginWorkspaceAccess, problemsTab));

    // Check DMM problems tabs
    URL[] allDMMEditors = pluginWorkspaceAccess.getAllEditorLocations(PluginWorkspace.DITA_MAPS_EDITING_AREA);
    // A null array means no maps are open, so only the Problems tab is hooked.
    if (allDMMEditors != null) {
      for (URL url : allDMMEditors) {
        String dmmValidateCheckTab = Translator.getInstance().getTranslation("Dita_Map_Completeness_Check") + " - " + URLUtil.extractFileName(url);
        installedTabKeys.put(dmmValidateCheckTab, new AIFixExecutor(pluginWorkspaceAccess, dmmValidateCheckTab));
      }
    }

    // Install listeners for tabs
    for (Map.Entry<String, AIFixExecutor> entry : installedTabKeys.entrySet()) {
      // The same executor instance is registered as both customizer and handler, so removal can
      // pass that instance back for both.
      pluginWorkspaceAccess.getResultsManager().addPopUpMenuCustomizer(entry.getKey(), entry.getValue());
      pluginWorkspaceAccess.getResultsManager().addEventHandler(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Uninstall customizers created for a tab
   * 
   * @param pluginWorkspaceAccess
   *          Plugin workspace
   */
  private static void uninstallCustomizers(final PluginWorkspace pluginWorkspaceAccess) {
    // Uninstall old tab keys
    if (!installedTabKeys.isEmpty()) {
      // Removal uses the exact instances kept in the map. Clearing the map afterwards keeps a
      // later call from removing them twice.
      for (Map.Entry<String, AIFixExecutor> entry : installedTabKeys.entrySet()) {
        pluginWorkspaceAccess.getResultsManager().removePopUpMenuCustomizer(entry.getKey(), entry.getValue());
        pluginWorkspaceAccess.getResultsManager().removeEventHandler(entry.getKey(), entry.getValue());
      }
      installedTabKeys.clear();
    }
  }
}
