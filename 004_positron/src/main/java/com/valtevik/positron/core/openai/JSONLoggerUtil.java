package com.valtevik.positron.core.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that log maps as pretty-printed JSON at debug level.
 */
public class JSONLoggerUtil {

  /**
   * Private constructor to disallow instantiation.
   */
  private JSONLoggerUtil() {
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(JSONLoggerUtil.class.getName());
  
  /**
   * Object mapper used to serialize JSON.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Utility debug method to listMap.
   * @param message : the message
   * @param params : the map
   */
  public static void debugMap(String message, Map<String, Object> params) {
    // Serialization runs only when debug logging is on, so the cost is paid only when the output
    // is kept.
    if (logger.isDebugEnabled()) {
      if (message != null) {
        logger.debug(message);
      }

      try {
        String asString = dump(params);
        logger.debug(asString);
      } catch (JsonProcessingException e) {
        // A serialization failure is logged as a warning and never reaches the caller.
        logger.warn(e.getMessage(), e);
      }
    }
  }

  /**
   * Dump the given JSON into a string.
   * 
   * @param params
   *                 JSON object.
   * @return dump of JSON object
   * @throws JsonProcessingException When the object cannot be serialized.
   */
  public static String dump(Map<String, Object> params) throws JsonProcessingException {
    // Pretty printing spreads the output over several lines, one field per line.
    return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(params);
  }

}
