package com.valtevik.positron.core.auth.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.ConnectionUtil;
import com.valtevik.positron.core.auth.data.Auth0ConnectionDetails;
import com.valtevik.positron.core.auth.data.Auth0User;
import com.valtevik.positron.core.auth.data.ConnectionDataDecoder;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Stores information learned about the user/session.
 */
public class AuthenticationInfoManager implements BearerTokenProvider, ServerUrlProvider {

  /**
   * The Logger instance.
   */
  private static final Logger logger = LoggerFactory.getLogger(AuthenticationInfoManager.class.getName());
  
  /**
   * Translation support.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * ! Do not write directly, use {@link #storeSession(String, String, Auth0User)}.
   * Authentication access token.
   */
  private Optional<String> accessToken = Optional.empty();
  
  /**
   * The user information. May be <code>null</code> if the user is not logged in.
   */
  private Auth0User user;
  
  /**
   * Holds the Auth0 connection details or <code>null</code> if they could not be retrieved.
   */
  private Auth0ConnectionDetails auth0ConnectionDetails;

  /**
   * Handles storing and retrieving the refresh token.
   */
  private RefreshTokenStore refreshTokenStore = new RefreshTokenStore();
  
  /**
   * The proxy details provider.
   */
  private ProxyDetailsProvider proxyProvider;
  
  /**
   * Listener for refresh token changes.
   */
  private RefreshTokenChangedListener refreshTokenChangedListener;

  /**
   * The list of {@link ServerUrlChangedListener}s that have to be notified about server URL changes.
   */
  private List<ServerUrlChangedListener> serverUrlChangedListeners = new ArrayList<>();
  
  /**
   * Constructor.
   * 
   * @param proxyProvider The proxy details provider.
   */
  public AuthenticationInfoManager(ProxyDetailsProvider proxyProvider) {
    // The listeners are registered only when a plugin workspace exists. Without one, option
    // changes are never seen and the session is never cleared by them.
    this.proxyProvider = proxyProvider;
    
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      // When the refresh token option changes, notify the listener.
      pluginWorkspace.getOptionsStorage().addOptionListener(
          new WSOptionListener("oxygen.positron.plugin.refresh.token") {          
            @Override
            public void optionValueChanged(WSOptionChangedEvent event) {
              // Only one listener is kept, and setRefreshTokenListener replaces any earlier one.
              if(AuthenticationInfoManager.this.refreshTokenChangedListener!= null) {
                AuthenticationInfoManager.this.refreshTokenChangedListener.refreshTokenChanged();
              }
            }
          });
      // When the server URL option changes, clear the session and notify the listeners.
      pluginWorkspace.getOptionsStorage().addOptionListener(
          new WSOptionListener("oxygen.positron.plugin.positron.address") {          
            @Override
            public void optionValueChanged(WSOptionChangedEvent event) {
              // Clearing runs before the listeners are notified, so they see no token, no user and
              // no cached details. The next getAuth0ConnectionDetails call fetches again from the
              // new address.
              AuthenticationInfoManager.this.clear();
              for(ServerUrlChangedListener serverUrlChangedListener : AuthenticationInfoManager.this.serverUrlChangedListeners ) {
                serverUrlChangedListener.serverUrlChanged();
              }
            }
          });
    }
  }
  
  
  /**
   * @return The user information or <code>null</code> if the user is not logged in.
   */
  public Auth0User getUser() {
    return user;
  }
  
  /**
   * Returns the Auth0 connection details from the current URL.
   * 
   * @return The Auth0 connection details.
   * 
   * @throws ServerRequestException Exception raised when accesing the details.
   */
  public Auth0ConnectionDetails getAuth0ConnectionDetails() throws ServerRequestException {
    // The result is cached until clear() runs. A failed fetch leaves the cache null, so the next
    // call tries again.
    if(auth0ConnectionDetails==null) {
      String serverUrl = getServerUrl();
      URL authDetalsURL = null;
      // An empty address leaves the URL null, which leads to the blocking error below.
      if(!serverUrl.isEmpty()) {
        authDetalsURL = URLUtil.convertToURL(serverUrl + "/api/authDetails");
      }
      // Local file URLs are rejected too. The error is a blocker, so callers stop further
      // requests.
      if(authDetalsURL == null
          || URLUtil.isFromLocalDrive(authDetalsURL)) {
        throw new ServerRequestException(
            MessageFormat.format(TRANSLATOR.getTranslation("Invalid_ai_service_address"), serverUrl), true);
      }
      auth0ConnectionDetails = requestForAuth0ConnectionDetails(authDetalsURL);
    }
    return auth0ConnectionDetails;
  }
  
  @Override
  public Optional<String> getAccessToken() {
    return accessToken;
  }
  
  @Override
  public String getServerUrl() {
    // Fallback is needed
    String serverUrl = "https://aipositron.example";
    // Without a plugin workspace the built-in default address is used.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    //Running in framework mode
    if (pluginWorkspace != null) {
      serverUrl = pluginWorkspace.getOptionsStorage()
          .getOption("oxygen.positron.plugin.positron.address", "https://aipositron.example");
    }
    // Delete trailing /
    if(serverUrl.endsWith("/") 
        || serverUrl.endsWith("\\")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }
    return serverUrl;
  }
  
  /**
   * Stores the user and authentication session information.
   * @param newAccesToken new access token.
   * @param newRefreshToken new refresh token.
   * @param newUser new user information.
   */
  public void storeSession(final String newAccesToken, 
      final String newRefreshToken, 
      final Auth0User newUser) {
    // A null token becomes an empty Optional, which isConnected treats as disconnected. A null
    // refresh token keeps the stored one, so a refresh response without a new refresh token does
    // not log the user out.
    accessToken = Optional.ofNullable(newAccesToken);
    user = newUser;
    if (newRefreshToken != null) {
      storeRefreshTokenInOptions(newRefreshToken);
    }
  }

  @Override
  public void refreshAuthentication() throws ServerRequestException {
    // Extract the new access token and authenticated user.
    String connectResult;
    try {
      connectResult = getRefreshRequestResponse();
      ConnectionTokens tokens = ConnectionUtil.parseConnectionServerResponse(connectResult);
      // A null parse result leaves the previous session as it was.
      if (tokens != null) {
        // A refresh token missing from the response is null, which keeps the stored one.
        // If the ID token cannot be decoded, the user becomes null while the new access token is
        // still stored.
        storeSession(
            tokens.getAccessToken(), 
            tokens.getRefreshToken(), 
            ConnectionDataDecoder.getUserInfo(tokens.getIdToken())
            );
      }
    } catch (AuthDataExpiredException e) {
      // Invalid refresh token. Disconnect the authentication details.
      clear();
      
      // Whichever call raises it, the session and the stored refresh token are cleared before the
      // exception is passed on.
      throw e;
    } catch (JsonProcessingException e) {
      // A malformed response is logged and reported to the caller. The old session stays.
      logger.error(e.getMessage(), e);
      throw new ServerRequestException("Authentication failed: " + e.getMessage(), e);
    }
  }
  
  /**
   * Signal the refresh token endpoint.
   * This method must be called from the background thread.
   *
   * @return The JSON response on success
   * @throws ServerRequestException
   *           Server error.
   */
  public String getRefreshRequestResponse() throws ServerRequestException {
    // Throws a non-blocking error only when the store returns an empty Optional.
    String refreshToken = getRefreshTokenFromOptions()
        .orElseThrow(() -> new ServerRequestException(MessageFormat.format(
                TRANSLATOR.getTranslation("not_connected_message"), 
                "Oxygen AI Positron", 
                TRANSLATOR.getTranslation("AI_Assistant"))));

    
    // May throw a blocking error for an invalid server address before any network call is made.
    Auth0ConnectionDetails connectionDetails = getAuth0ConnectionDetails();
    
    // The endpoint is built from authDomain alone, so that value must be a bare host name with no
    // scheme.
    String auth0Url = "https://" + connectionDetails.getAuthDomain() + "/oauth/token";
    
    // Try to extract the proxy settings.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));
    
    String result = null;
    // A client is built for each request with the proxy settings for this URL, and it is closed
    // afterwards.
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      HttpPost httpPost = new HttpPost(auth0Url);
      
      // Create JSON body with parameters
      String json = String.format(
          "{\"grant_type\":\"refresh_token\"," 
              + "\"client_id\":\"%s\","
              + "\"refresh_token\":\"%s\"}", 
          connectionDetails.getClientId(), 
          refreshToken
          );

      StringEntity entity = new StringEntity(json);
      httpPost.setEntity(entity);
      httpPost.setHeader("Content-Type", "application/json");
      try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
        // The body is returned whatever the HTTP status, so error responses go on to the caller's
        // parser.
        result = EntityUtils.toString(response.getEntity());
      }
    } catch (IOException e) {
        // Any I/O failure, including building the client, becomes a non-blocking
        // ServerRequestException.
        throw new ServerRequestException("Authentication failed: " + e.getMessage(), e.getCause());
    }
    
    return result;
  }
  
  /**
   * @return An {@link Optional} value possibly containing user's refresh token.
   *         The optional is empty if the refresh token is absent.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    return refreshTokenStore.getRefreshTokenFromOptions();
  }
  
  /**
   * Obtains the Auth0 connection details from the supplied endpoint.
   * 
   * @param authDetailsURL The URL to read the authentication endpoint connection details from.
   * 
   * @return Authentication endpoint connection details.
   * 
   * @throws ServerRequestException Exception thrown when trying to obtain the connection details.
   */
  private Auth0ConnectionDetails requestForAuth0ConnectionDetails(URL authDetailsURL)
      throws ServerRequestException {
    // Try to extract the proxy settings.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(authDetailsURL);

    Auth0ConnectionDetails result;
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      HttpGet httpGet = new HttpGet(authDetailsURL.toExternalForm());
      try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
        // A body that is not valid details JSON, such as an error page, gives null and is turned
        // into an error built from the status line.
        Auth0ConnectionDetails authDetails = ConnectionDataDecoder.getAuth0ConnectionDetails(
            EntityUtils.toString(response.getEntity()));
        if (authDetails == null) {
          String message = "";
          StatusLine statusLine = response.getStatusLine();
          if (statusLine != null) {
            // For example, status 404 with reason "Not Found" gives "404 Not Found". With no
            // status line the message stays empty.
            message = String.valueOf(statusLine.getStatusCode());
            if (statusLine.getReasonPhrase() != null && !statusLine.getReasonPhrase().isEmpty()) {
              message = message + " " + statusLine.getReasonPhrase();
            }
          }
          throw new ServerRequestException(message.trim());
        } else {
          result = authDetails;
        }
      }
    } catch (IOException e) {
      // ServerRequestException is an IOException, so the exception thrown just above is also
      // caught here and gains the host prefix.
      throw new ServerRequestException(
          MessageFormat.format(
                  TRANSLATOR.getTranslation("authentication_details_cannot_be_obtained"),
                  authDetailsURL.getHost()) + " " + e.getMessage(), e.getCause());
    }
    return result;
  }

  /**
   * Stores in plugin configuration options the user's refresh token.
   * <br><br>
   * The refresh token is required for later authentication requests if the normal
   * access tokens with a short life time are expired.  The refresh toen is stored 
   * in the encrypted form.
   * 
   * @param refreshToken user's refresh token
   */
  private void storeRefreshTokenInOptions(String refreshToken) {
    refreshTokenStore.storeRefreshTokenInOptions(refreshToken);
  }
  
  /**
   * Resets the authentication details and user info.
   */
  public void clear() {
    this.user = null;
    this.accessToken = Optional.empty();
    // This also removes the persisted refresh token, so the user must log in again, not just
    // refresh.
    refreshTokenStore.clearRefreshToken();
    // Dropping the cached details forces a new fetch from the current server URL.
    this.auth0ConnectionDetails = null;
  }
  
  /**
   * Sets the listener to be notified when refresh token is modified.
   * 
   * @param listener the listener to add.
   */
  public void setRefreshTokenListener(RefreshTokenChangedListener listener) {
    this.refreshTokenChangedListener = listener;
  }
  
  /**
   * Adds an {@link ServerUrlChangedListener} to the list of listeners that get notified on server URL changes.
   * 
   * @param serverUrlChangedListener The listener to add.
   */
  @Override
  public void addServerUrlChangedListener(ServerUrlChangedListener serverUrlChangedListener) {
    // Duplicates are not checked, so a listener added twice is notified twice. Listeners are never
    // removed.
    this.serverUrlChangedListeners.add(serverUrlChangedListener);
  }

  /**
   * @return <code>true</code> if a non-empty access token is available.
   */
  public boolean isConnected() {
    Optional<String> theAccessToken = getAccessToken();
    // An empty token string also counts as disconnected.
    return (theAccessToken.isPresent() && !theAccessToken.get().isEmpty());
  }

  
  @Override
  public boolean isAccountVerified() {
    // Returns false when no user is logged in.
    return this.user != null && this.user.isAccountVerified();
  }

}
