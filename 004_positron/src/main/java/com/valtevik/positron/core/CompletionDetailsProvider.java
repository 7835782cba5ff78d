package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.Parameters;

import java.util.List;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Produces scored completion suggestions for a piece of content.
 */
public interface CompletionDetailsProvider {

  /**
   * Get the completion suggestions.
   * 
   * @param content Content to complete
   * @return List of suggestions with their scores.
   * @throws CannotComputeCompletionDetailsException When the suggestions cannot be computed
   * @throws StoppedByUserException When the operation was stopped by the user.
   */
  default List<Suggestion> getSuggestions(final String content)
      throws CannotComputeCompletionDetailsException, StoppedByUserException {
    // Shortcut that uses no parameters and always streams. Implementations therefore receive null
    // parameters through this path.
    return getSuggestions(content, null, true);
  }
  
  /**
   * Get the completion suggestions.
   * 
   * @param content Content to complete
   * @param parameters Parameters
   * @param streaming if it is streaming 
   * @return List of suggestions with their scores.
   * @throws CannotComputeCompletionDetailsException When the suggestions cannot be computed
   * @throws StoppedByUserException When the operation was stopped by the user.
   */
  List<Suggestion> getSuggestions(final String content, Parameters parameters, boolean streaming)
      throws CannotComputeCompletionDetailsException, StoppedByUserException;
}
