package com.valtevik.positron.api.connector.param;

import com.valtevik.positron.api.connector.dto.Pair;

import java.util.List;

/**
 * Representation for the key value pairs table connector parameter.
 * 
 *
 */
public class KeyValueTableConnectorParam extends ConnectorParamBase {
  
  /**
   * Key value table default value list of the pairs.
   */
  private List<Pair<String, String>> defaultValue;
  
  /**
   * Constructor for the key value table connector parameter.
   * 
   * @param id      The parameter id. It's used for displaying the provider's
   *                params and also for filtering the SDK options (ex. models
   *                list).
   * @param label   The displayed name of the param.
   * @param tooltip The tooltip text. Can be empty or null.
   */
  public KeyValueTableConnectorParam(String id, String label, String tooltip) {
    // This extends the plain base, not the field base, so there is no editable flag. The default
    // stays null until setDefaultValue is called.
    super(id, ConnectorParamType.KEY_VALUE_TABLE, label, tooltip);
  }
  
  /**
   * Set the default values.
   * 
   * @param defaultValue The default given pairs list.
   * @return The parameter.
   */
  public KeyValueTableConnectorParam setDefaultValue(List<Pair<String, String>> defaultValue) {
    // The list is kept by reference and may be null. Returns this so the call can follow the
    // constructor.
    this.defaultValue = defaultValue;
    return this;
  }
  
  /**
   * 
   * @return The default key value table connector parameter values list of pairs.
   */
  public List<Pair<String, String>> getDefaultValue() {
    return defaultValue;
  }
}
