package com.valtevik.positron.api.connector.param;

/**
 * Representation for the password field connector parameter.
 * 
 *
 */
public class PasswordTextFieldConnectorParam extends FieldConnectorParamBase {
  
  /**
   * Message displayed near the parameter, using highlighted color 
   * It can be null. 
   */
  private String extraInfo;

  /**
   * Message displayed in the tooltip preceding the configured tooltip. It can be
   * null.
   */
  private String info;

  /**
   * Constructor for the password text field connector parameter.
   * 
   * @param id      The parameter id.
   * @param label   The displayed name of the param.
   * @param tooltip The tooltip text. Can be empty or null.
   */
  public PasswordTextFieldConnectorParam(String id, String label, String tooltip) {
    // The type is always PASSWORD_TEXT_FIELD. Info and extra info stay null until their setters
    // run.
    super(id, ConnectorParamType.PASSWORD_TEXT_FIELD, label, tooltip);
  }
  
  /**
   * Set a message in the tooltip preceding the configured tooltip. 
   * 
   * @param info The message text displayed in the tooltip. It can be
   * null.
   * @return The parameter.
   */
  public PasswordTextFieldConnectorParam setInfo(String info) {
    // Returns the subclass type, so it chains with setExtraInfo. Call both before setDefaultValue
    // or setEditable, which return the base type.
    this.info = info;
    return this;
  }
  
  /**
   * Set a message displayed near the parameter. 
   * 
   * @param extraInfo The message extra info text. It can be
   * null.
   * @return The parameter.
   */
  public PasswordTextFieldConnectorParam setExtraInfo(String extraInfo) {
    // Null is accepted and clears any message set before.
    this.extraInfo = extraInfo;
    return this;
  }
 
  /**
   * @return Message displayed in the tooltip preceding the configured tooltip. 
   * 	It can be default null.
   */
  public String getInfo() {
    return info;
  }
  
  /**
   * @return The message extra info text. It can be
   * default null.
   */
  public String getExtraInfo() {
    return extraInfo;
  }
}
