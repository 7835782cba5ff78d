package com.valtevik.positron.plugin.assist;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.favorites.NewChatStarter;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import ro.sync.basic.util.PlatformDetector;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ro.sync.basic.util.Equaler;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Embedded assistant (AI Assistant) installer.
 */
public class EmbeddedAssistantInstaller {

  /**
   * Current panel installed on the current document page.
   */
  private EmbeddedAssistPanel currentPanel;

  /**
   * Quick assist action.
   */
  private AbstractAction quickAssistAction;
  
  /**
   * AI Chat starter.
   */
  private NewChatStarter chatStarter;
  
  /**
   * Current editor page.
   */
  private WSTextBasedEditorPage embeddedEditorPage;

  /**
   * Current completion action manager.
   */
  private CompletionActionsManager currentCompletionActionsManager;
  
  /**
   * Kept so disableEmbeddedAssistant can remove the same listener instance.
   */
  private WSOptionListener embedWidgetOptionListener;

  /**
   * Initializes the embedded assistant.
   * 
   * @param ws Pluging workspace.
   */
  public void initialize(final StandalonePluginWorkspace ws) {
    // The Quick assist action
    String quickAssistActionName = Translator.getInstance().getTranslation("AI_Assistant") + " - " + Translator.getInstance().getTranslation("Quick_assist");
    quickAssistAction = new AbstractAction(quickAssistActionName) {                  
      public void actionPerformed(ActionEvent e) {
        // Does nothing while no panel is installed, for example when the option is off.
        if(currentPanel != null) {
          currentPanel.showChoices();
        }
      }
    };
    // Ctrl+Enter on macOS, Ctrl+Alt+Enter elsewhere.
    ws.getActionsProvider()
    .registerAction(
        "emedded_ai_assistant_quick_assist",
        quickAssistAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, PlatformDetector.isMacOS() ? InputEvent.CTRL_DOWN_MASK : InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK).toString()
    );
    
    // Install listener that listens for when the assistant is enabled.
    WSOptionsStorage optionsStorage = ws.getOptionsStorage();
    if (optionsStorage != null) {
      this.embedWidgetOptionListener = new WSOptionListener() {
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          // The value is read as a String. parseBoolean yields false for null or anything other
          // than "true" (any case), which removes the panel.
          Object val = event.getNewValueObject();
          boolean shouldBeShowing = Boolean.parseBoolean((String) val);

          if(!shouldBeShowing) {
            // The option disabled.
            // Remove the embedded asistant.
            if(currentPanel != null) {
              currentPanel.unhook();
              currentPanel = null;
            }
          } else {
            // The option enabled.
            if(embeddedEditorPage != null && currentCompletionActionsManager != null) {
              // Restore the lost panel.
              addEmbeddedPanel(embeddedEditorPage, currentCompletionActionsManager);
            }
          }
        }
      };
      this.embedWidgetOptionListener.setKey("oxygen.positron.plugin.enable.embedded.widget");
      optionsStorage.addOptionListener(embedWidgetOptionListener);
    }
  }

  /**
   * Disables the embedded widget.
   * 
   * @param pluginWS Plugin workspace.
   */
  public void disableEmbeddedAssistant(final StandalonePluginWorkspace pluginWS) {
    // After this, the shortcut no longer opens the assistant even if a panel were added again.
    pluginWS.getActionsProvider().unregisterAction("emedded_ai_assistant_quick_assist");

    if(currentPanel != null) {
      currentPanel.unhook();
      currentPanel = null;
    }
    
    WSOptionsStorage optionsStorage = pluginWS.getOptionsStorage();
    if (optionsStorage != null && this.embedWidgetOptionListener != null) {
      optionsStorage.removeOptionListener(this.embedWidgetOptionListener);
    }
  }

  /**
   * Adds the embedded panel in a top right corner of the given editor page.
   * 
   * @param editorPage The editor page on which the embedded panel has to be shown.
   * @param completionActionsManager Completion action manager.
   */
  public void addEmbeddedPanel(
      WSTextBasedEditorPage editorPage, 
      CompletionActionsManager completionActionsManager) {
    // Save for restoring panel later, if option restored.
    this.embeddedEditorPage = editorPage;
    // Saved even when the widget is disabled, so turning the option on later can restore the
    // panel.
    this.currentCompletionActionsManager = completionActionsManager;
    
    // The old panel is unhooked before being replaced, so its listeners stop repositioning it.
    if (currentPanel != null) {
      // Unhook the previous panel.
      currentPanel.unhook();
    }

    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // Defaults to "true" when the option has never been stored.
    boolean enableWidget = Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.embedded.widget", String.valueOf(true)));
    
    // By default it is considered enabled.
    if(enableWidget) {
      currentPanel = new EmbeddedAssistPanel(editorPage, completionActionsManager, quickAssistAction, chatStarter);
    } else {
      // Disable the embedded panel.
      currentPanel = null;
    }
  }

  /**
   * Removes the embedded panel from the given editor page. It is important that the two match, as the method might get
   * called asynchronously in reply to an earlier editor page modification.
   * 
   * @param unhookedEditorPage The editor page for which we'd like to unhook the embedded panel.
   */
  public void removeEmbeddedPanel(WSTextBasedEditorPage unhookedEditorPage) {
    // Matching by editor location keeps a late call for an older page from removing the panel of a
    // newer one.
    if (             unhookedEditorPage != null 
        && unhookedEditorPage.getParentEditor() != null
        && currentPanel != null
        && Equaler.verifyEquals(unhookedEditorPage.getParentEditor().getEditorLocation(), currentPanel.getEditorLocation())) {
      
      currentPanel.unhook();
      currentPanel = null;
      // Clearing the saved page keeps the option listener from restoring a panel on a closed
      // editor.
      embeddedEditorPage = null;
      currentCompletionActionsManager = null;
    }
  }

  /**
   * Refresh the actions on the menu that appears when the little button is clicked.
   */
  public void refreshActions() {
    if (currentPanel != null) {
      currentPanel.refreshActions();
    }
  }
  
  /**
   * Set the new chat menu action to invoke.
   * 
   * @param chatStarter The new chat starter.
   */
  public void setNewChatCreator(NewChatStarter chatStarter) {
    // Only panels created afterwards receive it; the current panel keeps its starter.
    this.chatStarter = chatStarter;
  }
}
