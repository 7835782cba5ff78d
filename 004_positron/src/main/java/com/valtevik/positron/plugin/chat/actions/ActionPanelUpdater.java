package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.plugin.chat.ChatMessageResponseWithActionsPanel;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * Static helpers for refreshing the action panels of chat responses; no instance is ever created.
 */
public class ActionPanelUpdater {
  
  /**
   * Throwing here means not even reflection can produce an instance.
   */
  private ActionPanelUpdater() {
    // Not allowed
	  throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }
  
  /**
   * Update action panels associated to the responses.
   * 
   * @param actionInteractor -  The current actions interactor.
   * @param currentResponse - The current response panel
   * @param message - The AI response message.
   * @param messageUpdater - Object used to update and regenerate responses.
   * @param scrollUpdater - Used to update scrollbar position.
   */
  public static void updateActionInteractor(
      ActionInteractor actionInteractor, 
      ChatMessageResponseWithActionsPanel currentResponse, 
      Message message,
      MessageUpdater messageUpdater, 
      ChatScrollUpdater scrollUpdater) {
    
    currentResponse.updateResponseAccessActions(actionInteractor,
        message,
        messageUpdater,
        scrollUpdater);
  }

  /**
   * Update the response actions based on the current editor 
   * 
   * @param defaultActionInteractor The current action interactor.
   * @param parent The parent panel.
   */
  public static void updateAllActions(DefaultActionInteractor defaultActionInteractor, JPanel parent) {

    // Panels are rebuilt first, so the revalidate below lays out their new buttons.
    updateAllContextDependingActions(defaultActionInteractor, parent);

    // Do a layout.
    parent.revalidate();
  }


  /**
   * Reconfigures the response action panels found in the component hierarchy.
   * 
   * @param defaultActionInteractor The current action interactor.
   * @param parent Visit the components from here
   */
  private static void updateAllContextDependingActions(DefaultActionInteractor defaultActionInteractor, Container parent) {
    // Depth-first walk of the component tree. The walk stops at each ChatResponseActionsPanel and
    // does not descend into it; every other Container is visited recursively.
    int compsSize = parent.getComponentCount();
    for (int i = 0; i < compsSize; i++) {
      Component component = parent.getComponent(i);

      if(component instanceof ChatResponseActionsPanel) {
        ((ChatResponseActionsPanel) component).reconfigureActionsOnDocumentChange(defaultActionInteractor);
      } else if(component instanceof Container) {
        updateAllContextDependingActions(defaultActionInteractor, (Container) component);
      }
    }
  }
}
