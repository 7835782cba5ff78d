/*
 * Represents one chat message as a role plus a list of content parts; Jackson picks the class from
 * the role value when reading, and custom classes convert the content list.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

/**
 * When reading, assistant and tool pick subclasses, while system and user stay on this class;
 * visible keeps the role field filled as well.
 */
@JsonTypeInfo(use = Id.NAME, include = As.EXISTING_PROPERTY, property = "role", visible = true)
@JsonSubTypes({ @Type(value = AssistantMessage.class, name = "assistant"),
  @Type(value = ToolCallResponseMessage.class, name = "tool"), @Type(value = Message.class, name = "system"),
  @Type(value = Message.class, name = "user"), })
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class Message {
  @JsonProperty("role")
  private RoleType role;

  @JsonProperty("content")
  @JsonSerialize(using = MessageContentSerializer.class)
  @JsonDeserialize(using = MessageContentDeserializer.class)
  private List<MessageContent> content;

  public Message() {
    // empty constructor for deserialisation
  }

  // Wraps the single part in a new mutable list so more parts can be added later.
  public Message(RoleType role, MessageContent content) {
    this.role = role;
    this.content = new ArrayList<>();
    this.content.add(content);
  }

  // Copies the list, so later changes to the caller's list do not reach this message; a null list
  // throws.
  public Message(RoleType role, List<MessageContent> content) {
    this.role = role;
    this.content = new ArrayList<>(content);
  }

  // Keeps the given list itself, unlike the list constructor, so caller and message share it.
  public void setContent(List<MessageContent> content) {
    this.content = content;
  }

  public RoleType getRole() {
    return role;
  }

  public List<MessageContent> getContent() {
    return content;
  }
}
