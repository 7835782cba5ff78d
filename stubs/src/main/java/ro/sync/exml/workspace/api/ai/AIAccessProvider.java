/* Stand-in for the host editor's API type that holds the AIAccess a plugin installs. */
package ro.sync.exml.workspace.api.ai;

public interface AIAccessProvider {
  void setAIAccess(AIAccess access);

  AIAccess getAIAccess();
}
