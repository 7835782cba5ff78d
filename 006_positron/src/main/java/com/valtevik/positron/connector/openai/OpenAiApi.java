package com.valtevik.positron.connector.openai;

import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.core.api.ModerationResult;
import com.valtevik.positron.utilities.json.CompletionRequest;
import com.valtevik.positron.api.connector.dto.ModerationRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit endpoint declarations. Paths are relative to the provider's base URL, so a root ending
 * in /v1/ gives /v1/chat/completions.
 */
public interface OpenAiApi {

  @POST("chat/completions")
  public Single<CompletionResponse> createChatCompletion(@Body CompletionRequest request);
  
  /**
   * The body is not buffered, so ReactiveUtil.stream can parse completion chunks as they arrive.
   */
  @Streaming
  @POST("chat/completions")
  public Call<ResponseBody> createChatCompletionStream(@Body CompletionRequest request);
  
  @POST("moderations")
  public Single<ModerationResult> createModeration(@Body ModerationRequest moderationRequest);
}
