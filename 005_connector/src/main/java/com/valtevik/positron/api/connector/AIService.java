package com.valtevik.positron.api.connector;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;

import java.util.concurrent.Flow;

/**
 * Connection to an LLM provider offering streaming and blocking completions, with optional
 * moderation and speech to text.
 */
public interface AIService {

  /**
   * Gets the completions in streaming mode.
   * 
   * @param request The request.
   * 
   * @return A publisher that emits response chunks from the LLM as they are generated.
   */
  Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest request);

  
  /**
   * Gets the completions in blocking mode.
   * 
   * @param request The request.
   * 
   * @return The completions.
   * 
   * @throws AIConnectionException Thrown when a problem occur in contacting the LLM.
   */
  CompletionResponse getCompletion(CompletionRequest request) throws AIConnectionException;
  
  
  /**
   * @return <code>true</code> if the service requires applying moderation.
   */
  boolean isRequiringApplyingModeration();
  
  
  /**
   * Applies moderation for the given request.
   * 
   * @param moderationRequest The request.
   * 
   * @return <code>true</code> for success, <code>false</code> otherwise.
   * 
   * @throws AIConnectionException Thrown when a problem occur in contacting the AI provider.
   */
  boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException;
  
  
  /**
   * 
   * @return <code>true</code> if the speech to text is supported.
   */
  default boolean isEnabledSpeechToText() {
    // Speech to text stays off unless a service overrides both this method and
    // convertSpeechToText.
    return false;
  }
  
  
  /**
   * @param speechRequest The request with input audio.
   * 
   * @return The result of the speech to text.
   * 
   * @throws AIConnectionException Thrown when a problem occur in contacting the AI provider.
   */
  default String convertSpeechToText(final SpeechToTextRequest speechRequest) throws AIConnectionException {
    // Default for services without speech support. Callers should check isEnabledSpeechToText
    // first, or they get this exception.
    throw new AIConnectionException("Speech to text not available");
  }
}
