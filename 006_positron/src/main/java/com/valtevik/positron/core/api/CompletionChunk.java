package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

@Data
public class CompletionChunk extends CompletionResponse {

  /**
   * @return <code>true</code> if the completion was flagged by moderation or
   *         stopped by the content filter
   */
  public boolean isFlaggedByModeration() {
    boolean flaggedByModeration = false;
    if (choices != null) {
      for (ChatCompletionChoice completionChoice : choices) {
        String finishReason = completionChoice.getFinishReason();
        // Either finish reason counts as flagged. Scanning stops at the first match, and null
        // choices give false.
        if ("moderationFlagged".equals(finishReason)
            || "content_filter".equals(finishReason)) {
          flaggedByModeration = true;
          break;
        }
      }
    }
    return flaggedByModeration;
  }

  /**
   * @return <code>true</code> if the completion is not complete because the max #
   *         of tokens was reached
   */
  public boolean isIncompleteCompletion() {
    boolean incompleteCompletion = false;
    if (choices != null) {
      for (ChatCompletionChoice completionChoice : choices) {
        String finishReason = completionChoice.getFinishReason();
        // A "length" finish reason on any choice marks the completion as cut short by the token
        // limit.
        if ("length".equals(finishReason)) {
          incompleteCompletion = true;
          break;
        }
      }
    }
    return incompleteCompletion;
  }

  /**
   * The finish reason
   * 
   * @return The value that appears in {@link ChatCompletionChoice#getFinishReason()}
   */
  @JsonIgnore
  public String getFinishReason() {
    // Returns the first non-null finish reason across choices. It is null when there are no
    // choices or none has a reason.
    String finishReason = null;
    if (choices != null && !choices.isEmpty()) {
      for (ChatCompletionChoice completionChoice : choices) {
        finishReason = completionChoice.getFinishReason();
        if (finishReason != null) {
          break;
        }
      }
    }
    
    return finishReason;
  }
  
  /**
   * Kept out of JSON, like the getter, so this derived value is not written as its own field. It
   * sets the reason on every choice and does nothing when there are none.
   */
  @JsonIgnore
  public void setFinishReason(String reason) {
    if (choices != null && !choices.isEmpty()) {
      for (ChatCompletionChoice completionChoice : choices) {
        completionChoice.setFinishReason(reason);
      }
    }
  }
}
