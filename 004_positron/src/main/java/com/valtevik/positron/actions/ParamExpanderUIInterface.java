package com.valtevik.positron.actions;

import java.util.List;

import com.valtevik.positron.core.actions.PositronActionConfigurationResult;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.utilities.json.ActionParam;

/**
 * UI that lets the user choose the parameters of an action.
 */
public interface ParamExpanderUIInterface {

  /**
   * Show the parameters of an action and store the user choice.
   * 
   * @param action The action.
   * @param actionParams The parameters to choose.
   * @param wasConfigurationStartedByActionExecution <code>true</code> when the action runs after
   * the configuration, <code>false</code> when the configuration must run the action.
   * 
   * @return The configuration result.
   */
  PositronActionConfigurationResult configureAction(PositronAIActionBase action, List<ActionParam> actionParams,
      boolean wasConfigurationStartedByActionExecution);
}
