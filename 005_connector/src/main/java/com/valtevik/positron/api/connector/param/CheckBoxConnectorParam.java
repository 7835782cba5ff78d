package com.valtevik.positron.api.connector.param;

/**
 * Representation for the check box connector parameter.
 * 
 *
 */
public class CheckBoxConnectorParam extends ConnectorParamBase {
  /**
   * The connector param default value: true or false.
   */
  private Boolean defaultValue;

  /**
   * Constructor for the check box connector param.
   * 
   * @param id           The parameter id. It's used for displaying the provider's
   *                     params and also for filtering the SDK options (ex. models
   *                     list).
   * @param label        The displayed name of the param.
   * @param tooltip      The tooltip text. Can be empty or null.
   * @param defaultValue The connector parameter default value.
   */
  public CheckBoxConnectorParam(String id, String label, String tooltip, Boolean defaultValue) {
    // The type is always CHECK_BOX, so callers cannot pass another type.
    super(id, ConnectorParamType.CHECK_BOX, label, tooltip);
    // This is a Boolean object, so null is accepted and returned as is by getDefaultValue.
    this.defaultValue = defaultValue;
  }

  /**
   * @return The connector param default value: true or false.
   */
  public Boolean getDefaultValue() {
    return defaultValue;
  }
}
