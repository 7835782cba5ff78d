package com.valtevik.positron.core.actions.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for serializing and deserializing DOM node paths.
 */
public class PathNodeUtils {

  private PathNodeUtils() {
    // Private constructor to prevent instantiation of utility class
  }

  /**
   * Serializes a path list to a string representation that can be stored in the ID.
   * 
   * @param path A list of integers representing the node path
   * @return A string representation of the path
   */
  public static String serializePathToNode(List<Integer> path) {
    // Null and empty paths both give "", which deserializes back to an empty list. For example,
    // [1, 0, 3] becomes "1.0.3".
    if (path == null || path.isEmpty()) {
      return "";
    }
    
    return path.stream()
        .map(Object::toString)
        .collect(Collectors.joining("."));
  }

  /**
   * Deserializes a path from the stored string format back to a list of integers.
   * 
   * @param contentId The serialized path string
   * @return A list of integers representing the node path
   */
  public static List<Integer> deserializePathToNode(String contentId) {
    List<Integer> path = new ArrayList<>();
    
    if (contentId == null || contentId.isEmpty()) {
      return path;
    }
    
    try {
      // The dot is escaped because split takes a regular expression.
      String[] parts = contentId.split("\\.");
      for (String part : parts) {
        // One bad part discards everything: "1..2" yields an empty part, parseInt throws, and the
        // result is an empty list.
        path.add(Integer.parseInt(part));
      }
    } catch (NumberFormatException e) {
      // If there's an error parsing, just return an empty list
      path.clear();
    }
    
    return path;
  }
}
