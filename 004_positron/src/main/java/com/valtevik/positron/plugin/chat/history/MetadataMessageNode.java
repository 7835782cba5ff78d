package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.api.connector.dto.Message;

/**
 * A node of the message tree that holds metadata about the conversation. No panel shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMessageNode extends MessageNode {

  /**
   * Used by Jackson.
   */
  public MetadataMessageNode() {
    super();
  }

  /**
   * @param message The metadata message sent to the AI.
   */
  public MetadataMessageNode(Message message) {
    super(message, null);
  }
}
