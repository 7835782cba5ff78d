/*
 * A completion response sent as one streamed piece; its finish reason is copied onto each choice,
 * and a null or empty choice list is left alone.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CompletionChunk extends CompletionResponse{
  
  @JsonIgnore
  public void setFinishReason(String finishReason) {
    if (choices != null && !choices.isEmpty()) {
      for (CompletionChoice completionChoice : choices) {
        completionChoice.setFinishReason(finishReason);
      }
    }
  }
}
