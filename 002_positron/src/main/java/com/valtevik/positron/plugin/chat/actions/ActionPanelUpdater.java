package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;
import com.valtevik.positron.utilities.json.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Commodity to update action links depending on a edited document or selection etc.
 * */
public class ActionPanelUpdater {

  /**
   * Update action interactor.
   * 
   * @param resourceBundle The current resource bundle.
   * @param actionInteractor Action interactor.
   * @param parent Parent component.
   * @param message The message for the action panel.
   */
  public static void updateActionInteractor(PluginResourceBundle resourceBundle,
      ActionInteractor actionInteractor, JPanel parent, Message message) {
    // The links are aligned right, with a 10 px gap between them and a 1 px vertical gap.
    JPanel actionPanel = new ActionPanel(new FlowLayout(FlowLayout.RIGHT, 10, 1), resourceBundle, actionInteractor, message);
    // The parent is expected to use BorderLayout, with the links placed under the message.
    parent.add(actionPanel, BorderLayout.SOUTH);
    parent.revalidate();
  }
  
  /**
   * Updates the actions in the action panels.
   * 
   * @param resourceBundle The current resource bundle.
   * @param defaultActionInteractor Default action interactor.
   * @param parent Parent component for the action panels.
   */
  public static void updateAllActions(
      PluginResourceBundle resourceBundle,
      DefaultActionInteractor defaultActionInteractor,
      JPanel parent) {
    updateAllContextDependingActions(resourceBundle, defaultActionInteractor, parent);
    
    // One revalidate after the whole tree has been walked, not one per panel.
    parent.revalidate();
  }

  /**
   * Look for and update all context depending actions links.
   * 
   * @param resourceBundle The current resource bundle.
   * @param defaultActionInteractor Default action interactor.
   * @param parent The parent component.
   */
  private static void updateAllContextDependingActions(
      PluginResourceBundle resourceBundle,
      DefaultActionInteractor defaultActionInteractor,
      Container parent) {
    // Depth-first walk over the whole component tree. It does not descend into an ActionPanel,
    // because reconfigure rebuilds that panel's children anyway.
    int compsSize = parent.getComponentCount();
    
    for (int i = 0; i < compsSize; i++) {
      Component component = parent.getComponent(i);
      if(component instanceof ActionPanel) {
        ((ActionPanel)component).reconfigure(resourceBundle, defaultActionInteractor);
      } else if(component instanceof Container) {
        updateAllContextDependingActions(resourceBundle, defaultActionInteractor, (Container)component);
      }
    }
  }
  
}
