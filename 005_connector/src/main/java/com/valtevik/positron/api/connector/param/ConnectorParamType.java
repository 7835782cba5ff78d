package com.valtevik.positron.api.connector.param;

/**
 * Supported parameter types.
 */
public enum ConnectorParamType {
  /**
   * A [key, value] on the same line parameter, with the key on the left side of the text field and the value on the
   * right side.
   */
  TEXT_FIELD,
  /**
   * A [ key - value ] on the same line parameter, with the key displayed on a check box label and the value being
   * either 'true' or 'false' text.
   * <strong>Meaning of keys: </strong> Seen and filled by user
   */
  CHECK_BOX,
  /**
   * A [ key - value ] on the same line parameter, with "key" displayed as a label and from which the user chooses one
   * value from a given list associated to "key" and which is stored as "value".
   * <strong>Meaning of keys: </strong> Seen and filled by user
   */
  COMBO_BOX,
  /**
   * A combo box from which the user chooses one of the models listed by the connector.
   */
  MODEL_COMBO_BOX,
  /**
   * A [ key - value] parameter displayed as a password field (hidden value).
   */
  PASSWORD_TEXT_FIELD,
  /**
   * A multi lane parameter that displays some text and an optional hyperlink.
   */
  INFO_MULTILANE_LABEL,
  /**
   * keys , or labels are provided by implementor, web-service . Values are entered by user
   */
  KEY_VALUE_TABLE;
}
