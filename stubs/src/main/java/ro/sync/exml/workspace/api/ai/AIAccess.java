/* Stand-in for the host editor's API type AIAccess: the AI the host's application API calls, set by the plugin. */
package ro.sync.exml.workspace.api.ai;

import java.io.IOException;
import java.util.Map;

public interface AIAccess {
  /**
   * Runs the plugin's AI action with the ID.
   */
  void invokeAIAction(String actionId) throws IOException;

  /**
   * @param actionId   The action, null for the plugin's API action.
   * @param messages   The messages, a JSON array.
   * @param parameters The parameters, or null.
   *
   * @return The AI's answer.
   */
  String invokeAI(String actionId, String messages, Map<String, Object> parameters) throws IOException;
}
