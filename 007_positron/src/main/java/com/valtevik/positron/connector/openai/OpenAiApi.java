/*
 * Declares the four OpenAI endpoints as Retrofit calls, with paths taken relative to the
 * configured base URL. Methods that return Single are adapted by the RxJava3 call adapter. The
 * streaming completion returns a raw Call so that the caller can read the body incrementally.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.core.api.ModerationResult;

import io.reactivex.rxjava3.core.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;

public interface OpenAiApi {
  
  /**
   * Creates a completion for the chat message
   */
  @POST("chat/completions")
  Single<CompletionResponse> createChatCompletion(@Body CompletionRequest request);
  
  @Streaming
  @POST("chat/completions")
  Call<ResponseBody> createChatCompletionStream(@Body CompletionRequest request);
  
  @POST("moderations")
  Single<ModerationResult> createModeration(@Body ModerationRequest request);
  
  /**
   * Sent as multipart form data. The model, format and language travel as plain form fields beside
   * the audio file part.
   */
  @Multipart
  @POST("audio/transcriptions")
  Single<String> transcribeAudio(
      @Part MultipartBody.Part file,
      @Part("model") RequestBody model,
      @Part("response_format") RequestBody responseFormat,
      @Part("language") RequestBody language
  );
}
