/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.webapp.SessionStore, members called by the plugin only. */
package ro.sync.ecss.extensions.api.webapp;

/**
 * Values kept by the web host per user session.
 */
public interface SessionStore {

  /**
   * @return The value stored under the key for the session, or null.
   */
  Object get(String sessionId, String key);

  /**
   * Stores a value for the session.
   */
  void put(String sessionId, String key, Object value);

  /**
   * Stores a value for the session without refreshing the session cookie.
   */
  void putWithoutSessionCookieRefresh(String sessionId, String key, Object value);

  /**
   * Removes the value stored under the key for the session.
   */
  void remove(String sessionId, String key);
}
