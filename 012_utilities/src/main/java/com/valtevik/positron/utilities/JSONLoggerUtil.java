package com.valtevik.positron.utilities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods used to handle the logging of JSON structures. 
 *
 */
public class JSONLoggerUtil {

  private JSONLoggerUtil() {}

  private static final Logger logger = LoggerFactory.getLogger(JSONLoggerUtil.class.getName());

  /**
   * One mapper shared by all calls.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();
  
  /**
   * Log the given map as pretty-printed JSON, when debug logging is enabled.
   * 
   * @param message An optional message logged before the map.
   * @param params The map to log.
   */
  public static void debugMap(String message, Map<String, Object> params) {
    // Skipping this when debug is off avoids serializing large payloads for nothing.
    if(logger.isDebugEnabled()) {
      if(message != null) {
        logger.debug(message);
      }
      // Serialization failures are logged as warnings rather than thrown, so logging never stops a
      // request.
      try {
        String asString = dump(params);
        logger.debug(asString);
      } catch(JsonProcessingException e) {
        // Log an exception as a warning.
        logger.warn(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Dump the JSON params
   * 
   * @param params Map
   * @return prettyprinted string
   */
  private static String dump(Map<String, Object> params) 
      throws JsonProcessingException {
    return objectMapper.writerWithDefaultPrettyPrinter()
        .writeValueAsString(params);
  }
}
