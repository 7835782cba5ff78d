/* Stand-in for the host editor's internal type NotifyableMap: the preferences store, members called by the plugin only. */
package ro.sync.options;

public interface NotifyableMap {
  String[] getStringArrayProperty(String key);

  void setStringArrayProperty(String key, String[] values);

  /**
   * @return The stored objects, as an array of the given component type.
   */
  Object[] getObjectArrayProperty(String key, Class<?> componentType);

  void setObjectArrayProperty(String key, Object[] values);
}
