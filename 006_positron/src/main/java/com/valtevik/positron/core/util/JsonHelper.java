package com.valtevik.positron.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.valtevik.positron.connector.util.ReactiveUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides JSON-related utility methods, such as serialization and 
 * deserialization methods and methods for constructing Jackson's {@link JavaType}s.
 *
 */
public final class JsonHelper {
  
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JsonHelper.class);
  
  /**
   * JSON object mapper.
   */
  private final ObjectMapper mapper;
  
  /**
   * Private JSON helper constructor
   */
  private JsonHelper() {
    mapper = ReactiveUtil.defaultObjectMapper();
  }
  
  /**
   *
   * Singleton holder.
   * Is instantiated only when a call to {@link JsonHelper#getInstance()} happens
   *
   */
  private static final class SingletonHelper {

    /**
     * The holder class is initialized by the JVM on the first getInstance() call. This makes
     * creating the single instance lazy and thread-safe without locking.
     */
    static final JsonHelper INSTANCE = new JsonHelper();

  }

  /**
   * Get the single instance of the helper.
   * 
   * @return The instance.
   */
  public static JsonHelper getInstance() {
    return SingletonHelper.INSTANCE;
  }
  
  /**
   * Serialize the given object to JSON.
   * 
   * @param value The object to serialize.
   * @return The corresponding JSON {@link String}.
   */
  public String toJSON(final Object value) {
    // Stays null when serialization fails, so callers must handle a null result.
    String toReturn = null;
    
    try {
      toReturn = mapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // The error is logged, not thrown, and the method returns null.
      LOGGER.error(e.getMessage(), e);
    }
    
    return toReturn;
  }
  
  /**
   * Deserialization the given JSON to the given type.
   * 
   * @param json      The JSON to deserialize.
   * @param valueType The type to deserialize to.
   * @return The corresponding object.
   */
  public <T> T toObject(final String json, final JavaType valueType) {
    T toReturn = null;
    
    try {
      // On a parse or mapping failure the error is logged and null is returned. Callers cannot
      // tell this apart from a JSON "null" value.
      toReturn = mapper.readValue(json, valueType);
    } catch (JsonProcessingException e) {
      LOGGER.error(e.getMessage(), e);
    }
    
    return toReturn;
  }

  /**
   * Utility method for constructing Jackson's {@link JavaType} objects.
   * 
   * @param collectionType  The collection type.
   * @param elementType     The container's element's type.
   * @return                The constructed {@link JavaType}.
   */
  public <C extends Collection, E> CollectionType constructCollectionType(Class<C> collectionType, Class<E> elementType) {
    // For example, (List.class, String.class) gives the type for List<String>, which can be passed
    // to toObject.
    return mapper.getTypeFactory().constructCollectionType(collectionType, elementType);
  }
}
