/* Stand-in for the host editor's global options (ro.sync.exml.options.Options): boolean properties kept in memory,
   members called by the plugin only. */
package ro.sync.exml.options;

import java.util.HashMap;
import java.util.Map;

public class Options {
  private static final Options INSTANCE = new Options();
  private final Map<String, Boolean> booleans = new HashMap<>();

  public static Options getInstance() {
    return INSTANCE;
  }

  public synchronized boolean getBooleanProperty(String key) {
    return booleans.getOrDefault(key, false);
  }

  public synchronized void setBooleanProperty(String key, boolean value) {
    booleans.put(key, value);
  }
}
