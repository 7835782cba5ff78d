package com.valtevik.positron.connector.gemini;

import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;

import io.reactivex.rxjava3.core.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit interface for the Google Gemini API.
 */
public interface GeminiApi {

  /**
   * Creates a chat completion (non-streaming).
   *
   * @param request The request payload.
   * @return A Single emitting the completion response.
   */
  @POST("openai/chat/completions")
  Single<CompletionResponse> createChatCompletion(@Body CompletionRequest request);

  /**
   * Creates a streaming chat completion.
   *
   * @param request The request payload.
   * @return A Call whose response body is streamed.
   */
  @Streaming
  @POST("openai/chat/completions")
  Call<ResponseBody> createChatCompletionStream(@Body CompletionRequest request);

}
