package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.api.connector.dto.Message;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorChatMessage extends ChatMessageBase {

  private Map<String, String> errorMessageLinks;
  
  /**
   * Used by Jackson serialization.
   */
  public ErrorChatMessage() {
    super(null, ChatMessageType.ERROR);
  }
 
  /**
   * Constructor.
   * @param message Error message
   * @param errorType Error type
   * @param errorMessageLinks Map of link titles to url
   */
  public ErrorChatMessage(Message message, ChatMessageType errorType, Map<String, String> errorMessageLinks) {
    super(message, errorType);
    this.errorMessageLinks = errorMessageLinks;
  }

  public Map<String, String> getErrorMessageLinks() {
    return errorMessageLinks;
  }

  @Override
  public String toString() {
    return "ErrorChatMessage(errorMessageLinks=" + this.getErrorMessageLinks() + ")";
  }
}
