/*
 * Two Retrofit calls to v1/messages: one yields a parsed response, the other the raw body.
 */
package com.valtevik.positron.connector.api.claude;

import io.reactivex.rxjava3.core.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Claude API.
 */
public interface ClaudeApi {
  
  @POST("v1/messages")
  Single<ClaudeCompletionResponse> createChatCompletion(@Body ClaudeCompletionRequest request);

  /**
   * Lets the caller read the body as it arrives instead of fully buffered.
   */
  @Streaming  // Important for streams
  @POST("v1/messages")
  Call<ResponseBody> createChatCompletionStream(@Body ClaudeCompletionRequest request);
}
