/*
 * Reads a streamed HTTP response as Server-Sent Events and pushes them into a FlowableEmitter. A
 * failed response is turned into a request exception. A successful body is read line by line: each
 * "data:" line becomes an SSE, which is emitted when the blank line after it arrives, and the flow
 * completes once the body ends. Caught exceptions go to onFailure as emitter errors; server
 * request errors are first wrapped in CannotComputeCompletionDetailsException.
 */
package com.valtevik.positron.core.service;

import com.valtevik.positron.connection.requests.AccountInfoProvider;
import com.valtevik.positron.connection.requests.exceptions.AuthDataExpiredException;
import com.valtevik.positron.connection.requests.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.connection.requests.exceptions.ServerRetryRequestException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;

import io.reactivex.FlowableEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * This class processes the streamed completion from the AI assistant.
 */
public class ResponseBodyCallback implements Callback<ResponseBody>{
  /**
   * Logging mechanism.
   */
  private static final Logger log = LoggerFactory.getLogger(ResponseBodyCallback.class);

	private FlowableEmitter<SSE> emitter;
	private AccountInfoProvider accountInfoProvider;

	/**
	 * Constructor.
	 *
	 * @param emitter Flow where extracted event should be emitted.
	 * @param accountInfoProvider Provider of account information.
	 */
	public ResponseBodyCallback(FlowableEmitter<SSE> emitter, AccountInfoProvider accountInfoProvider) {
		this.emitter = emitter;
		this.accountInfoProvider = accountInfoProvider;
	}

	@Override
	public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
		try {
			if (!response.isSuccessful()) {
				HttpException e = new HttpException(response);
				ResponseBody errorBody = response.errorBody();
				if (errorBody == null) {
					throw e;
				}
				int code = e.code();
				// Expiry status codes are reported as an invalid-token error before the error body
				// is read.
				if(PositronErrorsUtil.isAuthDataExpirationResponseCode(code)) {
					throw new InvalidAuthTokenException(new AuthDataExpiredException());
				}
				PositronErrorsUtil.throwExceptionForFailedRequest(errorBody.string(), code, null, accountInfoProvider);
			}
			processResponse(response);
			// Reached only when the whole body was read without an exception, either to end of
			// stream or up to a done event.
			emitter.onComplete();
		} catch (StoppedByUserException e) {
			onFailure(call, e);
		} catch (ServerRetryRequestException ex) {
			// The true flag marks the error as retryable; PositronServiceUtil reads it through
			// isAbleToRetry to offer a retry.
			onFailure(call, new CannotComputeCompletionDetailsException(ex.getMessage(), ex, true));
		} catch (ServerRequestException e) {
			onFailure(call, new CannotComputeCompletionDetailsException(e.getMessage(), e));
		} catch (SSEFormatException | IOException e) {
			log.error(e.getMessage(), e);
			onFailure(call, new CannotComputeCompletionDetailsException(e.getMessage(), e));
		}
	}

	/**
	 * Process the content of the response received from the service.
	 *
	 * @param response Request response.
	 *
	 * @throws IOException Errors when reading from response.
	 * @throws SSEFormatException The format of the response does not respect Server-Sent Events.
	 * @throws StoppedByUserException The processing thread was interrupted.
	 */
	private void processResponse(Response<ResponseBody> response) throws IOException, SSEFormatException, StoppedByUserException {
		try (InputStream in = response.body().byteStream();
				 BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			String line;
			// Holds the event waiting for its closing blank line; if two data lines come in a row,
			// the second replaces the first.
			SSE sse = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("data:")) {
					// Dropping the five characters of "data:" and trimming turns "data: {"a":1}"
					// into "{"a":1}".
					String data = line.substring(5).trim();
					sse = new SSE(data);
				} else if (line.equals("") && sse != null) {
					if(sse.isDone()) {
						break;
					}
					emitter.onNext(sse);
					sse = null;
				} else {
					log.error("Invalid sse format! " + line);
					throw new SSEFormatException("Received content has an invalid SSE format.");
				}
				// Checked after every line so that interrupting the reading thread stops the
				// stream. The resulting exception reaches onFailure and is shown to the user as a
				// cancellation.
				if (Thread.currentThread().isInterrupted()) {
					throw new StoppedByUserException();
				}
			}
		}
	}

	@Override
	public void onFailure(Call<ResponseBody> call, Throwable t) {
		// Retrofit also calls this directly when the request itself fails.
		emitter.onError(t);
	}


}
