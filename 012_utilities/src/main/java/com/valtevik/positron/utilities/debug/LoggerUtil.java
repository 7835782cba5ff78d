package com.valtevik.positron.utilities.debug;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtevik.positron.utilities.AIRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats objects and request bodies for the debug log.
 */
public class LoggerUtil {

  private static final Logger logger = LoggerFactory.getLogger(LoggerUtil.class.getName());

  private LoggerUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param value The object to write.
   * @return The object as indented JSON, or its <code>toString()</code> when it cannot be written.
   */
  public static String writeValueAsPrettyJsonString(Object value) {
    try {
      return AIRequestUtil.defaultObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(value);
    } catch (JsonProcessingException e) {
      logger.debug(e.getMessage(), e);
      return String.valueOf(value);
    }
  }

  /**
   * Keeps the user's conversation out of the log: a JSON body's "messages" are replaced by their
   * count.
   *
   * @param body The request or response body.
   * @return The body without the message texts; a body that is not a JSON object is returned as is.
   */
  public static String filterMessagesFromRequestBody(String body) {
    String toReturn = body;
    try {
      JsonNode node = AIRequestUtil.defaultObjectMapper().readTree(body);
      if (node instanceof ObjectNode && node.has("messages")) {
        ((ObjectNode) node).put("messages", "[" + node.get("messages").size() + " messages]");
        toReturn = node.toString();
      }
    } catch (JsonProcessingException | IllegalArgumentException e) {
      // Not JSON: nothing to filter.
    }
    return toReturn;
  }
}
