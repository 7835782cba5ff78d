package com.valtevik.positron.api.connector.param;

/**
 * Representation for the text field connector parameter.
 * 
 *
 */
public class TextFieldConnectorParam extends FieldConnectorParamBase {
  /**
   * Message displayed when the field is empty.
   */
  private String placeholderText;

  /**
   * Constructor for the text field connector parameter.
   * 
   * @param id      The parameter id. It's used for displaying the provider's
   *                params and also for filtering the SDK options (ex. models
   *                list).
   * @param label   The label diplayed in the left from the text field.
   * @param tooltip The tooltip text. Can be empty or null.
   */
  public TextFieldConnectorParam(String id, String label, String tooltip) {
    // The type is always TEXT_FIELD, and the placeholder starts as null.
    super(id, ConnectorParamType.TEXT_FIELD, label, tooltip);
  }

  /**
   * @return The message displayed when the field is empty.
   */
  public String getPlaceholderText() {
    return placeholderText;
  }

  /**
   * Set the message displayed when the field is empty.
   * 
   * @param placeholderText The message.
   * @return The parameter.
   */
  public TextFieldConnectorParam setPlaceholderText(String placeholderText) {
    // Returns the subclass type for chaining. Call it before setDefaultValue or setEditable, whose
    // base return type hides this setter.
    this.placeholderText = placeholderText;
    return this;
  }
}
