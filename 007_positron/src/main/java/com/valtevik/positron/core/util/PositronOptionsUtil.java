package com.valtevik.positron.core.util;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class PositronOptionsUtil {

  /**
   * Private constructor.
   */
  private PositronOptionsUtil() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }
  
  /**
   * Transform an object to String. The aim is to serialize it to JSON.
   * 
   * @param obj Object to serialize.
   *
   * @return The string value.
   */
  public static String toStringValue(Object obj) {
    // Null stays null. Strings are returned unchanged instead of going through the JSON
    // conversion. Any other object goes through JsonHelper.
    String toReturn = null;
    if (obj != null) {
      if (obj instanceof String) {
        toReturn = (String) obj;
      } else {
        // Convert the object to its JSON representation.
        toReturn = JsonHelper.getInstance().toJSON(obj);
      }
    }
    return toReturn;
  }

  /**
   * Builds the option identifier for a given option prefix, connector ID, and param ID.
   * 
   * @param optionPrefix The prefix of the option
   * @param connectorId The ID of the connector.
   * @param paramId The ID of the parameter.
   * 
   * @return the option identifier.
   */
  public static String computeOptionIdentifier(String optionPrefix, String connectorId, String paramId) {
    // Parts are joined with dots, so prefix "p", connector "c" and param "k" give "p.c.k". A null
    // prefix throws NullPointerException, while a null connector or param appears as "null".
    return new StringBuilder(optionPrefix)
                         .append(".")
                         .append(connectorId)
                         .append(".")
                         .append(paramId)
                         .toString();
  }

  /**
   * @return <code>true</code> if Positron is enabled.
   */
  public static boolean isPositronEnabled() {
    // Positron is enabled unless the option is set. Once set, any value other than "true",
    // ignoring case, counts as disabled.
    String enabledVal = PluginWorkspaceProvider
        .getPluginWorkspace()
        .getOptionsStorage()
        .getOption(
            "oxygen.positron.plugin.enable.positron", 
            String.valueOf(Boolean.TRUE));
    return Boolean.parseBoolean(enabledVal);
  }
}
