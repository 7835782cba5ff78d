package com.valtevik.positron.core;

import com.valtevik.positron.api.connector.dto.CompletionChunk;

import io.reactivex.rxjava3.core.Flowable;
import lombok.Data;

/**
 * Completion stream response.
 */
@Data
public class AICompletionStreamResponse {

  /**
   * The response content.
   */
  private Flowable<CompletionChunk> responseContent;
  
  /**
   * Flag indicating if the response should be treated as returned 
   * by an LLM or just as content that needs to be shown.
   */
  private boolean shouldBeStructuredResponse;
  
}
