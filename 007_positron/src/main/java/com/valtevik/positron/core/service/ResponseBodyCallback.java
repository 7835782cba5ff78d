/*
 * Retrofit callback that reads a streamed HTTP response body as server-sent events and forwards
 * each event to an RxJava emitter. onResponse first converts an unsuccessful status into an
 * exception. processResponse then parses the lines into SSE objects, emits each one when its
 * closing blank line arrives, and stops at the done event. Completion is signalled only after
 * parsing returns normally. Every failure path ends in onFailure, which sends socket timeouts
 * through handleTimeout and passes everything else to emitter.onError.
 */
package com.valtevik.positron.core.service;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.SSE;
import com.valtevik.positron.core.auth.requests.AccountInfoProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.debug.LoggerUtil;

import io.reactivex.rxjava3.core.FlowableEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Callback pentru procesarea răspunsurilor SSE.
 */
public class ResponseBodyCallback implements Callback<ResponseBody> {

  private static final Logger log = LoggerFactory.getLogger(ResponseBodyCallback.class);

  private FlowableEmitter<SSE> emitter;
  private AccountInfoProvider accountInfoProvider;

  public ResponseBodyCallback(
      FlowableEmitter<SSE> emitter,
      AccountInfoProvider accountInfoProvider) {
    this.emitter = emitter;
    this.accountInfoProvider = accountInfoProvider;
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    try {
      if (log.isDebugEnabled()) {
        log.debug("The response is successful: " + response.isSuccessful());
      }
      if (!response.isSuccessful()) {
        PositronErrorsUtil.throwExceptionForFailedRequest(response, accountInfoProvider);
      }
      processResponse(response);
      // Reached only when parsing returned without an exception, including when the done event
      // ended the loop early.
      emitter.onComplete();
    } catch (StoppedByUserException e) {
      onFailure(call, e);
    } catch (CannotComputeCompletionDetailsException ex) {
      onFailure(call, ex);
    } catch (SocketTimeoutException e) {
      // A timeout thrown while reading the stream takes the same handleTimeout path that onFailure
      // uses when Retrofit reports a timeout itself.
      handleTimeout(call, e);
    } catch (SSEFormatException | IOException e) {
      log.error(e.getMessage(), e);
      onFailure(call,
          new CannotComputeCompletionDetailsException(e.getMessage(), e));
    }
  }

  private void processResponse(Response<ResponseBody> response)
      throws IOException, SSEFormatException, StoppedByUserException {
    // The body is decoded as UTF-8. Both stream and reader are closed on every exit, including the
    // early break on the done event and any exception.
    try (InputStream in = response.body().byteStream();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(in, "UTF-8"))) {
      String line;
      SSE sse = null;

      while ((line = reader.readLine()) != null) {
        // Primul caz. Cand linia incepe cu "data:" - contine un fragment de raspuns
        if (line.startsWith("data:")) {
          // The text after the five-character "data:" prefix is trimmed, so "data: abc" yields
          // "abc". A second data line before the blank line replaces the pending event instead of
          // appending to it.
          String data = line.substring(5).trim();
          sse = new SSE(data);
          if (log.isDebugEnabled()) {
            log.debug("SSE: " + LoggerUtil.filterMessagesFromRequestBody(sse.getData()));
          }
        } else {
          // Situatia in care trebuie sa apara linie goala.
          if (line.equals("") && sse != null) {
            // The done event itself is not emitted. Reading stops there, and onResponse completes
            // the emitter.
            if (sse.isDone()) {
              break;
            }
            // Emite SSE prin emitter
            emitter.onNext(sse);
            // Clearing the pending event makes a following blank line count as skippable instead
            // of emitting the same event twice.
            sse = null;
          } else if (line.isEmpty() || line.startsWith(":")) {
            // Comment or keep-alive lines, and blank lines with no pending event, are skipped.
          } else {
            // Linia contine ceva altceva, ceea ce conduce la imposibilitatea de a decoda SSE
            log.error("Invalid sse format! " + line);
            // Any other line, for example an "event:" or "id:" field, aborts the whole stream.
            throw new SSEFormatException("Received content has an invalid SSE format.");
          }
        }
        // Interruption is checked once per line read, so a user stop takes effect after the next
        // line arrives.
        if (Thread.currentThread().isInterrupted()) {
          throw new StoppedByUserException();
        }
      }
    }
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    if(log.isDebugEnabled()) {
      log.debug(String.valueOf(t), t);
    }
    // A converted timeout re-enters onFailure as a CannotComputeCompletionDetailsException and
    // takes the else branch, so this recursion stops after one step.
    if (t instanceof SocketTimeoutException) {
      handleTimeout(call, (SocketTimeoutException) t);
    } else {
      emitter.onError(t);
    }
  }

  private void handleTimeout(Call<ResponseBody> call, SocketTimeoutException ex) {
    log.error(ex.getMessage(), ex);
    Translator translator = Translator.getInstance();
    String message = translator.getTranslation("Cannot_obtain_ai_response")
        + " " + translator.getTranslation("Please_try_again");
    // The user sees two translated texts joined by a space, and the original timeout is kept as
    // the cause.
    onFailure(call, new CannotComputeCompletionDetailsException(message, ex, true));
  }
}
