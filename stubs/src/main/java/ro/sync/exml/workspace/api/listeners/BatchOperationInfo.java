/* Stand-in for the host editor's API type BatchOperationInfo, members called by the plugin only. */
package ro.sync.exml.workspace.api.listeners;

public class BatchOperationInfo {
  public enum Type {
    REPLACE_ALL
  }

  private final Type type;

  public BatchOperationInfo(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
