package com.valtevik.positron.connector.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.utilities.AIRequestUtil;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import okhttp3.ResponseBody;

import org.reactivestreams.FlowAdapters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.HttpException;

/**
 * Runs the calls of the AI services: blocking calls, streamed calls and the errors they give.
 */
public class ReactiveUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ReactiveUtil.class);
  
  /**
   * The error code OpenAI gives for a wrong API key.
   */
  private static final String INVALID_API_KEY_CODE = "invalid_api_key";
  
  /**
   * Private constructor.
   */
  private ReactiveUtil() {
    // Nothing
  }
  
  /**
   * Runs a call and waits for its result.
   * 
   * @param apiCall The call.
   * 
   * @return The result.
   * 
   * @throws AIConnectionException The call failed.
   */
  public static <T> T execute(Single<T> apiCall) throws AIConnectionException {
    try {
      return apiCall.blockingGet();
    } catch (HttpException e) {
      throw processHttpException(e);
    } catch (RuntimeException e) {
      // Checked exceptions, such as I/O errors, come wrapped.
      Throwable cause = e.getCause() instanceof Exception ? e.getCause() : e;
      throw new AIConnectionException(cause.getMessage(), null, (Exception) cause);
    }
  }
  
  /**
   * Streams the server-sent events of a call as objects of the given type.
   * 
   * @param apiCall The call.
   * @param cl      The type of each event's data.
   * 
   * @return The objects, in the order the server sent them.
   */
  public static <T> Flowable<T> stream(Call<ResponseBody> apiCall, Class<T> cl) {
    return Flowable.create(
        emitter -> apiCall.clone().enqueue(new ResponseBodyCallback<>(emitter, cl)),
        BackpressureStrategy.BUFFER);
  }
  
  /**
   * Streams the server-sent events of a call as objects of the given type. The call is made when a
   * subscriber subscribes.
   * 
   * @param apiCall The call.
   * @param cl      The type of each event's data.
   * 
   * @return The objects, in the order the server sent them.
   */
  public static <T> Flow.Publisher<T> streamFlow(Call<ResponseBody> apiCall, Class<T> cl) {
    return subscriber -> {
      SubmissionPublisher<T> publisher = new SubmissionPublisher<>();
      publisher.subscribe(subscriber);
      apiCall.clone().enqueue(new ResponseBodyCallback<>(publisher, cl));
    };
  }
  
  /**
   * @param publisher A Java Flow publisher.
   * 
   * @return The same items as a Flowable.
   */
  public static <T> Flowable<T> translateFlowToFlowable(Flow.Publisher<T> publisher) {
    return Flowable.fromPublisher(FlowAdapters.toPublisher(publisher));
  }
  
  /**
   * Builds the connection exception for a failed HTTP call, with the message and code of the error
   * that the service sent, when it sent one in the OpenAI form
   * (<code>{"error": {"message": ..., "code": ...}}</code>).
   * 
   * @param e The HTTP error.
   * 
   * @return The connection exception.
   */
  public static AIConnectionException processHttpException(HttpException e) {
    String message = e.getMessage();
    String code = String.valueOf(e.code());
    try {
      ResponseBody errorBody = e.response() != null ? e.response().errorBody() : null;
      if (errorBody != null) {
        JsonNode error = AIRequestUtil.defaultObjectMapper().readTree(errorBody.string()).path("error");
        if (error.hasNonNull("message")) {
          message = error.get("message").asText();
        }
        if (error.hasNonNull("code")) {
          code = error.get("code").asText();
        } else if (error.hasNonNull("type")) {
          code = error.get("type").asText();
        }
      }
    } catch (Exception ex) {
      // Not an error in the known form.
      log.debug(ex.getMessage(), ex);
    }
    return new AIConnectionException(message, code, e);
  }
  
  /**
   * @param errorCode The error code the service sent.
   * @param httpCode  The HTTP status code.
   * 
   * @return <code>true</code> if the service refused the API key.
   */
  public static boolean isInvalidOpenAiApiKey(String errorCode, int httpCode) {
    return httpCode == 401 && INVALID_API_KEY_CODE.equals(errorCode);
  }
  
  /**
   * Waits for all the chunks of a streamed completion and joins them into one response.
   * 
   * @param chunks The streamed chunks.
   * 
   * @return One response with the whole text, the model and the last finish reason.
   * 
   * @throws Exception The error that ended the stream.
   */
  public static CompletionResponse captureChunks(Flowable<? extends CompletionChunk> chunks) throws Exception {
    StringBuilder text = new StringBuilder();
    String[] modelAndFinishReason = new String[2];
    Throwable[] error = new Throwable[1];
    chunks.blockingSubscribe(
        chunk -> {
          String completion = CompletionResponseUtil.getCompletion(chunk);
          if (completion != null) {
            text.append(completion);
          }
          if (chunk.getModel() != null) {
            modelAndFinishReason[0] = chunk.getModel();
          }
          if (CompletionResponseUtil.getFinishReason(chunk) != null) {
            modelAndFinishReason[1] = CompletionResponseUtil.getFinishReason(chunk);
          }
        },
        t -> error[0] = t);
    if (error[0] instanceof Exception) {
      throw (Exception) error[0];
    } else if (error[0] != null) {
      throw new Exception(error[0]);
    }
    
    CompletionChoice choice = new CompletionChoice();
    choice.setIndex(0);
    choice.setMessage(new CompletionMessage(text.toString()));
    choice.setFinishReason(modelAndFinishReason[1]);
    List<CompletionChoice> choices = new ArrayList<>();
    choices.add(choice);
    CompletionResponse response = new CompletionResponse();
    response.setChoices(choices);
    response.setModel(modelAndFinishReason[0]);
    return response;
  }
}
