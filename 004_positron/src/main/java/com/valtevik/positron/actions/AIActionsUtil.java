package com.valtevik.positron.actions;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to help categorise the completion actions.
 */
public class AIActionsUtil {

  /**
   * The category that is used for actions without category.
   */
  public static final String OTHER_CATEGORY = "Other";
  /**
   * The category for the development actions.
   */
  public static final String DEVELOPMENT_CATEGORY = "Development";

  /**
   * Class not for instantiation.
   */
  private AIActionsUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Group actions by their category.
   * 
   * @param completionActions The list of actions to group.
   * 
   * @return the grouped actions.
   */
  public static Map<String, List<PositronAIActionBase>> groupActionByCategory(List<PositronAIActionBase> completionActions) {
    // A LinkedHashMap keeps categories in insertion order. Development is inserted first so that
    // it always leads whenever it has actions.
    Map<String, List<PositronAIActionBase>> actions = new LinkedHashMap<>();
    actions.put(DEVELOPMENT_CATEGORY, new ArrayList<>());
    if (completionActions != null) {
      int nuOfActions = completionActions.size();
      for (int i = 0; i < nuOfActions; i++) {
        PositronAIActionBase action = completionActions.get(i);
        // Do not show the hidden actions.
        if (action.getActionDetails().getId() == null 
            || !action.getActionDetails().getId().startsWith("agent.hidden.action.")) {
          String categoryName = action.getActionDetails().getCategoryId();
          if (categoryName == null) {
            // Actions without a category are grouped under Other.
            categoryName = AIActionsUtil.OTHER_CATEGORY;
          }
          
          actions.computeIfAbsent(categoryName, key -> new ArrayList<>()).add(action);
        }
      }
    }

    // If there is the unknown category it should be last.
    if (actions.containsKey(OTHER_CATEGORY)) {
      // In a LinkedHashMap, removing the entry and putting it back moves it to the end, so Other
      // always comes last.
      List<PositronAIActionBase> otherActions = actions.get(OTHER_CATEGORY);
      actions.remove(OTHER_CATEGORY);
      actions.put(OTHER_CATEGORY, otherActions);
    }

    // If there are no development actions don't display the category.
    if (actions.get(AIActionsUtil.DEVELOPMENT_CATEGORY).isEmpty()) {
      actions.remove(AIActionsUtil.DEVELOPMENT_CATEGORY);
    }
    return actions;
  }
}
