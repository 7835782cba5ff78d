package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Gives the completion provider that runs an action.
 */
public interface AICompletionProviderResolver {

  /**
   * @return The completion provider of the connector in use.
   */
  AICompletionDetailsProvider getCurrentCompletionProvider();

  /**
   * @param action       The action to run.
   * @param imposedModel The model the action must use, or <code>null</code>.
   * 
   * @return The completion provider that runs the action.
   */
  AICompletionDetailsProvider getCompletionProviderForModel(AIActionDetails action, String imposedModel);
}
