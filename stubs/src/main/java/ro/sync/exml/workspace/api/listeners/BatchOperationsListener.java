/* Stand-in for the host editor's API type BatchOperationsListener, members called by the plugin only. */
package ro.sync.exml.workspace.api.listeners;

public interface BatchOperationsListener {
  void operationAboutToStart(BatchOperationInfo info);

  void aboutToModifyResource(BatchOperationInfo info, java.net.URL resource);

  void resourceModified(BatchOperationInfo info, java.net.URL resource);

  void operationFinished(BatchOperationInfo info);
}
