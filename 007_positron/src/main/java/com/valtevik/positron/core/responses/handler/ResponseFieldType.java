/*
 * Display kinds for response fields, chosen by the field name's mapping.
 */
package com.valtevik.positron.core.responses.handler;

public enum ResponseFieldType {

  LIST,
  CODEBLOCK,
  TEXT;
}
