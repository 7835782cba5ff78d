package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.actions.PositronActionConfigurationResult;

/**
 * This may be used to make the necessary customizations before executing an AI action.
 *
 */
public interface PositronAIActionCustomizer {

  /**
   * Customizes a Positron action.
   * 
   * @param action The action to customize.
   * 
   * @return The result of the configuration of the action.
   */
  public PositronActionConfigurationResult customizeAction(PositronAIActionBase action);
}
