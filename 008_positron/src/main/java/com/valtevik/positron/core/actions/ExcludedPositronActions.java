package com.valtevik.positron.core.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class represents the list of IDs for the default Positron actions
 * that have been excluded by the user.
 *
 */
public class ExcludedPositronActions {

  /**
   * The IDs of the excluded actions.
   */
  private List<String> actionIDs;
  
  /**
   * Constructor.
   * 
   * @param actionIdsAsText The action IDs, as text, separated by comma ','.
   */
  public ExcludedPositronActions(String actionIdsAsText) {
    // Throws on null input. An empty or blank string gives an empty list, since blank parts are
    // dropped.
    String[] splitIDs = actionIdsAsText.split(",");
    // Parts are stripped, so " a , b" gives [a, b]; duplicates are kept. The list must stay
    // mutable because add and remove change it.
    this.actionIDs = Arrays.stream(splitIDs)
            .map(String::strip)
            .filter(s -> !s.isBlank())
            .collect(Collectors.toCollection(ArrayList::new));
  }
  
  /**
   * Returns <code>true</code> if the action ID is included in the 
   * list of IDs associated with the default Positron actions that are excluded.
   */
  public boolean isExcludedAction(String actionID) {
    return this.actionIDs.contains(actionID);
  }
  
  /**
   * Adds the action ID to the excluded actions list.
   * 
   * @param actionID The ID of the action.
   */
  public void addActionID(String actionID) {
    this.actionIDs.add(actionID);
  }
  
  /**
   * Removes the action ID from the excluded actions list.
   * 
   * @param actionID The ID of the action.
   */
  public void removeActionID(String actionID) {
    // Removes only the first occurrence when an ID was added twice.
    this.actionIDs.remove(actionID);
  }
  
  /**
   * Serializes the list that contains the IDs of the actions that were excluded.
   * The list is a string of identifiers separated by comma.
   * 
   * @return The string that contains all excluded actions IDs.
   */
  public String serializeIDsOfExcludedActions() {
    StringBuilder sb = new StringBuilder();
    int size = this.actionIDs.size();
    for (int i = 0; i < size; i++) {
      sb.append(this.actionIDs.get(i));
      if (i < size - 1) {
        // Joins with comma and space; the constructor strips the space, so the text round-trips.
        sb.append(", ");
      }
    }
   
    return sb.toString();
  }
  
  /**
   * @return The list with the IDs of all actions that have been excluded.
   */
  public List<String> getExcludedActionsIDs() {
    // Returns the live list, not a copy.
    return this.actionIDs;
  }
}
