package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.Message;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessage extends ChatMessageBase {
  
  @JsonProperty("extraDetails")
  private ChatMessageExtraDetails extraDetails;
  
  /**
   * Used by Jackson serialization.
   */
  public ChatMessage() {
    super(null, ChatMessageType.NORMAL);
  }
  
  /**
   * Constructor
   * 
   * @param message       Chat message.
   * @param extraDetails  Extra information provided by the model, 
   *                      like usage credits notification status.
   */
  public ChatMessage(Message message, ChatMessageExtraDetails extraDetails) {
    super(message, ChatMessageType.NORMAL);
    this.extraDetails=extraDetails;
  }
  
  /**
   * @return  The extra details.
   */
  public ChatMessageExtraDetails getExtraDetails() {
    return extraDetails;
  }
  
  @Override
  public String toString() {
    return "ChatMessage(extraDetails=" + this.getExtraDetails() + ")";
  }
}
