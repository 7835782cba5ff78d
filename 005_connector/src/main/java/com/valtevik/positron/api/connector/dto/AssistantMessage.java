package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mesaj de la rolul asistent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssistantMessage extends Message {
  /**
   * Tool calls.
   */
  @JsonProperty("tool_calls")
  private List<CompletionToolCall> toolCalls;
  
  /**
   * Constructor default
   */
  public AssistantMessage() {
    // Starts with an empty content list, and tool calls stay null.
    super(RoleType.ASSISTANT, new ArrayList<>());
  }

  /**
   * Constructor.
   * 
   * @param toolCalls Tull calls.
   * @param content Continut 
   */
  public AssistantMessage(List<CompletionToolCall> toolCalls, String content) {
    // A null or empty text gives an empty content list rather than a blank text part.
    // Arrays.asList is fixed-size, but Message copies it into a new list.
    super(RoleType.ASSISTANT, content!=null && !content.isEmpty()?Arrays.asList(new MessageTextContent(content)):new ArrayList<>());
    // The tool call list is stored as given and is not copied.
    this.toolCalls = toolCalls;
  }
  
  /**
   * Constructor.
   * 
   * @param toolCalls Tull calls.
   * @param content Continut 
   */
  public AssistantMessage(List<CompletionToolCall> toolCalls, List<MessageContent> content) {
    // Message copies this list; a null list throws NullPointerException there.
    super(RoleType.ASSISTANT, content);
    this.toolCalls = toolCalls;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.valtevik.positron.api.connector.dto.Message#toString()
   */
  @Override
  public String toString() {
    return "AssistantMessage [toolCalls=" + toolCalls + ", getRole()=" + getRole() + ", getContent()="
        + getContent() + "]";
  }

  /**
   * Obtine tool calls.
   * 
   * @return the toolCalls
   */
  public List<CompletionToolCall> getToolCalls() {
    return toolCalls;
  }
  
  
}
