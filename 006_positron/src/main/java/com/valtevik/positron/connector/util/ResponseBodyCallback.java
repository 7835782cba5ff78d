package com.valtevik.positron.connector.util;

import com.valtevik.positron.connector.api.AIConnectionException;
import com.valtevik.positron.core.InvalidUserConfigurationException;
import com.valtevik.positron.core.api.SSE;

import io.reactivex.FlowableEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Custom callback used in case of streaming responses.
 * */
public class ResponseBodyCallback implements Callback<ResponseBody> {
  /**
   * Indicates if the 'data: [DONE]' ending message should be send as a last SSE.
   */
  private boolean emitDone;
  /**
   * Receives each parsed event; once its subscriber cancels, the read loop stops before the next
   * line.
   */
  private FlowableEmitter<SSE> emitter;
  
  public ResponseBodyCallback(FlowableEmitter<SSE> emitter, boolean emitDone) {
    this.emitter = emitter;
    this.emitDone = emitDone;
  }

  
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    BufferedReader reader = null;
    try {
      // A non-success response is not parsed. It becomes a configuration error and reaches the
      // emitter through the catch below.
      if (!response.isSuccessful()) {
        AIConnectionException ex = ReactiveUtil.processHttpException(new HttpException(response));
        throw new InvalidUserConfigurationException(ex.getMessage(), ex);
      }

      InputStream in = response.body().byteStream();
      reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

      // The SSE built from the last "data:" line, waiting for the empty line that ends the event.
      SSE sse = null;
      String line;
      // Cancellation is checked before each read, so the body is no longer consumed after the
      // subscriber is gone.
      while (!this.emitter.isCancelled() && 
          (line = reader.readLine()) != null) {
        if (line.startsWith("data:")) {
          // Strips the 5-character "data:" prefix, e.g. "data: {..}" gives "{..}" after trimming.
          // A later data line in the same event replaces the earlier one.
          line = line.substring(5);
          line = line.trim();
          sse = new SSE(line);
          //continue processing data lines
          continue;
        } else {
          // The last field has an empty line that signals the end of an event.
          if (line.equals("") && sse != null) {
            if (!sse.isDone()) {
              this.emitter.onNext(sse);
              //drop the sse and retrieve other data events
              sse = null;
              continue;
            } else if (this.emitDone){
              // emit the final SSE event ("data: [DONE]")
              this.emitter.onNext(sse);
            }
            //it's done -> complete the stream
            break;
          } else {
            // Any line that is neither a data line nor the blank line ending a pending event ends
            // the stream with an error.
            AIConnectionException ex = new AIConnectionException("Invalid sse format! " + line, "500", null);
            throw new InvalidUserConfigurationException(ex.getMessage(), ex);
          }
        }
      }
      // Reached both at the end of the body and after the done event breaks the loop.
      this.emitter.onComplete();
    } catch (Throwable throwable) {
      // Every failure, including the ones thrown above, ends the stream through onError instead of
      // leaving the callback.
      this.onFailure(call, throwable);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignored) {
        }
      }
    }
    
  }

  public void onFailure(Call<ResponseBody> call, Throwable t) {
    this.emitter.onError(t);
  }
}
