package com.valtevik.positron.eclipse.chat.actions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.eclipse.chat.ChatMessageResponseWithActionsPanel;
import com.valtevik.positron.eclipse.chat.ChatResponseActionsPanel;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Action panel updater service.
 *
 */
public class ActionPanelUpdater {

  /**
   * The utility private constructor.
   */
  private ActionPanelUpdater() {
    // Thrown even when the constructor is reached through reflection, so the class is used only
    // through its static methods.
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * Update the action interactor.
   * 
   * @param actionInteractor         The action interactor.
   * @param parentPanel              The parent panel.
   * @param message                  The message.
   * @param messageUpdater           The message updater.
   * @param chatScrollUpdater             The scroller service.
   */
  public static void updateActionInteractor(ActionInteractor actionInteractor,
      ChatMessageResponseWithActionsPanel parentPanel, Message message, MessageUpdater messageUpdater,
      ChatScrollUpdater chatScrollUpdater) {
    // Defaults to an empty string when the message has no content or its first block is not text,
    // so the panel never receives null text.
    String messageContent = "";
    if (!message.getContent().isEmpty()
        // In case the first block is missing or has a wrong type
        && message.getContent().get(0) instanceof MessageTextContent) {
      messageContent = ((MessageTextContent) message.getContent().get(0)).getText();
    }
    // Only the first content block is read; later blocks do not affect the response actions.
    parentPanel.updateResponseAccessActions(actionInteractor, messageContent, messageUpdater, chatScrollUpdater);
  }

  /**
   * Update all actions depending on the interactor.
   * Try for each row panel.
   * 
   * @param actionInteractor The action interactor.
   * @param parent           The parent where the all actions are displayed.
   */
  public static void updateAllActions(DefaultActionInteractor actionInteractor, Composite parent) {
    // Panels are reconfigured before layout and redraw, so the relayout measures the new action
    // sets.
    updateAllContextDependingActions(actionInteractor, parent);
    parent.layout();
    parent.redraw();
  }

  /**
   * Update all context dependent actions.
   * 
   * @param actionInteractor The action interactor.
   * @param parent           The parent where the all actions are displayed.
   */
  private static void updateAllContextDependingActions(DefaultActionInteractor actionInteractor, Composite parent) {
    // Depth-first walk. A ChatResponseActionsPanel is reconfigured but not descended into, any
    // other Composite is searched, and plain controls are skipped.
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++) {
      Control child = children[i];

      if (child instanceof ChatResponseActionsPanel) {
        ChatResponseActionsPanel chatResponseActionsPanel = (ChatResponseActionsPanel) child;
        chatResponseActionsPanel.reconfigure(actionInteractor);
      } else if (child instanceof Composite) {
        updateAllContextDependingActions(actionInteractor, (Composite) child);
      }
    }
  }
}
