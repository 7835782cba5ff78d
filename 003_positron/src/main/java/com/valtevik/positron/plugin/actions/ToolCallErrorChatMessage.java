/*
 * Carries a tool call failure with the TOOL_CALL_ERROR type and adds an isFatal flag, written
 * under that JSON name.
 */
package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.Message;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallErrorChatMessage extends ChatMessageBase {

  /**
   * Set only through the constructor; the class has no no-argument constructor and no setter.
   */
  @JsonProperty("isFatal")
  private boolean isFatal;
  
	/**
	 * Constructor
	 * @param message
	 */
	public ToolCallErrorChatMessage(Message message, boolean isFatal) {
		super(message, ChatMessageType.TOOL_CALL_ERROR);
		this.isFatal = isFatal;
	}

	public boolean isFatal() {
	  return isFatal;
	}
  
  @Override
  public String toString() {
    return "ToolCallErrorChatMessage(isFatal="+isFatal +")";
  }
}
