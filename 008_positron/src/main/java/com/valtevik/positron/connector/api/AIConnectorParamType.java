/*
 * Enumerates the kinds of editor control a connector parameter can use.
 */
package com.valtevik.positron.connector.api;

public enum AIConnectorParamType {
  TEXT_FIELD,
  CHECK_BOX,
  COMBO_BOX,
  PASSWORD_TEXT_FIELD,
  KEY_VALUE_TABLE
}
