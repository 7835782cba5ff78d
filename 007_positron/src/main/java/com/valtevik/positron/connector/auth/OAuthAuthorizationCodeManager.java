package com.valtevik.positron.connector.auth;

import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;

/**
 * OAuth Authorization Code Flow Manager
 * <p>
 * Performs the full OAuth 2.0 authorization-code flow:
 * <ul>
 *   <li>Open the authorization URL in a browser</li>
 *   <li>Start a local HTTP server to receive the callback</li>
 *   <li>Extract the authorization code from the redirect</li>
 *   <li>Provide success/error feedback to the user</li>
 * </ul>
 */
public class OAuthAuthorizationCodeManager {

    private static final Logger log = LoggerFactory.getLogger(OAuthAuthorizationCodeManager.class);

    /**
     * Timeout in milliseconds for the local server to wait for the callback.
     */
    private static final int TIME_OUT_MS = 10 * 60 * 1000; // 10 minutes

    private static final Pattern AUTH_CODE_REGEX_PATTERN;
    
    private static final int AUTH_CODE_REGEX_GROUP_INDEX = 2;

    private static final Pattern AUTH_ERROR_REGEX_PATTERN;

    private static final int ERROR_MESSAGE_REGEX_GROUP_INDEX = 2;
    
    private static final String HTTP_SUCCESS_RESPONSE = "HTTP/1.1 200 OK\r\n"
      + "Content-Length: {0}\r\n"
      + "\r\n"
      + "{1}";
    
    private static final String HTTP_ERROR_RESPONSE_BODY_PATTERN = "<html>\r\n"
        + "<title>Error</title>\r\n"
        + "<body><b style='color:red'>{0}</b>\r\n"
        + "</body>\r\n"
        + "</html>";
    
    private static final String HTTP_ERROR_RESPONSE =
        "HTTP/1.1 400 Bad Request\r\n"
      + "Content-Length: {0}\r\n"
      + "\r\n"
      + "{1}";

    private static final Translator TRANSLATOR = Translator.getInstance();

    
    static {
      AUTH_CODE_REGEX_PATTERN = Pattern.compile("(\\?|\\&)code=([^\\&\\s]+)(\\&|\\s)");
      AUTH_ERROR_REGEX_PATTERN = Pattern.compile("(\\?|\\&)error_description=([^\\&\\s]+)(\\&|\\s)");
    }    
    /**
     * Listener for authorization progress and results.
     */
    private OAuthAuthorizationListener listener;

    /**
     * Opens the default browser to load the authorization URL.
     */
    private BrowserOpener browserOpener;

    /**
     * Single-thread executor.
     */
    private final ExecutorService executorService;

    /**
     * Local HTTP server to receive the callback.
     */
    private volatile ServerSocket serverSocket;

    /**
     * Tracks if an authorization is currently in progress.
     */
    private final AtomicBoolean authorizationInProgress = new AtomicBoolean(false);

    private String authorizationUrl;
    private String redirectUri;
    private CompletableFuture<String> authorizationFuture;

    private volatile boolean isCancelled;
    
    /**
     * Creates an OAuth authorization code manager with default implementations.
     */
    public OAuthAuthorizationCodeManager() {
      this.browserOpener = new BrowserOpener();
      this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Sets the browser opener.
     *
     * @param browserOpener Browser opener implementation
     */
    public void setBrowserOpener(BrowserOpener browserOpener) {
      this.browserOpener = browserOpener;
    }

    /**
     * Prepares the authorization code flow.
     * 
     * @param authorizationUrl The complete authorization URL to open.
     * @param redirectUri The redirect URI where the OAuth server will send the authorization code.
     * @param listener Listener for progress/result notifications.
     * @return A Future that will be completed if the authorization is invoked.
     */
    public CompletableFuture<String> prepareAuthorization(
        String authorizationUrl,
        String redirectUri,
        OAuthAuthorizationListener listener) {
      if (!authorizationInProgress.compareAndSet(false, true)) {
        CompletableFuture<String> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException(TRANSLATOR.getTranslation("OAuth_authorization_already_in_progress")));
        return future;
      }

      this.listener = listener;
      this.authorizationUrl = authorizationUrl;
      this.redirectUri = redirectUri;
      this.authorizationFuture = new CompletableFuture<String>();

      return authorizationFuture;
    }

    /**
     * Opens the browser and sends the request to the server in order to get the authorization code.
     */
    public void startBrowserAuthorization() {
      this.isCancelled = false;
      // Both authorizationUrl and redirectUri must be set by a prior prepare call.
      if (!authorizationInProgress.get() || authorizationUrl == null || redirectUri == null) {
        if (listener != null) {
          listener.onAuthorizationError(TRANSLATOR.getTranslation("OAuth_authorization_not_initialized"));
        }
        
        if (authorizationFuture != null && !authorizationFuture.isDone()) {
          authorizationFuture.completeExceptionally(new IllegalStateException(TRANSLATOR.getTranslation("OAuth_authorization_not_prepared")));
        }
        
        return;
      }

      // Signal that the user should see the browser opening indicator
      if (listener != null) {
        listener.onAuthorizationStarted(TRANSLATOR.getTranslation("OAuth_authorization_starting"));
      }

      // Run the browser opening + callback waiting in a background thread
      executorService.submit(() -> {
        try {
          executeAuthorizationFlow(authorizationUrl, redirectUri, authorizationFuture);
        } finally {
          authorizationInProgress.set(false);
        }
      });
    }

    /**
     * Stops an ongoing authorization if any.
     */
    public void cancelAuthorization() {
      if (authorizationFuture != null) {
        authorizationFuture.complete(null);
      }
      authorizationInProgress.set(false);
      isCancelled = true;
      
      if (serverSocket != null && !serverSocket.isClosed()) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          log.debug("Error closing server socket during cancellation", e);
        }
      }

      if (listener != null) {
        listener.onAuthorizationCancelled(TRANSLATOR.getTranslation("OAuth_authorization_cancelled"));
      }
    }

    /**
     * Cancels any ongoing authorization and shuts down the executor service.
     */
    public void shutdown() {
      cancelAuthorization();
      executorService.shutdown();
    }

    /**
     * Prepares the server to get the authorization code, opens the browser with the authorization url and finally waits for the callback
     * with the authorization code or an error.
     * @param authorizationUrl The authorization url to open in a browser.
     * @param redirectUri The redirect uri.
     * @param authorizationFuture The future that will hold the authorization code or the error.
     */
    private void executeAuthorizationFlow(String authorizationUrl, String redirectUri, CompletableFuture<String> authorizationFuture) {
      try {
        // 1. Extract port from redirect URI
        int port = extractPortFromRedirectUri(redirectUri);

        // 2. Basic port availability check
        notifyProgress(TRANSLATOR.getTranslation("OAuth_validating_configuration"));
        if (!isPortAvailable(port)) {
            String errorMsg = MessageFormat.format(
                    TRANSLATOR.getTranslation("OAuth_port_unavailable"),
                    port,
                    redirectUri
            );
            log.warn("Port validation failed: {}", errorMsg);
            if (listener != null) {
              listener.onAuthorizationError(errorMsg);
            }
            authorizationFuture.completeExceptionally(new IOException(errorMsg));
            return;
        }

        // 3. Start local server
        serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(TIME_OUT_MS);

        // 4. Open browser
        notifyProgress(TRANSLATOR.getTranslation("OAuth_opening_browser"));
        browserOpener.openWebpage(authorizationUrl);

        // 5. Wait for the OAuth callback request with the authorization code
        notifyProgress(TRANSLATOR.getTranslation("OAuth_waiting_for_authentication"));
        waitForCallback(authorizationFuture);

      } catch (Exception e) {
        log.error("OAuth authorization failed", e);
        String userMessage = MessageFormat.format(TRANSLATOR.getTranslation("OAuth_authentication_failed"), e.getMessage());
        if (listener != null) {
          listener.onAuthorizationError(userMessage);
        }
        authorizationFuture.completeExceptionally(e);
      }
    }

    /**
     * Extracts the port number from a redirect URI.
     * 
     * @param redirectUri The redirect URI.
     * @return The port number.
     */
    private static int extractPortFromRedirectUri(String redirectUri) {
        // Parse the redirect URI to extract the port
        URL redirectUrl = URLUtil.convertToURL(redirectUri);
        int port = -1;
        if (redirectUrl != null) {
          port = redirectUrl.getPort();
        }
        
        if (port == -1) {
            throw new IllegalArgumentException("Cannot determine port from redirectUri: " + redirectUri);
        }

        // Validate port range
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(
                    "Port number must be between 1 and 65535, got: " + port
            );
        }
        return port;
    }

    /**
     * Checks if a port is available on the local machine.
     * 
     * @param port The port number to check.
     * @return true if the port is available, false otherwise.
     */
    private static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            log.debug("Port {} is not available: {}", port, e.getMessage());
            return false;
        }
    }
    
    /**
     * Waits for the OAuth callback with the authentication code.
     * @param authorizationFuture The future to complete with the auth code or error response message.
     */
    private void waitForCallback(CompletableFuture<String> authorizationFuture) {
      Socket clientSocket = null;
      try {
        checkIsCancelled();
        
        // Wait to receive the callback GET request
        clientSocket = serverSocket.accept();
        clientSocket.setSoTimeout(TIME_OUT_MS);

        checkIsCancelled();
        
        // Get the request line
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();

        // Get the authorization code from the URL
        String authorizationCode = extractAuthorizationCode(line);

        // Print the response to the browser
        URL resource = getClass().getResource("/connector-user-based-authentication-complete.html");
        String htmlContent = IOUtil.readURL(resource, "UTF-8");
        
        Writer writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8));
        if (authorizationCode == null) {
          String errorMessage = extractErrorMessage(line);
          writer.write(getErrorResponse(errorMessage));
          writer.flush();
          throw new IOException(errorMessage);
        } else {
          String response = MessageFormat.format(
              HTTP_SUCCESS_RESPONSE,
              String.valueOf(htmlContent.getBytes(StandardCharsets.UTF_8).length),
              htmlContent);
          writer.write(response);
          writer.flush();
          
          if (listener != null) {
            listener.onAuthorizationSuccess(TRANSLATOR.getTranslation("OAuth_authorization_successful"));
          }
          
          authorizationFuture.complete(authorizationCode);
        }
      } catch (final SocketException e){
        // Socket closed, e.g. by cancellation. Only report the error if not cancelled.
        if (log.isDebugEnabled()) {
          log.debug("Socket closed: " + e.getMessage(), e);
        }
        if (!isCancelled) {
          if (listener != null) {
            listener.onAuthorizationError(e.getMessage());
          }
          authorizationFuture.completeExceptionally(e);
        }
      } catch (final IOException e) {
        // Only report the error if the server was not stopped.
        if (!serverSocket.isClosed() && authorizationInProgress.get()) {
          log.error("Error waiting for OAuth callback", e);
          
          if (listener != null) {
            listener.onAuthorizationError(e.getMessage());
          }
          
          authorizationFuture.completeExceptionally(e);
        }
      } catch (RequestCancelledException e) {
        // Request cancelled.
        if (log.isDebugEnabled()) {
          log.debug("Operation cancelled!", e);
        }
      } finally {
        try {
          serverSocket.close();
          if (clientSocket != null) {
            clientSocket.shutdownInput();
            clientSocket.shutdownOutput();
            clientSocket.close();
          }
        } catch (IOException e) {
          // Did not manage to close the connection.
        }
      }
    }

    /**
     * Gets the HTTP response to be displayed in the browser if an error occurs while getting the authorization code.
     * @param errMessage The error message.
     * @return The HTTP response.
     */
    private static String getErrorResponse(String errMessage) {
      String errorBody = MessageFormat.format(HTTP_ERROR_RESPONSE_BODY_PATTERN, escapeHtml(errMessage));
      return MessageFormat.format(HTTP_ERROR_RESPONSE, String.valueOf(errorBody.getBytes(StandardCharsets.UTF_8).length), errorBody);
    }    

    /**
     * Escapes the HTML special characters of the given text.
     * @param text The text to escape, may be null.
     * @return The escaped text, or null if the text was null.
     */
    private static String escapeHtml(String text) {
      if (text == null) {
        return null;
      }
      StringBuilder escaped = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
        switch (c) {
          case '&': escaped.append("&amp;"); break;
          case '<': escaped.append("&lt;"); break;
          case '>': escaped.append("&gt;"); break;
          case '"': escaped.append("&quot;"); break;
          case '\'': escaped.append("&#39;"); break;
          default: escaped.append(c);
        }
      }
      return escaped.toString();
    }
    
    /**
     * Asserts whether the current request was cancelled.
     * @throws RequestCancelledException If the request was cancelled.
     */
    private void checkIsCancelled() throws RequestCancelledException {
      if (isCancelled) {
        throw new RequestCancelledException();
      }
    }
    
    /**
     * Extracts the authorization code from the authorization server callback.
     * 
     * @param networkLine String containing the authorization code
     * @return Authorization code from authorization server callback URL.
     */
    private static String extractAuthorizationCode(final String networkLine){
      String authCode = null;
      if (networkLine != null){
        Matcher matcher = AUTH_CODE_REGEX_PATTERN.matcher(networkLine);
        if (matcher.find()){
          String code = matcher.group(AUTH_CODE_REGEX_GROUP_INDEX);
          if (code != null && !code.isEmpty()) {
            authCode = decodeUrlEncoded(code);
          }
        }
      }
      return authCode;
    }

    /**
     * Decodes an application/x-www-form-urlencoded value.
     * @param value The encoded value.
     * @return The decoded value if the decoding was possible; otherwise, the given value itself.
     */
    private static String decodeUrlEncoded(String value) {
      try {
        value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        if (log.isDebugEnabled()) {
          log.debug("Could not decode application/x-www-form-urlencoded value: " + value + " -- " + e.getMessage(), e);
        }
      }
      return value;
    }

    /**
     * Extracts the error message from the authorization server callback.
     * @param networkLine The request line of the callback.
     * @return The error message.
     */
    private static String extractErrorMessage(final String networkLine) {
      String errorMessage = MessageFormat.format(
          TRANSLATOR.getTranslation("OAuth_authorization_code_extract_error"),
          networkLine);
      if (networkLine != null){
        Matcher errMatcher = AUTH_ERROR_REGEX_PATTERN.matcher(networkLine);
        if (errMatcher.find()) {
          String errorMessageGroup = errMatcher.group(ERROR_MESSAGE_REGEX_GROUP_INDEX);
          if (errorMessageGroup != null) {
            errorMessage = decodeUrlEncoded(errorMessageGroup);
          }
        }
      }
      return errorMessage;
    }

    /**
     * Notifies a progress.
     * @param message The message.
     */
    private void notifyProgress(String message) {
      if (listener != null) {
        listener.onAuthorizationProgress(message);
      }
    }
}
