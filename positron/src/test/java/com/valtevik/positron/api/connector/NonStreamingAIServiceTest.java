package com.valtevik.positron.api.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NonStreamingAIServiceTest {

  /**
   * Answers with the request's model name, or fails when the model is "down".
   */
  private static final NonStreamingAIService SERVICE = new NonStreamingAIService() {
    @Override
    public CompletionResponse getCompletion(CompletionRequest request) throws AIConnectionException {
      if ("down".equals(request.getModel())) {
        throw new AIConnectionException("Service unavailable", "503", null);
      }
      CompletionChoice choice = new CompletionChoice();
      choice.setMessage(new CompletionMessage("Answer from " + request.getModel()));
      CompletionResponse response = new CompletionResponse();
      response.setModel(request.getModel());
      response.setChoices(List.of(choice));
      return response;
    }

    @Override
    public boolean isRequiringApplyingModeration() {
      return false;
    }

    @Override
    public boolean applyModeration(ModerationRequest moderationRequest) {
      return true;
    }
  };

  private static CompletableFuture<List<CompletionChunk>> collect(String model) {
    CompletableFuture<List<CompletionChunk>> done = new CompletableFuture<>();
    List<CompletionChunk> chunks = new CopyOnWriteArrayList<>();
    SERVICE.getCompletionFlux(CompletionRequest.builder().model(model).build()).subscribe(new Flow.Subscriber<>() {
      public void onSubscribe(Flow.Subscription subscription) { subscription.request(Long.MAX_VALUE); }
      public void onNext(CompletionChunk item) { chunks.add(item); }
      public void onError(Throwable throwable) { done.completeExceptionally(throwable); }
      public void onComplete() { done.complete(chunks); }
    });
    return done;
  }

  @Test
  void blockingAnswerIsPublishedAsOneFinishedChunk() throws Exception {
    List<CompletionChunk> chunks = collect("gpt-4o").get(10, TimeUnit.SECONDS);
    assertEquals(1, chunks.size());
    assertEquals("gpt-4o", chunks.get(0).getModel());
    assertEquals("Answer from gpt-4o", chunks.get(0).getChoices().get(0).getCompletionText());
    assertEquals("stop", chunks.get(0).getChoices().get(0).getFinishReason());
  }

  @Test
  void connectionErrorReachesTheSubscriber() throws Exception {
    CompletableFuture<List<CompletionChunk>> done = collect("down");
    Throwable error = done.handle((chunks, e) -> e).get(10, TimeUnit.SECONDS);
    AIConnectionException cause = assertInstanceOf(AIConnectionException.class, error);
    assertEquals("Service unavailable (503)", cause.getMessage());
    assertEquals("503", cause.getErrorCode());
  }
}
