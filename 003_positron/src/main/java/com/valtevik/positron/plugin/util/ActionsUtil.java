package com.valtevik.positron.plugin.util;

import com.google.common.collect.ImmutableSet;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ActionsUtil {
  
  private ActionsUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Action IDs hidden in Web Author. They are matched by exact ID, and the set cannot be modified.
   */
  private static final Set<String> EXCLUDED_ACTIONS_FROM_WEB_AUTHOR = ImmutableSet.of(
      "action.new.topic",
      "action.add.structured.content",
      "action.translate.to.lang",
      "generate.doc.draft");
  
  /**
   * Exclude not supported actions from web author.
   * 
   * @param initialActions The initial list of actions.
   * 
   * @return The initial list minus the filtered out entries.
   */
  public static List<AIActionDetails> excludeNotSupportedActions(List<AIActionDetails> initialActions) {
    // Returns a new list and leaves the input unchanged. An action with a null ID is kept, and a
    // null input list throws NullPointerException.
    return initialActions
          .stream()
          .filter(actionDetails -> 
            !EXCLUDED_ACTIONS_FROM_WEB_AUTHOR.contains(actionDetails.getId())
          ).collect(Collectors.toList());
  }

}
