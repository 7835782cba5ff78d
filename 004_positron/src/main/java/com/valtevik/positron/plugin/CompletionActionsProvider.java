package com.valtevik.positron.plugin;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;

import java.util.List;

/**
 * Supplies the completion actions in effect at the moment of the call.
 */
public interface CompletionActionsProvider {

  /**
   * @return Provides the current completion actions.
   */
  List<PositronAIActionBase> getCurrentCompletionActions();
}
