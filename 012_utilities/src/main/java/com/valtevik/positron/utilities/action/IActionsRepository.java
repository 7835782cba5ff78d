package com.valtevik.positron.utilities.action;

import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Interface for a repository that contains AI actions
 */
public interface IActionsRepository {

  /**
   * Search for a specific action details in a given repository of actions.
   * 
   * @param actionId The ID of the action for which we search the corresponding action details.
   * 
   * @return A DTO with the details of the searched action or null if not found.
   */
  AIActionDetails searchForActionDetails(String actionId);
}
