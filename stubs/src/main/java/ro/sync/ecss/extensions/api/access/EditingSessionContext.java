/* Stand-in for the web host's API type ro.sync.ecss.extensions.api.access.EditingSessionContext, members called by the plugin only. */
package ro.sync.ecss.extensions.api.access;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes kept for one editing session of a document in the web editor.
 */
public class EditingSessionContext {

  /**
   * The attributes.
   */
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  /**
   * @param name The attribute name.
   *
   * @return The attribute value, or null.
   */
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * Sets an attribute. A null value removes it.
   *
   * @param name  The attribute name.
   * @param value The attribute value.
   */
  public void setAttribute(String name, Object value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }
}
