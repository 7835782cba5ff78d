package com.valtevik.positron.actions.dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to store user provided content for generating files.
 */
public class SessionStorage {

	/**
	 * The key to store provided content.
	 */
	public static final String KEY_USER_INPUT_GENERATE_FILE = "key.user.input.generate.file";

	/**
	 * Private constructor, use {@link #getInstance()}.
	 */
	private SessionStorage() {

	}

	/**
	 * Holds the singleton instance
	 */
	private static class SingletoneHelper {
		/**
		 * Holder idiom: the instance is created on the first getInstance() call. JVM class
		 * initialization yields exactly one instance even when first calls run concurrently.
		 */
		private static final SessionStorage INSTANCE = new SessionStorage();
	}

	/**
	 * Retrieve the single instance of the class
	 * 
	 * @return The instance
	 */
	public static SessionStorage getInstance() {
		return SingletoneHelper.INSTANCE;
	}

	/**
	 * Keeps in session storage
	 */
	private final Map<String, String> internalProperties = new HashMap<>();

	/**
	 * @param key The key
	 * @return The value associated with the specified key.
	 */
	public String getValue(String key) {
		return internalProperties.get(key);
	}

	/**
	 * Sets an entry.
	 * 
	 * @param key   The key
	 * @param value The value.
	 */
	public void setValue(String key, String value) {
		// Values last only for the running JVM. Setting an existing key replaces the earlier
		// value.
		internalProperties.put(key, value);
	}
}
