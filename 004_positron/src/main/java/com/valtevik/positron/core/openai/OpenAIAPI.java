package com.valtevik.positron.core.openai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.connection.requests.ServerRequestHandlerUtil;
import com.valtevik.positron.connection.requests.exceptions.AuthDataExpiredException;
import com.valtevik.positron.connection.requests.exceptions.InvalidRestApiException;
import com.valtevik.positron.connection.requests.exceptions.NotAuthenticatedException;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.plugin.MessagesProvider;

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
 * HTTP client for the service. It opens authenticated POST connections and turns failed responses
 * into ServerRequestException subtypes.
 */
public class OpenAIAPI {

  private static final Logger logger = LoggerFactory.getLogger(OpenAIAPI.class.getName());
  
  /**
   * Timeout for posted requests.
   */
  private static final int REQUEST_TIMEOUT = 120000;

  /**
   * The authentication status checker.
   */
  private BearerTokenProvider tokenProvider;

  /**
   * Object mapper used to parse JSON.
   */
  protected ObjectMapper objectMapper;

  /**
   * The base URL
   */
  protected String baseUrl;
  
  /**
   * The HTTP Proxy details provider
   */
  private ProxyDetailsProvider proxyProvider;

  /**
   * Init the component
   * @param baseURL REST base URL
   * @param tokenProvider Authentication status checker
   * @param proxyProvider Provides the active HTTP proxy settings.
   */
  public OpenAIAPI(String baseURL, BearerTokenProvider tokenProvider, ProxyDetailsProvider proxyProvider) {
    super();
    this.proxyProvider = proxyProvider;
    this.objectMapper = new ObjectMapper();
    this.baseUrl = baseURL;
    this.tokenProvider = tokenProvider;
  }
  
  /**
   * Get the authorization token.
   * 
   * @return The authorization token. Empty if valid credentials are not stored.
   */
  public Optional<String> getAccessToken() {
    return tokenProvider.getAccessToken();
  }
  
  /**
   * Create standard authenticated POST request. If exceptions occur, avoid further verification and
   * propagate them directly.
   * 
   * @param url     targeted URL address
   * @param jsonData payload data
   * @param doInputOutput <code>true</code> to set the connection URL to support both input and output
   * @return the built connection.
   * 
   * @throws ServerRequestException Service unavailable.
   * @throws IOException              In case of problems to write the payload, or
   *                                  if the connection fails.
   */
  protected HttpURLConnection createPostRequest(String url, String jsonData, boolean doInputOutput)
      throws IOException, ServerRequestException {
    try {
      // An expired token gets exactly one refresh and one retry. A second expiry escapes the
      // lambda and becomes NotAuthenticatedException.
      return ServerRequestHandlerUtil.openServerConnection(
          () -> {
            try {
              return openPostConnectionInternal(url, jsonData, doInputOutput);
            } catch (AuthDataExpiredException e) {
              // The current token expired but we can get a new one.
              tokenProvider.refreshAuthentication();
              return openPostConnectionInternal(url, jsonData, doInputOutput);
            }
          });
    } catch (AuthDataExpiredException e) {
      // The credentials don't work anymore.
      throw new NotAuthenticatedException(e);
    } catch (ServerRequestException | IOException e) {
      // Exceptions that already have a known type pass through unchanged. Any other exception is
      // wrapped as ServerRequestException.
      throw e;
    } catch (Exception e) {
      throw new ServerRequestException(e.getMessage(), e);
    }
  }

  /**
   * An utility that creates the connection and reads the response from it. 
   * @param c The connection
   * @param entityConverter To convert response from string to the corresponding object.
   * @return the object associated to the response.
   * 
   * @throws ServerRequestException thrown when an error occurs that rely on the service call.
   * @throws IOException when some problems occur locally to perform the request and we don't have information obtained from the service.
   * @throws StoppedByUserException When the thread was interrupted.
   */
  protected Object execute(final HttpURLConnection c, final HttpEntityConvertor entityConverter)
      throws ServerRequestException, IOException, StoppedByUserException {
    try {
      // Open connection.
      c.connect();

      // Interruption is checked after each blocking step, so a user cancel stops before the next
      // step starts.
      checkInterrupted();
      
      // Gather response
      final String responseContent = ServerRequestHandlerUtil.getResponseFromConnection(c);

      checkInterrupted();

      final int statusCode = c.getResponseCode();
      // The URL, status and body are logged before any failure is thrown.
      debugResponse(c, statusCode, responseContent);

      // Check status code.
      if (!isSuccess(statusCode)) {
        // Try to get out something usable.
        throwExceptionForFailedRequest(responseContent, statusCode, null);
      }

      // Verify the content.
      if (responseContent.length() > 0) {
        // Convert the response to whatever entity is requested.
        return entityConverter.convert(responseContent);
      } else {
        // A 204 reply also arrives here with an empty body, so it is reported as an error on this
        // path.
        throw new ServerRequestException("Cannot execute. Empty response.");
      }

    } catch (ServerRequestException | StoppedByUserException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw new ServerRequestException(e.getMessage(), e);
    } finally {
      // The connection is always disconnected, on success or failure, once the response has been
      // handled.
      c.disconnect();
    }
  }


  /**
   * Opens a POST connection, sends the payload and checks the status. On success the connection
   * stays open for the caller. On any exception it is disconnected.
   */
  private HttpURLConnection openPostConnectionInternal(String url, String jsonData, boolean doInputOutput)
      throws ServerRequestException, IOException, StoppedByUserException {
    HttpURLConnection requestConnection = null;
    // Cleared only after every check passes. Any exception leaves it true, so the finally block
    // disconnects.
    boolean exceptionThrown = true;

    try {
      Proxy proxy = null; 
      // The proxy is looked up per URL. With no provider or no proxy info, the connection is made
      // directly.
      if (proxyProvider != null) {
        URL convertToURL = URLUtil.convertToURL(url);
        ProxyConnectionInfo proxyConnectionInfo = proxyProvider.getProxyConnectionInfo(convertToURL);
        if (proxyConnectionInfo != null) {
          // The proxy host is resolved here. An unknown host fails with an IOException before any
          // connection is opened.
          proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxyConnectionInfo.getHost()), proxyConnectionInfo.getPort()));
        }
      }
      if (proxy != null) {
        requestConnection = (HttpURLConnection) new URL(url).openConnection(proxy);
      } else {
        requestConnection = (HttpURLConnection) new URL(url).openConnection();
      }

      checkInterrupted();
      
      requestConnection.setRequestMethod("POST");
      // Only a read timeout is set: 120000 ms, two minutes of waiting for data. No connect timeout
      // is set here.
      requestConnection.setReadTimeout(REQUEST_TIMEOUT);
      // This may refresh the token, so it can throw NotAuthenticatedException before anything is
      // sent.
      setApiKeyHeader(requestConnection);
      requestConnection.setUseCaches(false);
      
      // getOutputStream fails unless doOutput is true, so a non-null payload needs doInputOutput
      // set to true.
      if (doInputOutput) {
        requestConnection.setDoOutput(true);
        requestConnection.setDoInput(true);
      }

      if (jsonData != null) {
        try {
          writePayload(requestConnection, jsonData);
        } catch (HttpExceptionWithDetails error) {
          // The response body was already consumed, so use the details carried by the exception.
          throwExceptionForFailedRequest(error.getReason(), error.getReasonCode(), error);
        }
      }

      // Reading the response code sends the request if the payload write has not already done so.
      final int responseCode = requestConnection.getResponseCode();

      if (!isSuccess(responseCode)) {
        // A 401 or 403 here raises AuthDataExpiredException, which createPostRequest retries once
        // after a refresh.
        throwExceptionForFailedRequest(requestConnection, responseCode);
      }
      
      exceptionThrown = false;
    } finally {
      if (exceptionThrown) {
        // Only the failure path disconnects. On success the caller owns the connection.
        URLUtil.disconnect(requestConnection);
      }
    }

    return requestConnection;
  }

  /**
   * Verify if the operation performed on the back-side was a success.
   * 
   * @param code Result code.
   * @return <code>false</code> if the operation did not complete successfully. <code>true</code> otherwise.
   */
  private boolean isSuccess(final int code) {
    // Only 200 and 204 count as success. Other 2xx codes, such as 201, take the error path.
    return code == 200 || code == 204;
  }
  
  /**
   * Write messages for debugging, if the logging level is properly configured.
   * 
   * @param c             Connection
   * @param code          Result code.
   * @param responseContent Response body.
   */
  protected void debugResponse(final HttpURLConnection c, final int code, final String responseContent) {
    if (logger.isDebugEnabled()) {
      logger.debug(String.valueOf(c.getURL()));
      logger.debug(String.valueOf(code));
      logger.debug(responseContent);
    }
  }

  /**
   * Utility to debug a map.
   * 
   * @param map Not <code>null</code>
   */
  protected void debugMap(final Map<String, Object> map) {
    JSONLoggerUtil.debugMap(null, map);
  }

  /**
   * Throw an exception describing the circumstances of failing to access the server. Read the content and
   * connection status and try to find relevant information that can be shown to the user.
   * 
   * @param c            Server connection.
   * @param responseCode Response code.
   * @throws ServerRequestException The exception to throw.
   * @throws IOException                if some error occurred to access the stream.
   */
  private void throwExceptionForFailedRequest(final HttpURLConnection c, final int responseCode)
      throws ServerRequestException, IOException {
    // Reading the error body can itself fail. That failure is logged and kept as the cause, so the
    // status still gets reported.
    String response = null;
    Exception ex = null;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(c);
    } catch (Exception e) {
      logger.debug(String.valueOf(e), e);
      ex = e;
    }
    throwExceptionForFailedRequest(response, responseCode, ex);
  }

  /**
   * Throw an exception describing the circumstances of failing to access the server. Read the content and
   * connection status and try to find relevant information that can be shown to the user.
   * 
   * @param response     Response content. Can be <code>null</code>. 
   * @param responseCode Response code.
   * @param parentEx Optional parent exception. Can be <code>null</code>
   * @throws ServerRequestException The exception to throw.
   * @throws IOException            Declared for I/O related failures.
   */
  private void throwExceptionForFailedRequest(final String response, final int responseCode, Exception parentEx)
      throws ServerRequestException, IOException {

    if (responseCode == 401 || responseCode == 403) {
      // 401 Unauthorized, 403 Forbidden: the authentication data is no longer accepted.
      throw new AuthDataExpiredException();
    }
    if (responseCode == 404 || responseCode == 405 || responseCode == 406) {
      // 404 Not Found, 405 Method Not Allowed, 406 Not Acceptable:
      // the REST API link is invalid.
      throw new InvalidRestApiException();
    }
    
    // msg stays empty unless the body has the shape {"error": {"message": "..."}}.
    String msg = "";
    
    String respJs = response;
    // When the cause is an HttpException, its reason is parsed instead of the given response text.
    if (parentEx instanceof HttpException) {
      HttpException exceptionWithDetails = (HttpException) parentEx;
      respJs = exceptionWithDetails.getReason();
    }
    
    if (respJs != null && !respJs.isEmpty()) {

      // Get out from body something that can be parsed.
      try {
        // Any mismatch is caught and logged, and msg then falls back to the generic text. This
        // covers input that is not JSON, a missing error object and a non-string message.
        final Map<String, Object> resp = objectMapper.readValue(respJs, Map.class);
        final Map<String, Object> error = (Map<String, Object>) resp.get("error");
        msg = (String) error.get("message");

      } catch (Exception e) {
        logger.error(String.valueOf(e), e);
      }
    }

    // The fallback names the service. The status code is appended only for real HTTP statuses.
    if (msg == null || msg.isEmpty()) {
      String m = MessagesProvider.getInstance().getMessage("service_cannot_be_reached");
      msg = MessageFormat.format(m, "Oxygen AI Positron");
      if (responseCode != -1 && responseCode != 0) { // -1 and 0 do not denote a real HTTP status
        msg += " " + responseCode;
      }
    }

    // This method always throws. Callers rely on that, because their code after the call assumes
    // success.
    throw new ServerRequestException(msg, parentEx);
  }

  /**
   *  Write payload to the given request.
   * @param requestConnection The request
   * @param postData Payload to write
   * 

   * @throws IOException                if some error occurred to access the stream.

   */
  private void writePayload(final HttpURLConnection requestConnection, final String postData) throws IOException {
    // The header must be set before getOutputStream, since properties cannot be changed once the
    // connection starts.
    requestConnection.setRequestProperty("Content-Type", "application/json");

    try (final OutputStream out = requestConnection.getOutputStream()) {
      // UTF-8 encoding matches the JSON content type declared above.
      final byte input[] = postData.getBytes(StandardCharsets.UTF_8);
      out.write(input);
    }
  }

  /**
   * Refresh the access token, if not yet available and set it to the input request.
   * @param request The request.
   * @throws NotAuthenticatedException The extension is not authenticated
   * @throws ServerRequestException When a general error occurred.
   */
  private void setApiKeyHeader(HttpURLConnection request) throws ServerRequestException, NotAuthenticatedException {
    // A missing token triggers one refresh. If it is still absent, the request is sent without an
    // Authorization header.
    Optional<String> accessToken = tokenProvider.getAccessToken();
    if (!accessToken.isPresent()) {
      // Refresh using refresh token
      try {
        tokenProvider.refreshAuthentication();
      } catch (AuthDataExpiredException e) {
        // The credentials don't work anymore.
        throw new NotAuthenticatedException(e);
      }
      accessToken = tokenProvider.getAccessToken();
    }
    
    accessToken.ifPresent(t -> request.setRequestProperty("Authorization", "Bearer " + t));
  }

  /**
   * Check the thread was interrupted.
   * @throws StoppedByUserException Thrown when the thread was interrupted by the user.
   */
  protected final void checkInterrupted() throws StoppedByUserException {
    // isInterrupted leaves the interrupt flag set, so later checks see it too.
    if (Thread.currentThread().isInterrupted()) {
      throw new StoppedByUserException();
    }
 }

  /**
   * Convert content of a HTTP entity to some other object.
   *
   */
  public interface HttpEntityConvertor {

    /**
     * Convert content of a HTTP entity to some other object.
     * 
     * @param content Content to convert.
     * @return The corresponding object.
     * @throws IOException to notify about errors
     */
    Object convert(String content) throws IOException;
  }
}
