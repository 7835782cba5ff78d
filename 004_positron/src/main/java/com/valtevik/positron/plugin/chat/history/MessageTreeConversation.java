package com.valtevik.positron.plugin.chat.history;

import java.util.ArrayList;
import java.util.List;

/**
 * A message tree conversation.
 *
 */
public class MessageTreeConversation {
  
  /**
   * MessageNodes that form a conversation.
   */
  List<MessageNode> messageNodes = new ArrayList<>();
  
  /**
   * Represents the path to the last message of the conversation.
   */
  List<Integer> messagesIndexPath = new ArrayList<>();
  
  /**
   * Constructor.
   *
   * @param messages The MessageNodes.
   * @param messagesIndexPath messagesIndexPath
   */
  public MessageTreeConversation(List<MessageNode> messages, List<Integer> messagesIndexPath) {
    // Both lists are kept as given, without copying. Only the getters copy. When built by
    // findNewestConversation, the path holds one child index per node in messageNodes.
    messageNodes = messages;
    this.messagesIndexPath = messagesIndexPath;
  }

  /**
   * @return a copy of Messages.
   */
  public List<MessageNode> getMessages() {
    return new ArrayList<MessageNode>(messageNodes);
  }

  /**
   * @return a copy of the messagesIndexPath
   */
  public List<Integer> getMessagesIndexPath() {
    return new ArrayList<Integer>(messagesIndexPath);
  }
  
}
