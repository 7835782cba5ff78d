package com.valtevik.positron.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for JSON encode/decode operations.
 *  
 */
public final class JsonHelper {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JsonHelper.class);

  /**
   * JSON encode/decode object.
   */
  private final ObjectMapper mapper;

  /**
   * Default construtor, not accessible. Please use the {@code getInstance} method.
   */
  private JsonHelper() {
    // Uses the same default mapper configuration as the AI requests.
    mapper = AIRequestUtil.defaultObjectMapper();
  }
  
  /**
   * Lazy loading for the instance.
   *
   */
  private static final class SingletonHelper {
     /**
      * Holder idiom: the instance is created on the first getInstance call, and class
      * initialization makes that thread-safe.
      */
     static final JsonHelper INSTANCE = new JsonHelper();
  }

  /**
   * @return The singleton instance of this class representing JSON helper class used for (de)serialization to/from JSON.
   */
  public static JsonHelper getInstance() {
    return SingletonHelper.INSTANCE;
  }
  
  /**
   * Encode the target object to the JSON representation.
   * 
   * @param value   - object to be encoded.
   * @return        - The JSON representation of the object if the object was encoded, {@code null} otherwise 
   *                  (because an exception occurred which is logged internally).
   */
  public String toJSON(Object value) {
    String toReturn = null;
    try {
      // Failures are logged and give null, so callers must check for null.
      toReturn = mapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return toReturn;
  }

  /**
   * Decode the JSON string to the target object.
   * 
   * @param <T>       Type of the decoded object.
   * @param json      The JSON object
   * @param valueType The class of type {@code T}
   * @return          The object obtained by deserialising the JSON object if successful, {@code null} otherwise
   *                  (if an exception occurred, it will be logged internally).
   */
  @SuppressWarnings("unchecked")
  public <T> T toObject(String json, JavaType valueType) {
    T toReturn = null;

    // Null or empty input gives null without parsing. The cast is unchecked, so a wrong T shows up
    // as ClassCastException in the caller.
    if (json != null && !json.isEmpty()) {
      try {
        toReturn = (T) mapper.readValue(json, valueType);
      } catch (JsonProcessingException e) {
          LOGGER.error(e.getMessage(), e);
      }
    }
    return toReturn;
  }

  /**
   * Construct a Java type object dynamically from a collection type and an element type.
   * 
   *
   * @param <C> collection type (must extend Collection)
   * @param <E> element type within the collection
   * 
   * @param collectionType    Type of the collection (Collection)
   * @param elementType       Type of the element
   * 
   * @return Constructed Java type object to be used in {@link #toObject(String, JavaType)} 
   */
  public <C extends Collection<?>, E> CollectionType constructCollectionType(
      Class<C> collectionType, Class<E> elementType) {
    // For example, List.class and a DTO class give the type List of that DTO, for use with
    // toObject.
    return mapper.getTypeFactory().constructCollectionType(collectionType, elementType);
  }
}
