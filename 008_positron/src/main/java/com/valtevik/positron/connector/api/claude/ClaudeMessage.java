/*
 * Maps a Claude message to and from JSON as a role plus a list of content parts, ignoring unknown
 * JSON properties.
 */
package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.RoleType;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ClaudeMessage {
  
  @JsonProperty("role")
  private RoleType role;

  @JsonProperty("content")
  private List<ClaudeMessageContent> content;
  
  /**
   * Needed by Jackson, which creates the object and then fills the annotated fields.
   */
  public ClaudeMessage() {
    
  }

  public ClaudeMessage(RoleType role, ClaudeMessageContent content) {
    super();
    this.role = role;
    this.content = new ArrayList<>();
    this.content.add(content);
  }

  public ClaudeMessage(RoleType role, List<ClaudeMessageContent> content) {
    super();
    this.role = role;
    // The copy keeps later changes to the caller's list out of this message.
    this.content = new ArrayList<>(content);
  }

  public RoleType getRole() {
    return role;
  }

  /**
   * Returns the internal list itself, so edits through it change this message.
   */
  public List<ClaudeMessageContent> getContent() {
    return content;
  }

  @Override
  public String toString() {
    return "ClaudeMessage(role=" + this.getRole() + ", content=" + this.getContent() + ")";
  }

}
