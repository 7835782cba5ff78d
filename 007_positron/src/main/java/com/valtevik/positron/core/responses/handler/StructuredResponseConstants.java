/*
 * Maps JSON field names to display kinds; content of unmapped fields inside JSON is not shown.
 */
package com.valtevik.positron.core.responses.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Constante pentru procesarea răspunsurilor.
 */
public class StructuredResponseConstants {

  private StructuredResponseConstants() {

  }

  /**
   * Only the innermost open field's name is looked up, not its parents' names.
   */
  protected static final Map<String, ResponseFieldType> RESPONSE_FIELDS = new HashMap<>();

  static {
    RESPONSE_FIELDS.put("codeblock", ResponseFieldType.CODEBLOCK);
    RESPONSE_FIELDS.put("details", ResponseFieldType.TEXT);
  }

}
