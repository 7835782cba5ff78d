package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.api.connector.dto.Message;

/**
 * A message shown in the chat conversation, with its type.
 */
public class ChatMessage {

  /**
   * The message type.
   */
  public enum MessageType {
    /**
     * A regular message.
     */
    NORMAL,
    /**
     * An error message.
     */
    ERROR
  }

  private final Message message;
  private final MessageType type;

  /**
   * Constructor for a regular message.
   * 
   * @param message The message.
   */
  public ChatMessage(Message message) {
    this(message, MessageType.NORMAL);
  }

  /**
   * Constructor.
   * 
   * @param message The message.
   * @param type The message type.
   */
  public ChatMessage(Message message, MessageType type) {
    this.message = message;
    this.type = type;
  }

  public Message getMessage() {
    return message;
  }

  public MessageType getType() {
    return type;
  }
}
