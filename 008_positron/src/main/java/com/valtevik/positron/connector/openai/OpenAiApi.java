package com.valtevik.positron.connector.openai;

import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.core.api.ModerationResult;
import com.valtevik.positron.utilities.json.CompletionRequest;
import com.valtevik.positron.utilities.json.ModerationRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit endpoints; the paths have no leading slash, so they resolve against the base URL's path
 * rather than its root. Both completion calls post to the same path.
 */
public interface OpenAiApi {

  /**
   * To create the full result at once.
   */
  @POST("chat/completions")
  Single<CompletionResponse> createChatCompletion(@Body CompletionRequest completionRequest);

  /**
   * To stream the result tokens one by one as they become available.
   */
  @Streaming  // Important for streams
  @POST("chat/completions")
  Call<ResponseBody> createChatCompletionStream(@Body CompletionRequest completionRequest);

  /**
   * To perform a moderation request.
   */
  @POST("moderations")
  Single<ModerationResult> createModeration(@Body ModerationRequest moderationRequest);

}
