/*
 * Sends authenticated HTTP requests to the AI service and turns failed replies into typed
 * exceptions. Subclasses build a GET or POST connection with createGetRequest or
 * createPostRequest, then pass it to execute with an HttpEntityConvertor that maps the response
 * body to their own result type. Opening a connection already sets the proxy, the bearer token and
 * the User-Agent, writes any JSON payload and reads the status, so an error status fails while
 * opening. A 401 at that stage causes one token refresh and one more attempt. execute then reads
 * the body, checks the status again, converts a non-empty body and always disconnects.
 */
package com.valtevik.positron.core.positron;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.core.auth.requests.ServerRequestHandlerUtil;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.core.auth.exceptions.InvalidRestApiException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.utilities.JSONLoggerUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.net.http.HttpException;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.net.protocol.http.HttpExceptionWithDetails;

/**
 * Holds the token, proxy and User-Agent sources shared by every request a subclass makes. The stop
 * button is honored by checking the current thread's interrupt flag between the blocking steps.
 */
public class PositronAIAPI {
  
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(PositronAIAPI.class.getName());
  /**
   * Timeout in ms for a request
   */
  private static final int REQUEST_TIMEOUT = 120000;

  /**
   * Provides the access token.
   */
  private BearerTokenProvider tokenProvider;

  /**
   * JSON mapper.
   */
  protected ObjectMapper objectMapper;

  /**
   * Proxy provider.
   */
  private ProxyDetailsProvider proxyProvider;
  
  /**
   * Information about Oxygen, Positron and the User-Agent that
   * we want to report for each request.
   */
  private UserAgentInfo userAgentInfo;
  
  /**
   * The ObjectMapper is created once per instance and is used to read error bodies; subclasses can
   * reach it through the protected field. A null proxyProvider or userAgentInfo is handled later
   * by skipping the proxy or the User-Agent header, while tokenProvider is used without a null
   * check.
   */
  public PositronAIAPI(BearerTokenProvider tokenProvider, ProxyDetailsProvider proxyProvider, UserAgentInfo userAgentInfo) {
    this.proxyProvider = proxyProvider;
    this.userAgentInfo = userAgentInfo;

    this.objectMapper = new ObjectMapper();
    this.tokenProvider = tokenProvider;
  }
  
  /**
   * Returns whatever token the provider holds now, without the refresh that setApiKeyHeader does
   * when no token is present.
   */
  public Optional<String> getAccessToken() {
    return this.tokenProvider.getAccessToken();
  }

  /**
   * Passing doInputOutput as true is what lets openConnectionInternal write the payload, because
   * getOutputStream needs doOutput set on the connection.
   */
  protected HttpURLConnection createPostRequest(String url, String payload, boolean doInputOutput)
      throws IOException, ServerRequestException, StoppedByUserException {
    return createRequest(url, "POST", payload, doInputOutput);
  }
  
  /**
   * GET sends no body and leaves doInput and doOutput at their defaults.
   */
  protected HttpURLConnection createGetRequest(String url)
      throws IOException, ServerRequestException, StoppedByUserException {
    return createRequest(url, "GET", null, false);
  }
  
  /**
   * @return A configured URL connection.
   * 
   * @throws IOException
   * @throws ServerRequestException
   */
  private HttpURLConnection createRequest(String url, String requestMethod, String payload, boolean doInputOutput)
      throws IOException, ServerRequestException, StoppedByUserException {
    // The attempt runs inside ServerRequestHandlerUtil.openServerConnection. A 401, raised as
    // AuthDataExpiredException, refreshes the token and opens the request once more, so at most
    // two attempts are made here.
    try {
      return ServerRequestHandlerUtil.openServerConnection(() -> {
        try {
          return openConnectionInternal(url, requestMethod, payload, doInputOutput);
        } catch (AuthDataExpiredException expiredException) {
          this.tokenProvider.refreshAuthentication();
          return openConnectionInternal(url, requestMethod, payload, doInputOutput);
        }
      });
    } catch (AuthDataExpiredException e) {
      // Reaching this clause means the expiry came back again after the refresh, so the token is
      // reported as invalid.
      throw new InvalidAuthTokenException(e);
    }catch (IOException | StoppedByUserException e) {
      // I/O failures and a user stop keep their own types. Any other exception is wrapped into
      // ServerRequestException with its message.
      throw e;
    } catch (Exception e) {
      throw new ServerRequestException(e.getMessage(), e);
    }
  }

  /**
   * Executes a request connection, will close the request at the end.
   * 
   * @param connection
   *  
   * @return the execution result
   * 
   * @throws ServerRequestException
   * @throws IOException
   * @throws StoppedByUserException
   */
  protected Object execute(HttpURLConnection connection, HttpEntityConvertor entityConverter) throws ServerRequestException, IOException, StoppedByUserException {

    // The body is read before the status, so the same text serves both the debug log and the error
    // mapping. The interrupt flag is checked after each blocking step, so a stop is noticed as
    // soon as the server answers.
    try {
      // Connections from openConnectionInternal are already connected, because reading their
      // status sends the request; connect then has no effect.
      connection.connect();
      checkInterrupted();
      String response = ServerRequestHandlerUtil.getResponseFromConnection(connection);
      checkInterrupted();
      int statusCode = connection.getResponseCode();
      debugResponse(connection, statusCode, response);
      if (!isSuccess(statusCode)) {
        throwExceptionForFailedRequest(response, statusCode, null);
      }
      // The converter only ever receives a non-empty body; an empty one becomes
      // ServerRequestException.
      if(response.length() > 0) {
        return entityConverter.convert(response);
      }
      else {
        throw new ServerRequestException("Cannot execute. Empty response.");
      }
    } catch (StoppedByUserException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw new ServerRequestException(e.getMessage(), e);
    } finally {
      // From here on the connection belongs to execute, and it is released on every path, success
      // or failure.
      connection.disconnect();
    }
  }

  /**
   * Builds and sends one request attempt. On success the connection is returned open with its
   * status already read. On any exception it is disconnected before the exception leaves.
   */
  private HttpURLConnection openConnectionInternal(String url, String requestMethod, String payload, boolean doInputOutput) throws ServerRequestException, IOException, StoppedByUserException {
    HttpURLConnection request = null;
    boolean exceptionThrown = true;
    try {
      Proxy proxy = null;
      // With no proxy provider, or when the provider has no info for this URL, the connection goes
      // direct. The proxy host is resolved to an address here, so an unknown host fails with an
      // I/O error before anything is sent.
      if (proxyProvider != null) {
        URL convertToURL = URLUtil.convertToURL(url);
        ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(convertToURL);
        if (proxyInfo != null) {
          proxy = new Proxy(Proxy.Type.HTTP, 
              new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort()));
        }
      }
      if (proxy != null) {
        request = (HttpURLConnection) new URL(url).openConnection(proxy);
      } else {
        request = (HttpURLConnection) new URL(url).openConnection();
      }
      // A stop pressed during the proxy lookup or while the connection is being set up is caught
      // before any header or body work.
      checkInterrupted();
      request.setRequestMethod(requestMethod);
      // Read timeout of 120000 ms, that is two minutes, for each read from the server.
      request.setReadTimeout(REQUEST_TIMEOUT);
      // Setting the token here can itself ask the token provider to refresh authentication.
      setApiKeyHeader(request);
      setUserAgent(request);
      request.setUseCaches(false);
      if(doInputOutput) {
        request.setDoOutput(true);
        request.setDoInput(true);
      }

      // A send failure that carries HTTP details goes through the same status mapping as a normal
      // error reply. A 401 therefore still leads to the refresh and retry in createRequest.
      if (payload != null) {
        try {
          writePayload(request, payload);
        } catch (HttpExceptionWithDetails error) {
          checkInterrupted();
          throwExceptionForFailedRequest(error.getReason(), error.getReasonCode(), error);
        }
      }

      // getResponseCode sends the request and waits for the reply. An error status becomes an
      // exception here, while createRequest can still retry, instead of later in execute.
      int responseCode = request.getResponseCode();
      if(!isSuccess(responseCode)) {
        checkInterrupted();
        throwExceptionForFailedRequest(request, responseCode);
      }
      // Only reached when nothing was thrown, so the finally block keeps the connection open for
      // the caller.
      exceptionThrown = false;
    } finally {
      if(exceptionThrown) {
        // request is still null if the failure came before openConnection.
        URLUtil.disconnect(request);
      }
    }
    return request;
  }
  
  /**
   * The request succeeded if the response code is 200 or 204.
   * 
   * @param responseCode The HTTP response code.
   * 
   * @return <code>true</code> if the request succeeded.
   */
  private boolean isSuccess(int responseCode) {
      // Only 200 and 204 count as success; any other code, including other 2xx codes, is treated
      // as a failure.
      return responseCode == HttpURLConnection.HTTP_OK || 
              // Service alive but message empty
              responseCode == HttpURLConnection.HTTP_NO_CONTENT;
  }
  

  /**
   * Prints debug information about the response if debug is enabled. 
   * 
   * @param connection The connection. 
   * @param statusCode The status code.
   * @param response The response
   */
  protected void debugResponse(HttpURLConnection connection, int statusCode, String response) {
    // The guard keeps the URL and the status from being turned into strings when debug logging is
    // off.
    if (logger.isDebugEnabled()) {
      logger.debug(String.valueOf(connection.getURL()));
      logger.debug(String.valueOf(statusCode));
      logger.debug(response);
    }
  }

  /**
   * Logs a map as a JSON. Helpful for displaying the request/response content.
   * 
   * @param params - the map to be logged as JSON.
   */
  protected void debugMap(Map<String, Object> params) {
    JSONLoggerUtil.debugMap(null, params);
  }

  /**
   * Extracts the error message from the request and throws an exception.
   * Use when the communication with the server fails.
   * 
   * @param conn         The connection
   * @param responseCode The response code.
   * 
   */
  private void throwExceptionForFailedRequest(HttpURLConnection conn, int responseCode)
      throws ServerRequestException, IOException {
    
    // Try to get an error message from the request response.
    String response = null;
    // Reading the error body can fail too. That failure is kept as the cause, and the status code
    // is still mapped below.
    Exception exception = null;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(conn);
    } catch(Exception e) {
      logger.debug(e.toString(), e);
      exception = e;
    }
    throwExceptionForFailedRequest(response, responseCode, exception);
  }

  /**
   * Status codes are tested first. A 401 becomes AuthDataExpiredException for the retry in
   * createRequest. A 403 picks one of two localized messages, depending on whether the account is
   * verified. A 404, 405 or 406 becomes InvalidRestApiException. Every other code falls through to
   * a message built from the body.
   */
  private void throwExceptionForFailedRequest(String response, int responseCode, Exception exception)  throws ServerRequestException, IOException {
    if (isAuthDataExpirationResponseCode(responseCode)) {
      throw new AuthDataExpiredException();
    } else if (isForbiddenResponseCode(responseCode)) {
      if(!tokenProvider.isAccountVerified()) {
        // Email not verified warning.
        throw new ServerRequestException(MessageFormat.format(
            MessagesProvider.getInstance().getMessage("Email_not_verified_Check_view"),
            MessagesProvider.getInstance().getMessage("AI_Assistant")));
      } else {
        throw new ServerRequestException(MessageFormat.format(
            MessagesProvider.getInstance().getMessage("Access_to_platform_denied"),
            MessagesProvider.getInstance().getMessage("AI_Assistant")));
      }
    } else if (isInvalidRestAPIResponseCode(responseCode)) {
      throw new InvalidRestApiException();
    }

    String message = "";
    String reason = response;
    
    // When the cause is an HttpException, its reason replaces the body read from the connection.
    if(exception instanceof HttpException) {
      HttpException httpEx = (HttpException) exception;
      reason = httpEx.getReason();
    }
    
    if(reason != null && !reason.isEmpty()) {
      logger.debug("Resonse from server: {}", reason);

      // Expects a body of the form {"error":{"message":"..."}}. A body that is not JSON, has no
      // error object, or has a message that is not a string lands in the catch and is only logged,
      // which leaves the message empty.
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> responseMap = objectMapper.readValue(reason, Map.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> errorMap = (Map<String, Object>) responseMap.get("error");
        message = (String) errorMap.get("message");

      } catch (Exception e) {
        logger.error(reason);
      }
    }
    
    // Example: a 500 reply with the body "Internal error" is not JSON, so the message falls back
    // to the localized text formatted with SERVICE_NAME, followed by " 500".
    if(message == null || message.isEmpty()) {
      message = MessageFormat.format(
          MessagesProvider.getInstance().getMessage("service_cannot_be_reached"),
          PositronRestApiConstants.SERVICE_NAME);
      // -1 and 0 mean no usable HTTP status was read. For any real code the status code is
      // appended after a space.
      if(responseCode != -1 && responseCode != 0) {
        message += " " + responseCode;
      }
    }
    
    // Every path of this method ends in an exception, so callers never continue after calling it.
    throw new ServerRequestException(message, exception);
  }

  /**
   * A 401 is read as an expired token, the signal for one refresh and retry.
   */
  private boolean isAuthDataExpirationResponseCode(int responseCode) {
    return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
  }
  
  private boolean isForbiddenResponseCode(int responseCode) {
    return responseCode == HttpURLConnection.HTTP_FORBIDDEN;
  }

  /**
   * A 404, 405 or 406 is read as the service not offering the expected REST API.
   */
  private boolean isInvalidRestAPIResponseCode(int httpResponseCode) {
    return httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND
        || httpResponseCode == HttpURLConnection.HTTP_BAD_METHOD 
        || httpResponseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE;
  }

  /**
   * Must run before getResponseCode, because once the request is sent the body can no longer be
   * written. Closing the stream through try-with-resources ends the body.
   */
  private void writePayload(HttpURLConnection requestConnection, String payload)
      throws IOException {
    requestConnection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream outputStream = requestConnection.getOutputStream()) {
        outputStream.write(payload.getBytes(StandardCharsets.UTF_8));
    } 
  }

  /**
   * Set the API key header.
   * 
   * @throws InvalidAuthTokenException - if we cannot get a valid token.
   */
  private void setApiKeyHeader(HttpURLConnection request) throws ServerRequestException, InvalidAuthTokenException {
    // If no token is held, one refresh is tried. An expiry during that refresh is reported as
    // InvalidAuthTokenException. If the token is still absent after the refresh, the request goes
    // out with no Authorization header.
    Optional<String> accessToken = tokenProvider.getAccessToken();
    if(!accessToken.isPresent()) {
      
      try {
        tokenProvider.refreshAuthentication();
      } catch (AuthDataExpiredException e) {
        // auth data expired.
        throw new InvalidAuthTokenException(e);
      }
      accessToken = tokenProvider.getAccessToken();
    }
    
    accessToken.ifPresent(t -> request.setRequestProperty("Authorization", "Bearer " + t));
  }
  
  /**
   * Create and set the User-Agent header.
   */
  private void setUserAgent(HttpURLConnection request) {
    /* 
     *  The User-Agent header should be formatted as follows:
     *  User-Agent: <addOn-Name>/<addOn-Version> (<Oxygen-Name> <Oxygen-Version>)
     */
    StringBuilder userAgent = new StringBuilder();
    // Example: add-on "A" version "2.1" running in product "B" version "5" gives "A/2.1 (B 5)".
    // Without userAgentInfo the header is left at the HTTP library's default.
    if (userAgentInfo != null) {
      // Format: <addOn-Name>/<addOn-Version>
      userAgent.append(userAgentInfo.getAddOnName()).append("/");
      userAgent.append(userAgentInfo.getAddOnVersion()).append(" ");
      // Format: (<Oxygen-Name> <Oxygen-Version>)
      userAgent.append("(").append(userAgentInfo.getOxygenName()).append(" ");
      userAgent.append(userAgentInfo.getOxygenVersion()).append(")");
      request.setRequestProperty("User-Agent", userAgent.toString());
    }
  }

  /**
   * Check if the stop button was pressed.
   */
  protected final void checkInterrupted() throws StoppedByUserException {
    // isInterrupted leaves the flag set, so later checks on the same thread also throw.
    if (Thread.currentThread().isInterrupted()) {
      throw new StoppedByUserException();
    }
  }

  /**
   * Returns the provider given at construction, which may be null.
   */
  public ProxyDetailsProvider getProxyProvider() {
    return proxyProvider;
  }
  
  /**
   * Converts the request response into the return type.
   *
   */
  public interface HttpEntityConvertor {
    /**
     * Receives the non-empty response body. The caller casts the returned Object to the type it
     * expects.
     */
    Object convert(String responseContent) throws IOException;
  }
}
