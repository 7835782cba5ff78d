package com.valtevik.positron.connector.api;

/**
 * Kinds of input widget an AIConnectorParam can declare.
 */
public enum AIConnectorParamType {
	TEXT_FIELD, CHECK_BOX, COMBO_BOX, PASSWORD_TEXT_FIELD, KEY_VALUE_TABLE;
}
