package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * DTO for a message.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "role", visible = true)
@JsonSubTypes({
  // Jackson picks the subclass from the existing "role" property. Assistant and tool roles get
  // their own types; all other listed roles stay plain Message. With visible=true, the role field
  // is still filled.
  @JsonSubTypes.Type(value = AssistantMessage.class, name = "assistant"),
  @JsonSubTypes.Type(value = ToolCallResponseMessage.class, name = "tool"),
  @JsonSubTypes.Type(value = Message.class, name = "system"),
  @JsonSubTypes.Type(value = Message.class, name = "developer"),
  @JsonSubTypes.Type(value = Message.class, name = "user"),
  })
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class Message {

  @JsonProperty("role")
  private RoleType role;
    
  /**
   * The content of the message.
   */
  @JsonProperty("content")
  @JsonSerialize(using = MessageContentSerializer.class)
  @JsonDeserialize(using = MessageContentDeserializer.class)
  private List<MessageContent> content;
  
  /**
   * Default constructor required for deserialization.
   */
  public Message() {
  }
  
  /**
   * Constructor.
   * @param role    The role.
   * @param content The content.
   */
  public Message(RoleType role, MessageContent content) {
    this.role = role;
    // Wraps the single item in a new mutable list, so more content can be added later.
    this.content = new ArrayList<>();
    this.content.add(content);
  }
  
  /**
   * Constructor.
   * @param role      The role.
   * @param content   The content.
   */
  public Message(RoleType role, List<MessageContent> content) {
    this.role = role;
    // Copies the list, so later changes to the caller's list do not reach this message. A null
    // list throws NullPointerException.
    this.content = new ArrayList<>(content);
  }
  
  /**
   * @param content the content to set
   */
  public void setContent(List<MessageContent> content) {
    // Unlike the constructor, this stores the given list without copying it.
    this.content = content;
  }

  /**
   * @return the role
   */
  public RoleType getRole() {
    return this.role;
  }
  
  /**
   * @return the content.
   */
  public List<MessageContent> getContent() {
    return this.content;
  }
}
