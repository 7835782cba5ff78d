package com.valtevik.positron.connector.api.claude;

/**
 * The types of the content parts of Claude messages.
 */
public enum ClaudeMessageContentType {
  TEXT,
  IMAGE,
  TOOL_USE,
  TOOL_RESULT,
  INPUT_JSON_DELTA
}
