package com.valtevik.positron.api.connector.param;

/**
 * Template for the filed parameters; contains the default value properties.
 * 
 * The default value is saved and provided for next use.
 */
public class FieldConnectorParamBase extends ConnectorParamBase {

  /**
   * The default text value.
   */
  private String defaultValue;
  
  /**
   * Indicates if the parameter is editable or not.
   */
  private boolean isEditable= true;

  /**
   * Field parameter constructor.
   * 
   * @param id      The parameter id. It's used for displaying the provider's
   *                params and also for filtering the SDK options (ex. models
   *                list).
   * @param type    The parameter type.
   * @param label   The displayed name of the param.
   * @param tooltip The tooltip text. Can be empty or null.
   */
  protected FieldConnectorParamBase(String id, ConnectorParamType type, String label, String tooltip) {
    // Protected, so only subclasses create field params, each fixing its own type.
    super(id, type, label, tooltip);
  }
  
  /**
   * Set the default text.
   * 
   * @param defaultValue The default given value.
   * @return The parameter.
   */
  public FieldConnectorParamBase setDefaultValue(String defaultValue) {
    // Returns this for chaining, but typed as the base class. For example, new
    // TextFieldConnectorParam(...).setDefaultValue("x") can no longer call setPlaceholderText
    // without a cast, so call subclass setters first.
    this.defaultValue = defaultValue;
    return this;
  }
  
  /**
   * Marks the parameter as read only. By default this method is not called.
   * 
   * @param isEditable <code>true</code> to mark the field as editable; <code>false</code> to mark it as read only.
   * @return The parameter.
   */
  public FieldConnectorParamBase setEditable(boolean isEditable) {
    // Fields start editable; pass false to make one read only.
    this.isEditable = isEditable;
    return this;
  }

  /**
   * @return The default given value.
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * @return <code>true</code> if the field is editable; <code>false</code> otherwise.
   */
  public boolean isEditable() {
    return isEditable;
  }
  
}
