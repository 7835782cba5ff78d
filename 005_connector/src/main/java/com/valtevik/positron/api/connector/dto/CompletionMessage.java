package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Continutul mesajului de completare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompletionMessage {
  /**
   * Continut.
   */
  @JsonProperty("content")
  private String content;

  /**
   * Cererile de call fuctions primite de la modelul AI.
   */
  @JsonProperty("tool_calls")
  private List<CompletionToolCall> toolCalls;

  /**
   * The reasoning text that the model sends beside the answer.
   */
  @JsonProperty("reasoning")
  private String reasoning;

  /**
   * Provider specific data sent beside the answer.
   */
  @JsonProperty("extra_content")
  private Object extraContent;

  /**
   * Contructor default.
   */
  public CompletionMessage() {
  }

  /**
   * Constructor.
   * 
   * @param content Continut mesajului.
   */
  public CompletionMessage(String content) {
    // This constructor leaves the tool calls null.
    this.content = content;
  }

  /**
   * @return the content
   */
  public String getContent() {
    return content;
  }
  
  /**
   * Obtine tool calls.
   * 
   * @return the toolCalls
   */
  public List<CompletionToolCall> getToolCalls() {
    return toolCalls;
  }

  /**
   * @param content the content to set
   */
  @JsonProperty("content")
  public void setContent(String content) {
    // Content and tool calls are set independently, so either one may stay null when its JSON key
    // is missing.
    this.content = content;
  }
  
  /**
   * @param toolCalls the toolCalls to set
   */
  @JsonProperty("tool_calls")
  public void setToolCalls(List<CompletionToolCall> toolCalls) {
    // The list is stored as given and is not copied.
    this.toolCalls = toolCalls;
  }

  /**
   * @return The reasoning text, or <code>null</code>.
   */
  public String getReasoning() {
    return reasoning;
  }

  /**
   * @param reasoning The reasoning text to set.
   */
  @JsonProperty("reasoning")
  public void setReasoning(String reasoning) {
    this.reasoning = reasoning;
  }

  /**
   * @return The provider specific data, or <code>null</code>.
   */
  public Object getExtraContent() {
    return extraContent;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "CompletionMessage(content=" + this.getContent() + ", toolCalls=" + this.getToolCalls() + ")";
  }



}
