package com.valtevik.positron.core;

import lombok.Data;

/**
 * Completion response.
 */
@Data
public class AICompletionResponse {

  /**
   * The response content.
   */
  private String responseContent;
  
  /**
   * Flag indicating if the response should be treated as returned 
   * by an LLM or just as content that needs to be shown.
   */
  private boolean shouldBeStructuredResponse;
  
}
