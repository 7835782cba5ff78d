/*
 * Turns a streamed server-sent-events HTTP response into items on a shared reactive emitter.
 * onResponse checks the status, then processResponse reads the body line by line, passing each
 * completed event to the emitter, after which the emitter is completed. Each caught error is sent
 * to onFailure, directly or through handleTimeout. onFailure sends timeouts to handleTimeout,
 * which builds a translated CannotComputeCompletionDetailsException, and sends everything else to
 * emitter.onError.
 */
package com.valtevik.positron.core.service;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.SSE;
import com.valtevik.positron.core.auth.requests.AccountInfoProvider;
import com.valtevik.positron.core.plugin.Translator;

import io.reactivex.FlowableEmitter;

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

public class ResponseBodyCallback implements Callback<ResponseBody> {

    private static final Logger log = LoggerFactory.getLogger(ResponseBodyCallback.class);
    
    private FlowableEmitter<SSE> emitter;

    private AccountInfoProvider accountInfoProvider;

    public ResponseBodyCallback(FlowableEmitter<SSE> emitter, AccountInfoProvider accountInfoProvider) {
      this.emitter = emitter;
      this.accountInfoProvider = accountInfoProvider;
    }
  
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
      try {
        // A failed HTTP status goes to PositronErrorsUtil before any body is read, so an error
        // reply is never parsed as events.
        if(!response.isSuccessful()) {
          PositronErrorsUtil.throwExceptionForFailedRequest(response, accountInfoProvider);
        }
        
        processResponse(response);
        emitter.onComplete();
      } catch(StoppedByUserException e) {
        onFailure(call, e);
      } catch(CannotComputeCompletionDetailsException ex) {
        onFailure(call, ex);
      } catch(SocketTimeoutException e) {
        handleTimeout(call, e);
      } catch(SSEFormatException | IOException e) {
        log.error(e.getMessage(), e);
        onFailure(call, new CannotComputeCompletionDetailsException(e.getMessage(), e));
      }
    }

    private void processResponse(Response<ResponseBody> response) throws IOException, SSEFormatException, StoppedByUserException {
      // try-with-resources closes the reader and stream on normal end, on break and on exception;
      // the body is decoded as UTF-8.
      try(InputStream in = response.body().byteStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))){
        SSE sse = null;
        String line;
        while((line = reader.readLine()) != null) {
           
          // A "data:" line starts a pending event: the 5-character prefix is dropped and the rest
          // trimmed, so "data: abc" gives "abc". A second data line before a blank line replaces
          // the pending event instead of joining it.
          if (line.startsWith("data:")) {
            String data = line.substring(5).trim();
            sse = new SSE(data);
          } else if (line.equals("") && sse != null) {
            // The done event is not emitted; reading stops and onResponse then completes the
            // emitter.
            if(sse.isDone()) {
              // The done event ends the stream.
              break;
            } else {
              emitter.onNext(sse);
              sse = null;
            }
          } else {
            log.error("Invalid sse format! " + line);
            throw new SSEFormatException("Received content has an invalid SSE format.");    
          }
          
          // Check if the process is interrupted (the async call was canceled).
          if(Thread.currentThread().isInterrupted()) {
            // Stop reading the response.
            throw new StoppedByUserException();
          }
        }
      }
    }
 
    
    /**
     * Called when the request could not be executed due to cancellation, a connectivity problem or timeout. Because networks can fail during an exchange, 
     * it is possible that the remote server accepted the request before the failure.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
      if(t instanceof SocketTimeoutException) {
        handleTimeout(call, (SocketTimeoutException) t);
      } else {
        emitter.onError(t);
      }
    }

    /**
     * The wrapped exception is not a SocketTimeoutException, so the onFailure call below goes to
     * emitter.onError instead of back here.
     */
    private void handleTimeout(Call<ResponseBody> call, SocketTimeoutException ex) {
        log.error(ex.getMessage(), ex);
        Translator translator = Translator.getInstance();
        
        String message = translator.getTranslation("Cannot_obtain_ai_response") + " " + translator.getTranslation("Please_try_again");
        this.onFailure(call,
            new CannotComputeCompletionDetailsException(message, ex, true));
    }
  }
