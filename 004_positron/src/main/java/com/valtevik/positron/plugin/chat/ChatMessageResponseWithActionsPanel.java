/*
 * Abstract Swing panel for one AI chat response, whose subclasses supply the response text and
 * decide how contextual menu actions are shown. updateResponseAccessActions first turns the
 * ActionInteractor's capabilities into a list of actions (insert or replace, preview, copy) and
 * hands them to the subclass. It then docks a ChatResponseActionsPanel at the bottom of the
 * BorderLayout and asks for the panel to be scrolled into view. Every action reads the text
 * through getChatMessageContent when it is clicked, not when it is built, so it always uses the
 * current content.
 */
package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.actions.ChatResponseActionsPanel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.api.connector.dto.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public abstract class ChatMessageResponseWithActionsPanel extends JPanel implements ChatMessageResponseWithActionsPanelInterface {
  
  private static final String CANNOT_EXECUTE_ACTION_REASON = "Cannot execute action. Reason: ";
  private static final Logger LOGGER = LoggerFactory.getLogger(ChatResponseActionsPanel.class.getName());
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * The panel with the response actions, <code>null</code> until the actions are added.
   */
  private ChatResponseActionsPanel responseActionsPanel;
  
  public ChatMessageResponseWithActionsPanel() {
    super(new BorderLayout());
  }

  
  /**
   * Builds the contextual menu actions for the given action interactor.
   * 
   * @param actionInteractor The action interactor, may be <code>null</code>.
   */
  private void updateMenuActions(ActionInteractor actionInteractor) {
    List<AbstractAction> contextualActions = new ArrayList<>();
    // A null interactor returns before setAdditionalMenuActions is called, so the subclass
    // receives no actions at all, not even the copy action.
    if (actionInteractor == null) {
      // Exit because no action was defined for it' message type.
      return;
    }

    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if (actionInteractor.canModifyDocument()) {
      // The label and tooltip come from the interactor, so its wording describes the change kind
      // (for example insert or replace) rather than a fixed text.
      AbstractAction insertOrReplaceAction = new AbstractAction(actionInteractor.getActionChangeType()) {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            actionInteractor.applyChangesToDocument(getChatMessageContent());
          } catch (BadLocationException ex) {
            // A bad document offset is logged and reported to the user in a dialog instead of
            // being thrown out of the Swing event handler.
            LOGGER.error(String.valueOf(ex), ex);
            pluginWS.showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
          }
        }
      };
      insertOrReplaceAction.putValue(AbstractAction.SHORT_DESCRIPTION,
          actionInteractor.getActionChangeDescription());
      contextualActions.add(insertOrReplaceAction);
    }
    

    
    // Preview is offered independently of insert or replace, so either, both or neither may appear
    // before the copy action.
    if (actionInteractor.canPreviewDocumentModifications()) {
      AbstractAction previewAction = new AbstractAction(TRANSLATOR.getTranslation("Preview")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            actionInteractor.previewDocumentModifications(getChatMessageContent());
          } catch (BadLocationException ex) {
            LOGGER.error(String.valueOf(ex), ex);
            pluginWS.showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
          }
        }
      };

      previewAction.putValue(AbstractAction.SHORT_DESCRIPTION,
          actionInteractor.getPreviewChangeDescription());
      contextualActions.add(previewAction);
    }

    // Copy is added for every non-null interactor, so a non-null interactor always yields at least
    // one action.
    AbstractAction copyAction = new AbstractAction(
        TRANSLATOR.getTranslation("Edit_Copy"),
        IconsLoader.loadIcon("/images/Copy16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Insert to clipboard
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new StringSelection(getChatMessageContent()),
            null);
      }
    };
    copyAction.putValue(AbstractAction.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Copy_to_clipboard"));
    contextualActions.add(copyAction);

    // The list is passed in the order the actions were added: insert or replace, preview, then
    // copy.
    setAdditionalMenuActions(contextualActions);
  }
  
  /**
   * Updates the menu actions and adds the response actions panel for the given message.
   */
  public void updateResponseAccessActions(
      ActionInteractor actionInteractor,
      Message message,
      MessageUpdater messageUpdater,
      ChatScrollUpdater scrollUpdater) {
    updateMenuActions(actionInteractor);

    // This panel is passed as the owner, so the actions panel can call back into it; the field
    // stays null until this line runs.
    responseActionsPanel = new ChatResponseActionsPanel(actionInteractor, message, this, messageUpdater);
    add(responseActionsPanel, BorderLayout.SOUTH);
    // Adding to the SOUTH region after the panel is already shown needs revalidate so that the
    // layout makes room for it.
    revalidate();
    // Make sure the scroll pane will be repainted and the message response with
    // its actions will be visible.
    SwingUtilities.invokeLater(() -> scrollRectToVisible(getBounds()));
    // The scroll updater is told about the new component after it has been added and laid out.
    scrollUpdater.componentAddedToConversationThread();
  }
  
  /**
   * Reconfigures the response actions of a message that is no longer the most recent one.
   */
  public void reconfigureChatMessageActions() {
    // Messages whose actions were never added have no panel, so the call is skipped for them.
    if (responseActionsPanel != null) {
      responseActionsPanel.reconfigure();
    }
  }
  
  /**
   * Receives the built actions once per updateResponseAccessActions call; called only when the
   * interactor is non-null.
   */
  protected abstract void setAdditionalMenuActions(List<AbstractAction> contextualActions);
  /**
   * Supplies the text that insert, preview and copy act on, read each time an action runs.
   */
  protected abstract String getChatMessageContent();
  
}
