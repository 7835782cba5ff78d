/*
 * Reads a streamed HTTP response body as server-sent events, turns each event's data from JSON
 * into the expected type and pushes it to the sink given at construction, either an RxJava emitter
 * or a SubmissionPublisher. onResponse turns an unsuccessful HTTP status into an
 * InvalidUserConfigurationException. Otherwise it reads line by line until the body ends, a done
 * event arrives or the sink is cancelled, and then completes or closes the sink. A body with no
 * data lines is accepted as one item if it parses as JSON. Any throwable raised during processing
 * is routed through onFailure to the sink's error channel.
 */
package com.valtevik.positron.connector.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.core.InvalidUserConfigurationException;
import com.valtevik.positron.core.api.SSE;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.debug.LoggerUtil;

import io.reactivex.rxjava3.core.FlowableEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.SubmissionPublisher;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * ResponseBody receiver.
 * 
 * @param <T> Expected data type.
 */
public class ResponseBodyCallback<T> implements Callback<ResponseBody> {

  private static final Logger log = LoggerFactory.getLogger(ResponseBodyCallback.class);

  /**
   * The constructor used sets only one of emitter and submissionPublisher, leaving the other null,
   * so every sink operation checks emitter first and falls back to the publisher.
   */
  private FlowableEmitter<T> emitter;
  private SubmissionPublisher<T> submissionPublisher;

  /**
   * Target class for Jackson deserialization, both for each event payload and for validating a
   * plain JSON body.
   */
  private Class<T> dataType;

  /**
   * Creates a callback compatible with {@link SubmissionPublisher} as sink.
   * 
   * @param submissionPublisher Sink.
   * @param dataType            Expected data type.
   */
  public ResponseBodyCallback(SubmissionPublisher<T> submissionPublisher, Class<T> dataType) {
    this.submissionPublisher = submissionPublisher;
    this.dataType = dataType;
  }

  /**
   * Creates a callback compatible with Flowable as sink.
   * 
   * @param emitter  Sink.
   * @param dataType Expected data type.
   */
  public ResponseBodyCallback(FlowableEmitter<T> emitter, Class<T> dataType) {
    this.emitter = emitter;
    this.dataType = dataType;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    BufferedReader reader = null;
    if (log.isDebugEnabled()) {
      log.debug("<-- Received response;\n\t Code: {};", response.code());
    }
    try {
      if (!response.isSuccessful()) {
        HttpException httpException =new HttpException(response);

        AIConnectionException processHttpException = ReactiveUtil.processHttpException(httpException);
        String errorMesssage = processHttpException.getMessage();
        if (log.isDebugEnabled()) {
          log.debug("\n\tExceptions message is: " + errorMesssage);
        }
        // When the error code and HTTP status indicate a rejected API key, a fixed hint replaces
        // the server's message.
        if (ReactiveUtil.isInvalidOpenAiApiKey(processHttpException.getErrorCode(), response.code())) {
          errorMesssage = "Incorrect API key provided. You can find your API key at https://platform.openai.com/account/api-keys";
        }

        throw new InvalidUserConfigurationException(errorMesssage, processHttpException);
      }

      InputStream in = response.body().byteStream();
      reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      SSE sse = null;
      StringBuilder nonSSEContent = new StringBuilder();
      boolean isSEE = false;
      // Checking cancellation before each read stops consuming the body once the consumer has gone
      // away.
      while (!isPublisherCancelled() && (line = reader.readLine()) != null) {
        if (line.startsWith("event:")) {
          continue;
        } else if (line.startsWith("data:")) {
          // Once any data line has been seen, the response counts as SSE and later lines are no
          // longer collected as a plain body.
          isSEE = true;
          // Removes the five-character "data:" prefix, so "data: {\"a\":1}" becomes "{\"a\":1}".
          String data = line.substring(5).trim();
          sse = new SSE(data);
        } else if (!line.isEmpty() && sse == null && !isSEE) {
          nonSSEContent.append(line);
        } else if ("".equals(line) && sse != null) {
          if (!sse.isDone()) {
            this.submit(sse);
            sse = null;
          } else {
            // The stream signalled its end.
            break;
          }
        } else if (line.isEmpty() || line.startsWith(":")) {
          // Comment or keep-alive lines, and blank lines with no pending event, are skipped.
          continue;
        } else {
          // Anything else is rejected.
          throwInvalidSeeFormat(line);
        }
      }

      String nonSseResponse = nonSSEContent.toString();
      boolean hasContentThatIsNotSSE = !isSEE && !nonSseResponse.isEmpty();
      if (hasContentThatIsNotSSE) {
        // Not SSE, try to parse the content as JSON.
        try {
          // The body is parsed here only to check that it is valid JSON of the expected type. The
          // raw text is then submitted and parsed again in submit.
          AIRequestUtil.defaultObjectMapper().readValue(nonSseResponse, this.dataType);
          
          log.debug("Expected to receive SSE. Response is valid, but it's not SSE");
          this.submit(new SSE(nonSseResponse));
        } catch (JsonProcessingException e) {
          log.debug(e.getMessage(), e);
          throwInvalidSeeFormat(nonSseResponse);
        }
      }

      if (this.emitter != null) {
        this.emitter.onComplete();
      } else {
        this.submissionPublisher.close();
      }

    } catch (Throwable t) {
      // Exceptions thrown above, including the configuration errors raised here, reach the sink as
      // errors instead of escaping the callback.
      onFailure(call, t);
    } finally {
      // The reader stays null when the response was unsuccessful, because the exception is thrown
      // before the body is opened.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private void throwInvalidSeeFormat(String line) throws InvalidUserConfigurationException {
    AIConnectionException aiConnectionException = new AIConnectionException("Invalid sse format! " + line, "500",
        null);
    throw new InvalidUserConfigurationException(aiConnectionException.getMessage(), aiConnectionException);
  }

  private void submit(SSE item) {
    try {   
      if (log.isDebugEnabled()) {
        log.debug("SSE: " + LoggerUtil.filterMessagesFromRequestBody(item.getData()));
      }
      // A payload that fails to parse is reported to the sink as an error, but the read loop in
      // onResponse keeps going.
      T chunkItem= AIRequestUtil.defaultObjectMapper().readValue(item.getData(), this.dataType);
      if (emitter != null) {
        emitter.onNext(chunkItem);
      } else {
        submissionPublisher.submit(chunkItem);  
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
      this.submitError(e);
    }
  }

  private boolean isPublisherCancelled() {
    return (emitter != null && emitter.isCancelled()) || (submissionPublisher != null && submissionPublisher.isClosed());
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    this.submitError(t);
  }

  /**
   * Sink onError.
   * 
   * @param t Exception.
   */
  private void submitError(Throwable t) {
    if (this.emitter != null) {
      this.emitter.onError(t);
    } else {
      this.submissionPublisher.closeExceptionally(t);
    }
  }

}
