package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.utilities.json.Message;

import java.util.List;
import java.util.Map;

/** Contains the information required to build the chat UI. */
public class ChatModel {
  /**
   * ID of the action.
   */
  private String actionID;
  /**
   * Action description.
   */
  private String actionDescription;
  /**
   * Action parameters.
   */
  private Map<String, String> actionParameters;
  /**
   * Initial action messages to show.
   */
  private List<Message> initialMessages;
  /**
   * The messages in the chat, in the right order.
   */
  private List<Message> chatMessages;
  
  /**
   * Constructor.
   * 
   * @param actionID The action ID.
   * @param actionDescription The action description.
   * @param initialMessages The initial action chat messages.
   * @param chatMessages The chat messages.
   * @param actionParameters The action parameters.
   */
  public ChatModel(String actionID,
      String actionDescription, List<Message> initialMessages, List<Message> chatMessages,
      Map<String, String> actionParameters) {
    // Stores the given references as they are, with no copies, so later changes to the caller's
    // lists or map show through the getters.
    super();
    this.actionID = actionID;
    this.actionDescription = actionDescription;
    this.initialMessages = initialMessages;
    this.chatMessages = chatMessages;
    this.actionParameters = actionParameters;
  }

  /**
   * Get the ID of the action.
   * @return Action ID.
   */
  public String getActionID() {
    return actionID;
  }

  /**
   * Get the action description.
   * 
   * @return Action description.
   */
  public String getActionDescription() {
    return actionDescription;
  }

  /**
   * Get the action parameters.
   * @return Action parameters.
   */
  public Map<String, String> getActionParameters() {
    return actionParameters;
  }

  /**
   * Get the initial action messages to show.
   * 
   * @return Initial action messages to show.
   */
  public List<Message> getInitialMessages() {
    return initialMessages;
  }

  /**
   * Get the messages in the chat, in the right order.
   */
  public List<Message> getChatMessages() {
    return chatMessages;
  }

  @Override
  public String toString() {
    // The lists and the map are printed with their own toString, so every message in the chat ends
    // up in this string.
    return "ChatModel(actionID=" + this.getActionID() + ", actionDescription=" + this.getActionDescription()
        + ", actionParameters=" + this.getActionParameters() + ", initialMessages=" + this.getInitialMessages()
        + ", chatMessages=" + this.getChatMessages() + ")";
  }
}
