package com.valtevik.positron.vertex.connector;

import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Retrofit interface for Google Vertex AI endpoints.
 */
public interface VertexAiApi {

  /**
   * Creates a completion of the chat history.
   *
   * @param completionRequest Chat history.
   * @param projectId The Google Cloud project ID.
   * @param location The Google Cloud location.
   * @return A call containing the chat completion.
   */
  @POST("v1/projects/{projectId}/locations/{location}/endpoints/openapi/chat/completions")
  Call<CompletionResponse> createChatCompletion(@Body CompletionRequest completionRequest, 
                                                @Path("projectId") String projectId, 
                                                @Path("location") String location);
  
  /**
   * Creates a completion of the chat history with streaming enabled.
   *
   * @param completionRequest Chat history.
   * @param projectId The Google Cloud project ID.
   * @param location The Google Cloud location.
   * @return A call containing the streaming response body.
   */
  @Streaming
  @POST("v1/projects/{projectId}/locations/{location}/endpoints/openapi/chat/completions")
  Call<ResponseBody> createChatCompletionStream(@Body CompletionRequest completionRequest, 
                                                @Path("projectId") String projectId, 
                                                @Path("location") String location);
}
