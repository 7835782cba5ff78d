/*
 * Holds a message and its type, which Jackson writes as the "message" and "type" JSON fields.
 * Subclasses fix the type through the constructor and add their own fields.
 */
package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.Message;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessageBase {

  @JsonProperty("message")
  private Message message;
  
  /**
   * Set only in the constructor, since there is no setter; it tells the client how to read the
   * message.
   */
  @JsonProperty("type")
  private ChatMessageType type;

  public Message getMessage() {
    return this.message;
  }

  public ChatMessageType getType() {
    return this.type;
  }

  @Override
  public String toString() {
    return "ChatMessageBase(message=" + this.getMessage() + ", type=" + this.getType() + ")";
  }

  /**
   * Constructor.
   * 
   * @param message The chat message content.
   * @param type The type of the chat message.
   */
  public ChatMessageBase(Message message, ChatMessageType type) {
    this.message = message;
    this.type = type;
  }
  
}
