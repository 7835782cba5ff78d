/* Stand-in for the host editor's API type WSOptionsStorage, members called by the plugin only. */
package ro.sync.exml.workspace.api.options;

public interface WSOptionsStorage {
  String getOption(String key, String defaultValue);

  void setOption(String key, String value);

  void addOptionListener(WSOptionListener listener);

  void removeOptionListener(WSOptionListener listener);

  String[] getStringArrayOption(String key, String[] defaultValues);

  void setStringArrayOption(String key, String[] values);

  Object getPersistentObjectOption(String key, Object defaultValue);

  void setPersistentObjectOption(String key, Object value);
}
