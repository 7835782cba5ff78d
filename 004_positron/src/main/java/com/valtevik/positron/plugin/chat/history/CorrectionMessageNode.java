package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;

/**
 * Represents a node for corrected content sent by the assistant in the message tree.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CorrectionMessageNode extends MessageNode {
  

  /**
   * Default constructor.
   */
  public CorrectionMessageNode() {
    // Default constructor needed for json deserialization
  }
  
  /**
   * Constructs a new instance of {@link CorrectionMessageNode}.
   *
   * @param correctedContent The correctedContent.
   * @param engine The engine.
   */
  public CorrectionMessageNode(String correctedContent, String engine) {
    // Stored as an assistant-role message with a single text part. The "correction" type name in
    // MessageNode maps it back to this class on read.
    super(new Message(RoleType.ASSISTANT, new MessageTextContent(correctedContent)), engine);
  }
}
