package com.valtevik.positron.core.actions;

import com.valtevik.positron.core.util.AddonActionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents a collection of excluded actions by their IDs. Allows managing the list 
 * by adding or removing action IDs and provides functionality to serialize the list 
 * into a text format and check if an action ID is excluded.
 *
 */
public class ExcludedPositronActions {
  
  /**
   * A list of action IDs to be excluded.
   */
  private List<String> actionIDs;
  
  /**
   * A list of action IDs to be excluded, based on additional external addons.
   */
  private List<String> extraIDsToExclude;
  
  /**
   * Excludes only the given IDs, without the addon contributed exclusions.
   * 
   * @param actionIdsAsText The comma separated IDs.
   */
  public ExcludedPositronActions(String actionIdsAsText) {
    this(actionIdsAsText, false, null);
  }
  
  /**
   * Constructor.
   * 
   * @param actionIdsAsText A comma-separated string representing multiple action IDs.
   *                        This string is parsed to extract individual IDs.
   * @param includeAddonContributedExclusions Flag indicating whether to also exclude external AI actions from other addons.
   * @param applicationContext The application context that provides access to other addons.
   */
  public ExcludedPositronActions(String actionIdsAsText, boolean includeAddonContributedExclusions, Map<String, Object> applicationContext) {
    // A null text throws here. An empty text gives an empty list, and "a, ,b" gives [a, b]. An
    // ArrayList is collected so that add and remove work.
    String[] splitIDs = actionIdsAsText.split(",");
    actionIDs = Arrays.stream(splitIDs)
        .map(String::strip)
        .filter(s -> !s.isBlank())
        .collect(Collectors.toCollection(ArrayList::new));
    if(includeAddonContributedExclusions) {
      // Addon exclusions are read once, here. They are never serialized and are not changed by
      // addActionID or removeActionID.
      extraIDsToExclude = AddonActionsUtil.getExternalAIActionIDsToExclude(applicationContext);
    }
  }

  /**
   * Method that checks if a given action ID is present in the list of excluded actions.
   * 
   * @param actionID The action ID to check for exclusion.
   * @return true if the action ID is excluded, false otherwise.
   */
  public boolean isExcludedAction(String actionID) {
    // extraIDsToExclude stays null when addon exclusions were not requested.
    return actionIDs.contains(actionID) ||
        (extraIDsToExclude != null && extraIDsToExclude.contains(actionID));
  }

  /**
   * Method that adds an action ID to the list of excluded actions.
   * 
   * @param actionID The action ID to be added to the exclusion list.
   */
  public void addActionID(String actionID) {
    // Duplicates are not checked. Adding an ID twice and removing it once leaves it excluded,
    // because List.remove drops only the first occurrence.
    actionIDs.add(actionID);
  }

  /**
   * Method that removes an action ID from the list of excluded actions.
   * 
   * @param actionID The action ID to be removed from the exclusion list.
   */
  public void removeActionID(String actionID) {
    actionIDs.remove(actionID);
  }
  
  /**
   * Method that serializes the list of excluded action IDs into a comma-separated string.
   * 
   * @return A string representing the serialized list of excluded action IDs.
   */
  public String serializeIDsOfExcludedActions() {
    StringBuilder sb = new StringBuilder();
    int size = actionIDs.size();
    for (int i = 0; i < size; i++) {
      sb.append(actionIDs.get(i));
      // The ", " separator round-trips through the constructor because parsing strips whitespace,
      // e.g. [a, b] becomes "a, b".
      if (i < size - 1) {
          sb.append(", ");
      }
    }
    return sb.toString();
  }
  
  /**
   * Retrieves the list of excluded action IDs.
   * 
   * This method returns the internal list of action IDs that are marked as excluded.
   * 
   * @return A list of excluded action IDs.
   */
  public List<String> getExcludedActionsIDs() {
    // Returns the live internal list, so changes made through it alter the exclusions.
    // Addon-contributed IDs are not in it.
    return actionIDs;
  }
}
