package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.TokensUsageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a node in the message tree with a message and their children messages.
 *
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "type"
)
@JsonSubTypes({
    // These names are persisted in the saved history. Renaming one stops existing entries from
    // mapping back to their subclass.
    @JsonSubTypes.Type(value = ToolsMessageNode.class, name = "tools"),
    @JsonSubTypes.Type(value = ValidationErrorMessageNode.class, name = "validation_error"),
    @JsonSubTypes.Type(value = CorrectionMessageNode.class, name = "correction"),
    @JsonSubTypes.Type(value = MetadataMessageNode.class, name = "metadata")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageNode {
  
  /**
   * The message stored in this node.
   */
  @JsonProperty("message")
  private Message message;
  
  /**
   * The children of the message stored in this node.
   */
  @JsonProperty("contentNodes")
  private List<MessageNode> contentNodes = new ArrayList<>();
  
  /**
   * The engine stored in this node.
   */
  @JsonProperty("engine")
  private String engine;

  /**
   * The tokens used to generate the message, <code>null</code> when unknown.
   */
  @JsonProperty("tokensUsage")
  private TokensUsageInfo tokensUsage;
  
  /**
   * Default constructor. 
   * Constructs a MessageNode with a null content.
   */
  public MessageNode() {
    // Used by Jackson. The fields are then filled from the JSON properties.
    this(null, null);
  }

  /**
   * Constructs a new instance of {@link MessageNode}.
   *
   * @param message The message.
   * @param engine The engine.
   */
  public MessageNode(Message message, String engine) {
    this.message = message;
    this.engine = engine;
  }

  /**
   * Adds a new child node.
   * 
   * @param child the child node to add 
   */
  public void addChild(MessageNode child) {
    // Children keep insertion order, and tree paths are indices into this list. Removing or
    // reordering children would make stored paths point to other nodes.
    contentNodes.add(child);
  }
  
  @Override
  public String toString() {
    return String.format("MessageNode [message=%s, childNodes=%s]", message, contentNodes);
  }

  /**
   * @return the message
   */
  public Message getMessage() {
    return message;
  }

  /**
   * @return the contentNodes
   */
  public List<MessageNode> getContentNodes() {
    // Returns the live list, not a copy, so changes made by callers alter the tree.
    return contentNodes;
  }
  
  /**
   * @return the engine
   */
  public String getEngine() {
    return engine;
  }

  /**
   * @param tokensUsage The tokens used to generate the message.
   */
  public void setTokensUsage(TokensUsageInfo tokensUsage) {
    this.tokensUsage = tokensUsage;
  }
}
