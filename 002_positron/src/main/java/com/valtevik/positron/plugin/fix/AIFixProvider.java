/*
 * Adds an AI fix entry to the context menu of the Problems results tab. install stores the actions
 * manager in a static field and registers one executor on that tab as both pop-up customizer and
 * event handler. install must run before the menu is shown, since the executor reads that field.
 * When exactly one result is selected and its document is open, the action goes at the top of the
 * menu. Choosing it opens that document and passes the result to the fix action found among the
 * manager's pseudo-actions.
 */
package com.valtevik.positron.plugin.fix;

import com.valtevik.positron.core.positron.actions.CompletionActionsManager;
import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.core.positron.actions.OpenAIFixAction;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;
import ro.sync.exml.workspace.api.results.ResultsTabPopUpMenuCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.ui.application.menu.IApplicationMenu;

public class AIFixProvider {
  private static final Logger log = LoggerFactory.getLogger(AIFixProvider.class);
  private static CompletionActionsManager openAICompletionActionsManager;
  
  private static class AIFixExecutor implements ResultsTabPopUpMenuCustomizer, ResultsTabEventHandler {
    private StandalonePluginWorkspace pluginWS;
    
    AIFixExecutor(StandalonePluginWorkspace pluginWS) {
      this.pluginWS = pluginWS;
    }
    
    @Override
    public boolean handle(ResultsTabEvent event) {
      // Returns false for every tab event; the executor only changes the tab's pop-up menu.
      return false;
    }
    
    @Override
    public void customizePopUpMenu(Object popUpMenu) {
      List<DocumentPositionedInfo> selectedResults = pluginWS.getResultsManager().getSelectedResults(pluginWS.getResourceBundle().getMessage("Problems"));
      // The action is offered only for a single selection whose document already has an editor; a
      // null list, several selections or a closed document leave the menu unchanged.
      if (selectedResults != null && selectedResults.size()==1 && isCurrentOpenedEditorForDPI(selectedResults.get(0))) {
        DocumentPositionedInfo currentDPI = selectedResults.get(0);
        IApplicationMenu menu = (IApplicationMenu)popUpMenu;
        AbstractAction aiFixAction = new AbstractAction(pluginWS.getResourceBundle().getMessage("Ai_Fix_Action_Name"), Icons
            .loadIcon("/images/GenerateAttributeValue16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            executeFix(currentDPI);
          }
        };
        // Index 0 puts the action first, and the separator at index 1 sets it apart from the tab's
        // own entries.
        menu.insertAction(aiFixAction, 0);
        menu.insertSeparator(1);
      }
    }
    
    private boolean isCurrentOpenedEditorForDPI(DocumentPositionedInfo currentDPI) {
      try {
        // A system ID that is not a valid URL is logged and counts as not open, so no action is
        // added.
        return pluginWS.getEditorAccess(new URL(currentDPI.getSystemID()), 0) != null;
      } catch (MalformedURLException ex) {
        log.error(ex.getMessage());
        return false;
      }
    }
    
    private void executeFix(DocumentPositionedInfo dpi) {
      if (dpi != null) {
        OpenAIFixAction quickFixAction = getOpenAIFixAction();
        if (quickFixAction != null) {
          try {
            // Opening the document first brings its editor forward; a malformed system ID is only
            // logged, and the fix still runs.
            pluginWS.open(new URL(dpi.getSystemID()));
          } catch (MalformedURLException e) {
            log.error(e.getMessage());
          }
          quickFixAction.performFix(dpi);
        }
      }
    }
    
    /**
     * Returns the first OpenAIFixAction among the pseudo-actions, or null, in which case
     * executeFix does nothing.
     */
    private static OpenAIFixAction getOpenAIFixAction() {
      List<OpenAIActionBase> pseudoActions = openAICompletionActionsManager.getPseudoActions();
      for (OpenAIActionBase actionIterator : pseudoActions) {
        if (actionIterator instanceof OpenAIFixAction) {
          return (OpenAIFixAction) actionIterator;
        }
      }
      return null;
    }
  }
  
  public static void install(StandalonePluginWorkspace pluginWorkspaceAccess, CompletionActionsManager actionsManager) {
    AIFixExecutor aiFixExecutor = new AIFixExecutor(pluginWorkspaceAccess);
    openAICompletionActionsManager = actionsManager;
    String problemsResultsTitle = pluginWorkspaceAccess.getResourceBundle().getMessage("Problems");
    pluginWorkspaceAccess.getResultsManager().addPopUpMenuCustomizer(problemsResultsTitle, aiFixExecutor);
    pluginWorkspaceAccess.getResultsManager().addEventHandler(problemsResultsTitle, aiFixExecutor);
  }
  
}
