/* Stand-in for the host editor's API type SerializableLinkedHashMap, members called by the plugin only. */
package ro.sync.options;

public class SerializableLinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
  public SerializableLinkedHashMap() {
    super();
  }
}
