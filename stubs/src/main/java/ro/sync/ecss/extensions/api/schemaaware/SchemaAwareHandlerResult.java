/* Stand-in for the host editor's API type SchemaAwareHandlerResult, members called by the plugin only. */
package ro.sync.ecss.extensions.api.schemaaware;

public interface SchemaAwareHandlerResult {
  /**
   * @return The result stored under the key, e.g. "result.id.handle.insert.fragment.offset".
   */
  Object getResult(String key);
}
