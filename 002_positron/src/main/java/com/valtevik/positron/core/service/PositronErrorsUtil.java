package com.valtevik.positron.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.requests.AccountInfoProvider;
import com.valtevik.positron.connection.requests.ServerRequestHandlerUtil;
import com.valtevik.positron.connection.requests.exceptions.AuthDataExpiredException;
import com.valtevik.positron.connection.requests.exceptions.InvalidRestApiException;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.connection.requests.exceptions.ServerRetryRequestException;
import com.valtevik.positron.core.InappropriateCompletionException;
import com.valtevik.positron.core.IncompleteCompletionException;
import com.valtevik.positron.core.api.PositronError;
import com.valtevik.positron.plugin.Translator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.net.http.HttpException;

/**
 * Utility method for providing the error that will follow 
 * a Positron API call failure.
 * 
 * 
 *
 */
public class PositronErrorsUtil {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(PositronErrorsUtil.class);
  
  /**
   * Object mapper.
   */
  private static final ObjectMapper OBJ_MAPPER = PositronService.defaultObjectMapper();
  
  /**
   * Constructor, private, since this is an utility class.
   */
  private PositronErrorsUtil() {
    // Nothing
  }

  /**
   * Throw the appropriate exception for a failed server request. The exception is
   * chosen using the input HTTP response code. If there's no exception for the input code,
   * the exception will be chosen depending on the error message, which is read from the HTTP
   * connection. An exception is thrown in each case. <br>
   * 
   * @param conn the HTTP connection associated with this request.
   * @param responseCode the HTTP response code.
   * @param accountInfoProvider the account information provider which is used to
   *          manage basic account operations such as checking if the user's account is verified.
   * 
   * @throws IOException For read errors when reading the error stream from the HTTP connection.
   * 
   * @throws ServerRequestException Backend client exception (wrong call). 
   * 
   * @throws InvalidRestApiException When the API call doesn't exist anymore (code 404, 405, 406).
   * 
   */
  public static void throwExceptionForFailedRequest(
      final HttpURLConnection conn,
      final int responseCode,
      final AccountInfoProvider accountInfoProvider) throws IOException {

    // A failure while reading the body is kept and passed on rather than thrown, so status-code
    // mapping still runs, with a null response.
    String response = null;
    Exception exception = null;
    try {
      // Get the response body
      response = ServerRequestHandlerUtil.getResponseFromConnection(conn);
    } catch(Exception e) {
      log.debug(e.getMessage(), e);
      exception = e;
    }    
    throwExceptionForFailedRequest(response, responseCode, exception, accountInfoProvider);
  }
  
  /**
   * Throw the appropriate exception for a failed server request. The exception is
   * chosen using the input HTTP response code. If there's no exception for the input code,
   * the exception will be chosen depending on the error message from the response body.
   * An exception is thrown in each case. <br>
   * 
   * @param response The response body from the HTTP connection.
   * @param responseCode The HTTP response code.
   * @param exception The exception thrown.  
   * @param accountInfoProvider The account information provider which is used to
   *          manage basic account operations such as checking if the user's account is verified.
   * 
   * @throws IOException For failed requests.
   * 
   * @throws ServerRequestException For failed requests.
   * 
   * @throws InvalidRestApiException When the API call doesn't exist anymore (code 404, 405, 406).
   * 
   */
  public static void throwExceptionForFailedRequest(
      final String response,
      final int responseCode,
      final Exception exception,
      final AccountInfoProvider accountInfoProvider) throws IOException {

    // Check for some standard response codes.
    throwExceptionAccordingToResponseCode(responseCode, response, accountInfoProvider);

    // For other status codes, try analyzing the error message.
    throwExceptionAccordingToResponseBody(response, responseCode, exception);
  }
  
  /**
   * Throw some known exceptions, according to the HTTP response code. 
   * If nothing is thrown, the invocation returns normally. 
   * 
   * @param responseCode the HTTP response code to check.
   * @param response The error stream, as a string.
   * @param accountInfoProvider providing information about the verification state of the user account.
   * 
   * @throws ServerRequestException For most tested codes.
   * @throws InvalidRestApiException For tested codes: 404, 405, 406.
   */
  private static void throwExceptionAccordingToResponseCode(
      final int responseCode,
      final String response,
      final AccountInfoProvider accountInfoProvider) throws ServerRequestException, InvalidRestApiException {
    // Order matters: 401, then 403, then 404/405/406, then 429. Any other code returns normally,
    // and the caller falls through to body analysis, which always throws. So the public overloads
    // never return normally.
    Translator translator = Translator.getInstance();

    // 401 maps to AuthDataExpiredException with no message and no body inspection.
    if (isAuthDataExpirationResponseCode(responseCode)) {
      throw new AuthDataExpiredException();
    }
    
    if (isForbiddenResponseCode(responseCode)) {
      // The account provider is consulted only for 403, to tell an unverified email apart from
      // denied access.
      if(!accountInfoProvider.isAccountVerified()) {
        throw new ServerRequestException(MessageFormat.format(
            translator.getTranslation("Email_not_verified_Check_view"), 
            translator.getTranslation("AI_Assistant")));
      } else {
        throw new ServerRequestException(MessageFormat.format(
            translator.getTranslation("Access_to_platform_denied"),
            translator.getTranslation("AI_Assistant")));
      }
    }
    
    if (isInvalidRestAPIResponseCode(responseCode)) {
      throw new InvalidRestApiException();
    }
    
    // 429 becomes a retry exception. The server's own message is preferred; otherwise a translated
    // "cannot obtain response" plus "please try again" is used.
    if (isTooManyRequestsResponseCode(responseCode)) {
      Optional<String> errorMessage = extractPositronErrorMessage(response);
      
      throw new ServerRetryRequestException(errorMessage.isPresent() ? errorMessage.get() : 
        (translator.getTranslation("Cannot_obtain_ai_response") + " " 
            + translator.getTranslation("Please_try_again")));
    }
  }
  
  /**
   * Throw an exception according to the HTTP response body (error message). 
   * It will parse the response and search for an error message. If none is found,
   * a generic message is used and logged.
   * 
   * @param response the error stream from the HTTP connection, as a string.
   * @param responseCode the HTTP response code. Used only in case of
   *          unrecognized error.
   * @param exception The exception thrown.
   * 
   * @throws ServerRequestException
   */
  private static void throwExceptionAccordingToResponseBody(
      final String response, 
      final int responseCode,
      final Exception exception) throws ServerRequestException {
    // An HttpException's reason replaces the body as the text searched for a server message. The
    // raw body is still what gets logged.
    String reason = response;
    if(exception instanceof HttpException) {
      HttpException httpEx = (HttpException) exception;
      reason = httpEx.getReason();
    }
    Optional<String> errorMessage = extractPositronErrorMessage(reason);
    // Only unrecognized errors are logged at error level, as the message, the code and the raw
    // body, e.g. "... 500: <body>". The original exception, possibly null, is attached as the
    // cause either way.
    if (!errorMessage.isPresent()) {
      errorMessage = Optional.of(MessageFormat.format(
          Translator.getInstance().getTranslation("service_cannot_be_reached"), "Oxygen AI Positron"));

      log.error(errorMessage.get() + " " +  responseCode + ": " + response);
    }
    throw new ServerRequestException(errorMessage.get(), exception);
  }

  /**
   * Searches for an error messages into the provided text. If found,
   * it is returned. Else, an empty optional is returned.
   * @param responseBody Text to search for an error message. Can be <code>null</code>.
   * @return An error message found inside the given text or an empty optional.
   */
  private static Optional<String> extractPositronErrorMessage(String responseBody) {
    Optional<String> errorMessage = Optional.empty();
    // A null or empty body yields empty. Unparsable JSON is logged at debug and also yields empty,
    // so callers never see a parse failure.
    if(responseBody != null && !responseBody.isEmpty()) {
      try {
        PositronError positronError = OBJ_MAPPER.readValue(responseBody, PositronError.class);
        errorMessage = positronError.getErrorMessage();
      } catch (JsonProcessingException e) {
        log.debug(e.getMessage(), e);
      }
    }
    return errorMessage;
  }

  /**
   * Checks if the responseCode encountered is caused by server throttling.
   * @param responseCode the HTTP response code
   * @return true if the responseCode encountered is caused by server throttling
   */
  public static boolean isTooManyRequestsResponseCode(int responseCode) {
    // 429 Too Many Requests has no HttpURLConnection constant.
    return (responseCode == 429);
  }
  
  /**
   * Tells if the input response code is an unauthorized one. 
   * 
   * @param responseCode The HTTP response code from the server.
   * 
   * @return <code>true</code> if the input response code counts as unauthorized.
   */
  public static boolean isAuthDataExpirationResponseCode(int responseCode) {
    // Only 401 counts here; 403 is handled separately as forbidden.
    return (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED);
  }
  
  /**
   * Tells if the input response code is an forbidden one. 
   * 
   * @param responseCode The HTTP response code from the server.
   * 
   * @return <code>true</code> if the input response code counts as forbidden.
   */
  private static boolean isForbiddenResponseCode(int responseCode) {
    return (responseCode == HttpURLConnection.HTTP_FORBIDDEN);
  }
  
  /**
   * Determine if input response code indicates an invalid REST API call.
   * 
   * @param httpResponseCode The HTTP response code.
   * 
   * @return <code>true</code> if the input response code indicates
   *         an invalid API call.
   */   
  private static boolean isInvalidRestAPIResponseCode(int httpResponseCode) {
    // 404, 405 and 406 are all treated as the REST call no longer existing on the server.
    return ((httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) 
        || (httpResponseCode == HttpURLConnection.HTTP_BAD_METHOD)
        || (httpResponseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE));
  }

  /**
   * Inspect the list of thrown exception in order to deduce if the stream operation finished successfully or not.
   *
   * @param exceptions the list of thrown exceptions after a stream operation was completed.
   * @return <code>true</code> if in the list of exceptions there is an exception which indicates that the streaming was incomplete.
   */
  public static boolean hasStreamingIncomplete(final List<Throwable> exceptions) {
    // The list must not be null; an empty list gives false. A user stop also counts as incomplete,
    // and hasStreamingCancelled tells those cases apart.
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      if(throwable instanceof InterruptedException || throwable instanceof StoppedByUserException 
          || throwable instanceof IncompleteCompletionException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }
  
  /**
   * Inspect the list of thrown exception in order to deduce if the stream operation was explicitly cancelled by the user.
   *
   * @param exceptions the list of thrown exceptions after a stream operation was completed.
   * @return <code>true</code> if in the list of exceptions there is an exception which indicates that the streaming was cancelled by the user.
   */
  public static boolean hasStreamingCancelled(List<Throwable> exceptions) {
    // This matches a strict subset of hasStreamingIncomplete: only StoppedByUserException.
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      if(throwable instanceof StoppedByUserException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }

  /**
   * Inspect the list of thrown exception in order to deduce if the operation was cancelled because the suggestion <br>
   * is inappropriate.
   *   
   * @param exceptions the list of thrown exceptions after a stream operation was completed.
   * @return <code>true</code> if in the list of exceptions there is an exception which indicates an inappropriate completion.
   */
  public static boolean hasInappropriateCompletion(List<Throwable> exceptions) {
    // Subclasses of InappropriateCompletionException match too, since instanceof is used. An empty
    // list gives false.
    boolean toRet = false;
    for (Throwable throwable : exceptions) {
      if(throwable instanceof InappropriateCompletionException) {
        toRet = true;
        break;
      }
    }
    return toRet;
  }

}
