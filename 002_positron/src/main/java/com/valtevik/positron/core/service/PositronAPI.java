package com.valtevik.positron.core.service;

import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.ExecutableLocalAction;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Exposes Positron API methods.
 * This is the interface that will be used by Retrofit 
 * for implementing all these methods.
 * 
 * 
 *
 */
public interface PositronAPI {
      
  /**
   * Executes a new Action.
   * This will provide you the context and the instructions.
   * The result from the AI Assistant completion mechanism will be streamed.
   * 
   * @param action The action containing the required context and instructions to generate the new content.
   * 
   * @return The result of the action as a potentially infinite byte stream.
   */
  @POST("/api/v1/action")
  @Streaming
  Call<ResponseBody> executeActionIncremental(@Body ExecutableAction action);
  
  /**
   * Executes a new local action.
   * This will provide you the context and the instructions.
   * 
   * @param action The action containing the required context and instructions to generate the new content.
   * 
   * @return The result of the action as a potentially infinite byte stream.
   */
  @POST("/api/v1/external-action")
  @Streaming
  Call<ResponseBody> executeActionIncremental(@Body ExecutableLocalAction action);
}
