package com.valtevik.positron.connector.api;

import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.utilities.json.CompletionRequest;
import com.valtevik.positron.api.connector.dto.ModerationRequest;

import io.reactivex.Flowable;

public interface AIService {

    /**
     * Returns a flux of completion chunks based on the provided completion request.
     *
     * @param completionRequest The completion request to generate completions for.
     * @return A flux of completion chunks.
     */
    default Flowable<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
      Flowable<CompletionChunk> toRet = null;
      try {
        CompletionResponse result = getCompletion(completionRequest);
        CompletionChunk chunk = new CompletionChunk();
        chunk.setChoices(result.getChoices());
        chunk.setCreditsUsageInfo(result.getCreditsUsageInfo());
        chunk.setFinishReason("stop");
        toRet = Flowable.just(chunk);
      } catch (AIConnectionException e) {
        toRet = Flowable.error(e);
      }
      return toRet;
    }
  
    /**
     * Returns a completion response for the given completion request.
     *
     * @param completionRequest The completion request to generate a response for.
     * @return The completion response.
     * @throws AIConnectionException If there is an error connecting to the AI service.
     */
    public CompletionResponse getCompletion(CompletionRequest completionRequest) throws AIConnectionException;
  
    /**
     * Checks if this ai service requires applying moderation.
     *
     * @return true if moderation is required, false otherwise.
     */
    public boolean isRequiringApplyingModeration();
  
    /**
     * Applies AI moderation to the given moderation request.
     *
     * @param moderationRequest The moderation request to apply moderation on.
     * @return true if the content was flagged, false otherwise.
     * @throws AIConnectionException If there is an error connecting to the AI service.
     */
    public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException;
}
