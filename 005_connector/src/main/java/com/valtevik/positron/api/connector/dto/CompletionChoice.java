package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for a chat completion choice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionChoice {

  /**
   * Index
   */
  int index;

  /**
   * Completion message.
   */
  @JsonAlias("message")
  private CompletionMessage message;

  /**
   * A delta message.
   */
  @JsonAlias("delta")
  private CompletionMessage delta;

  /**
   * Finish reason.
   */
  @JsonProperty("finish_reason")
  private String finishReason;
  
  /**
   * @return the text from completion.
   */
  @JsonIgnore
  public String getCompletionText() {
    // Stays empty only when neither message nor delta is set. Otherwise the content is returned as
    // the message holds it.
    String completion = "";

    // A full message takes precedence over a delta when both are present.
    if (this.message != null) {
      completion = this.message.getContent();

    } else if (this.delta != null) {
      completion = this.delta.getContent();
    }

    return completion;
  }

  /**
   * @return the index
   */
  public int getIndex() {
    return index;
  }

  /**
   * @return the message, or the delta when there is no message
   */
  public CompletionMessage getMessage() {
    // Same precedence as getCompletionText, so callers get one message whether the choice holds a
    // message or a delta.
    return this.message != null ? this.message : this.delta;
  }

  /**
   * @return the finishReason
   */
  public String getFinishReason() {
    return finishReason;
  }

  /**
   * @param index the index to set
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * @param message the message to set
   */
  @SuppressWarnings("unused")
  @JsonAlias("message")
  public void setMessage(CompletionMessage message) {
    this.message = message;
  }

  /**
   * @param delta the delta to set
   */
  @SuppressWarnings("unused")
  @JsonAlias("delta")
  public void setDelta(CompletionMessage delta) {
    this.delta = delta;
  }

  /**
   * @param finishReason the finishReason to set
   */
  @JsonProperty("finish_reason")
  public void setFinishReason(String finishReason) {
    this.finishReason = finishReason;
  }
}
