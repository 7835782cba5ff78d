package com.valtevik.positron.plugin.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Set of actions IDs that are excluded from menus.
 */
public class ExcludedPositronActions {

  /**
   * The IDs of the actions that shouldn't be shown in the menus. 
   */
  private List<String> actionIDs;

  /**
   * Constuctor.
   */
  public ExcludedPositronActions(String actionIdsAsText) {
    // Text such as "a, ,b ,c" yields [a, b, c]: spaces around IDs are dropped and blank entries
    // are skipped. Empty text gives an empty list, and null text throws.
    String[] splitIDs = actionIdsAsText.split(",");
    actionIDs = Arrays.stream(splitIDs)
        .map(String::strip)
        .filter(s -> !s.isBlank()) // ignore empty ones
        .collect(Collectors.toCollection(ArrayList::new));
  }
  
  /**
   * @param actionID The ID of an action.
   * 
   * @return <code>true</code> if this action should be excluded from menus.
   */
  public boolean isExcludedAction(String actionID) {
    return actionIDs.contains(actionID);
  }
  
  /**
   * Marks an action to not be shown in menus.
   * 
   * @param actionID The ID of an action.
   */
  public void addActionID(String actionID) {
    // Duplicates are not checked. An ID added twice stays excluded after one removal, because
    // remove drops only the first match.
    actionIDs.add(actionID);
  }

  /**
   * Marks an action back to be shown in menus.
   * 
   * @param actionID The ID of an action.
   */
  public void removeActionID(String actionID) {
   actionIDs.remove(actionID);
  }
  
  /**
   * Serialize the IDs of the excluded actions into a string. Each ID is separated by ", ".
   *  
   * @return The serialized IDs of the excluded actions or an empty string if no actions IDs are available. 
   */
  public String serializeIDsOfExcludedActions() {
    // The output looks like "a, b, c", which the constructor reads back into the same list.
    StringBuilder sb = new StringBuilder();
    int size = actionIDs.size();
    for (int i = 0; i < size; i++) {
      sb.append(actionIDs.get(i));
      if (i < size - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }
  
}
