package com.valtevik.positron.plugin.chat.utils;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.ToolCallInfo;
import com.valtevik.positron.plugin.chat.history.ToolsMessageNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat logic shared by the chat panels of the plugins.
 */
public class ChatCommonUtil {

  /**
   * Hidden constructor.
   */
  private ChatCommonUtil() {
  }

  /**
   * Removes from the conversation messages the assistant reply found at the given path, so that
   * this reply is requested again.
   * 
   * @param pathToNode   The path of the reply to regenerate.
   * @param chatMessages The conversation messages up to that reply.
   * @param chatModel    The chat model.
   */
  public static void removeLastAssistantMessage(List<Integer> pathToNode, List<MessageNode> chatMessages, ChatModel chatModel) {
    chatMessages.remove(chatModel.getLastMessageNodeInPath(pathToNode));
  }

  /**
   * Each tool node is flattened into its call message followed by its responses, in order. Nodes
   * without a message and calls without a response are skipped.
   * 
   * @param chatMessages The conversation messages.
   * @param engine       The engine the messages are sent to.
   * 
   * @return The messages to send to the AI.
   */
  public static List<Message> extractMessageToSendToAI(List<MessageNode> chatMessages, String engine) {
    List<Message> messages = new ArrayList<>();
    for (MessageNode node : chatMessages) {
      if (node.getMessage() != null) {
        messages.add(node.getMessage());
        if (node instanceof ToolsMessageNode) {
          for (ToolCallInfo callInfo : ((ToolsMessageNode) node).getToolCallsInfos()) {
            ToolCallResponseMessage response = callInfo.getToolCallResponsesMessages();
            if (response != null) {
              messages.add(response);
            }
          }
        }
      }
    }
    return messages;
  }

  /**
   * @param regenerationModel     The model that regenerates the reply, <code>null</code> for the usual one.
   * @param isRegenerateResponse  <code>true</code> when a reply is regenerated.
   * @param actionParameters      The parameters of the conversation's action.
   * 
   * @return The parameters, copied with the imposed model when a reply is regenerated with another model.
   */
  public static Map<String, String> createActionParamsForRegeneration(String regenerationModel, boolean isRegenerateResponse,
      Map<String, String> actionParameters) {
    Map<String, String> params = actionParameters;
    if (isRegenerateResponse && regenerationModel != null) {
      params = actionParameters != null ? new HashMap<>(actionParameters) : new HashMap<>();
      params.put("imposed.engine.model", regenerationModel);
    }
    return params;
  }
}
