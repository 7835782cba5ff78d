package com.valtevik.positron.api.connector;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;

import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

/**
 * Serviciu de comunicare cu LLM non streaming.
 */
public abstract class NonStreamingAIService implements AIService{
  @Override
  public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
    // The single blocking call is wrapped in a publisher that emits one chunk, so this service can
    // be used like a streaming one.
    final var publisher = new SubmissionPublisher<CompletionChunk>();
    // The request runs on its own thread, started once the subscriber is there, because the
    // publisher drops a chunk submitted before anyone subscribes.
    final Thread request = new Thread(() -> {
      final CompletionResponse result;
      try {
        result = getCompletion(completionRequest);
        CompletionChunk chunk = new CompletionChunk();
        chunk.setChoices(result.getChoices());
        chunk.setModel(result.getModel());
        // Every choice is marked "stop", because this one chunk holds the whole answer.
        chunk.setFinishReason("stop");
        publisher.submit(chunk);
        publisher.close();
      } catch (AIConnectionException e) {
        // Subscribers receive the connection error through onError instead of a chunk.
        publisher.closeExceptionally(e);
      }
    },"");

    return subscriber -> {
      publisher.subscribe(subscriber);
      request.start();
    };
  }
}
