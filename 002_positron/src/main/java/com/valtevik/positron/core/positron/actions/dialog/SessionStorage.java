package com.valtevik.positron.core.positron.actions.dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for temporary storage of session scoped data.
 */
public class SessionStorage {
  /**
   * Specific keys used for temporary storage of session-scoped data.
   */
  public static final String KEY_USER_INPUT_GENERATE_FILE = "key.user.input.generate.file";
  
  private SessionStorage() {
    // To prevent any instances of this class.
  }
  
  /**
   * Implements the Thread Safe Singleton Pattern (Bill Pugh)
   */
  private static class SingletoneHelper {
    /**
     * The holder class is initialized on the first call to getInstance, and the JVM's class
     * initialization guarantees that exactly one instance is created.
     */
    private static final SessionStorage INSTANCE = new SessionStorage();
  }

  /**
   * Factory method for retrieving the instance of this class.
   *
   * @return the instance.
   */
  public static SessionStorage getInstance() {
    return SingletoneHelper.INSTANCE;
  }
  
  /**
   * Values live as long as the single instance, so they carry across dialogs for the rest of the
   * session. Setting an existing key replaces its value.
   */
  private final Map<String, String> internalProperties = new HashMap<>();
  
  /**
   * Retrieve a value by the specified key, if it exists or, null otherwise.
   * 
   * @param key  The value of the key.
   * 
   * @return the value of the key.
   */
  public String getValue(String key) {
    return internalProperties.get(key);
  }
  
  /**
   * Associate a value to a key.
   * 
   * @param key    The value of the key.
   * @param value  The value.
   */
  public void setValue(String key, String value) {
    internalProperties.put(key, value);
  }
}
