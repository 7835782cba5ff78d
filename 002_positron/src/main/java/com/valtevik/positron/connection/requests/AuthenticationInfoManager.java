package com.valtevik.positron.connection.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.connection.ConnectionUtil;
import com.valtevik.positron.connection.data.Auth0ConnectionDetails;
import com.valtevik.positron.connection.data.Auth0User;
import com.valtevik.positron.connection.data.ConnectionDataDecoder;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.core.auth.requests.RefreshTokenChangedListener;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Optional;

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
 * Provides the access token.
 * Can refresh the token.
 * <br/> <br/>
 * Also know how to access the refresh token,
 * which is stored in the plugin options.
 */
public class AuthenticationInfoManager implements BearerTokenProvider, ServerUrlProvider {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(AuthenticationInfoManager.class.getName());

  /**
   * Provides the access token.
   */
  private Optional<String> accessToken = Optional.empty();

  /**
   * The signed in user.
   */
  private Auth0User user;

  /**
   * Auth0 connection details.
   */
  private Auth0ConnectionDetails auth0ConnectionDetails;

  /**
   * Refresh token store.
   */
  private RefreshTokenStore refreshTokenStore = new RefreshTokenStore();
  
  /**
   * Provides proxy settings.
   */
  private ProxyDetailsProvider proxyProvider;

  /**
   * Notifier when refresh token is changed.
   */
  private RefreshTokenChangedListener refreshTokenChangedListener;

  /**
   * Notifier when the server address option is changed.
   */
  private ServerUrlChangedListener serverUrlChangedListener;  

  /**
   * Option listeners are registered only when a plugin workspace exists; without one, option
   * changes are never observed.
   */
  public AuthenticationInfoManager(ProxyDetailsProvider proxyProvider) {
    this.proxyProvider = proxyProvider;

    //Listening to changes in options, to notify the registered listeners.
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if(pluginWS != null) {
      pluginWS.getOptionsStorage().addOptionListener(
          new WSOptionListener("oxygen.positron.plugin.refresh.token") {
            @Override
            public void optionValueChanged(WSOptionChangedEvent event) {
              // The field is read when the event fires, so a listener set after construction is
              // still notified.
              if(refreshTokenChangedListener != null) {
                //Wake up the waiting!!!
                refreshTokenChangedListener.refreshTokenChanged();                
              }
            }
          });
      pluginWS.getOptionsStorage().addOptionListener(
          new WSOptionListener("oxygen.positron.plugin.positron.address") {
            @Override
            public void optionValueChanged(WSOptionChangedEvent event) {
              // Clean connection info from cache
              AuthenticationInfoManager.this.clear();
              if(serverUrlChangedListener != null) {
                //Wake up the waiting!!!
                serverUrlChangedListener.serverUrlChanged();                
              }
            }
          });
    }
  }
  
  /**
   * @return the user
   */
  public Auth0User getUser() {
    return user;
  }

  /**
   * Get the Auth0 connection details.
   * 
   * @return Auth0 connection details.
   * 
   * @throws ServerRequestException Request could not be made succesfully.
   */
  public Auth0ConnectionDetails getAuth0ConnectionDetails() throws ServerRequestException {
    // Fetched once and cached until clear(); a failed request leaves the cache null, so the next
    // call retries.
    if(auth0ConnectionDetails == null) {
      String serverUrl = getServerUrl();
    
      URL authDetalsURL = null;
      // An empty address leaves the URL null and is reported as invalid, as is a null from
      // convertToURL or a URL on the local drive.
      if(!serverUrl.isEmpty()) {
        authDetalsURL = URLUtil.convertToURL(serverUrl + "/api/authDetails");
      }
      if (authDetalsURL == null
          || URLUtil.isFromLocalDrive(authDetalsURL)) {
        throw new ServerRequestException(
            MessageFormat.format(
                MessagesProvider.getInstance().getMessage("Invalid_ai_service_address"),
                serverUrl),
            true);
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
    String serviceURL = "https://aipositron.valtevik.com";
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if(pluginWS != null) {
      serviceURL =
          pluginWS.getOptionsStorage().getOption(
              "oxygen.positron.plugin.positron.address",
              "https://aipositron.valtevik.com");
    }

    if (serviceURL.endsWith("/")
        || serviceURL.endsWith("\\")) {
      // Delete the last /
      serviceURL = serviceURL.substring(0, serviceURL.length() - 1);
    }
    return serviceURL;
  }

  /**
   * Store the user session in current application view.
   * 
   * @param accessToken Current access token.
   * @param refreshToken Optional refresh token.
   * @param user Signed in user.
   */
  public void storeSession(String accessToken, String refreshToken, Auth0User user) {
    // A null access token becomes an empty Optional, which isConnected() reports as not connected.
    this.accessToken = Optional.ofNullable(accessToken);
    this.user = user;

    // A null refresh token keeps the one already stored, so a response without a new one does not
    // erase it.
    if(refreshToken != null) {
      storeRefreshTokenInOptions(refreshToken);
    }
  }

  @Override
  public void refreshAuthentication() throws ServerRequestException {
    try {
      String connectResult = getRefreshRequestResponse();
      ConnectionTokens tokens = ConnectionUtil.parseConnectionServerResponse(connectResult);
      // A null parse result leaves the current session untouched.
      if(tokens != null) {
        // A refresh token missing from the response is null, which keeps the stored one.
        storeSession(
            tokens.getAccessToken(),
            tokens.getRefreshToken(),
            ConnectionDataDecoder.getUserInfo(tokens.getIdToken()));
      }
    } catch (AuthDataExpiredException authDataExpiredException) {
      // An expired refresh token ends the session: cached state and the stored token are dropped
      // before rethrowing.
      clear();
      throw authDataExpiredException;
    } catch (JsonProcessingException e) {
      // A malformed response is logged and reported to the caller; the old session stays.
      logger.error(e.getMessage(), e);
      throw new ServerRequestException(
          "Authentication failed: " + e.getMessage(),
          e);
    }
  }

  /**
   * Make a refresh request to Auth0 server.
   * 
   * @return The request response.
   * 
   * @throws ServerRequestException If the request is not successful.
   */
  public String getRefreshRequestResponse() throws ServerRequestException {
    // Without a stored refresh token the user must sign in first; the message tells them so.
    String refreshToken = getRefreshTokenFromOptions()
        .orElseThrow(
            () -> new ServerRequestException(
                MessageFormat.format(
                    MessagesProvider.getInstance().getMessage("not_connected_message"),
                    "Oxygen AI Positron",
                    MessagesProvider.getInstance().getMessage("AI_Assistant"))));

    // May issue a network request and throws if the configured address is invalid.
    Auth0ConnectionDetails connectionDetails = getAuth0ConnectionDetails();

    String auth0RefreshRequest = "https://" + connectionDetails.getAuthDomain() + "/oauth/token";
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0RefreshRequest));
    
    // Client and response are both closed by try-with-resources; the body is read before the
    // response closes.
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      HttpPost httpPost = new HttpPost(auth0RefreshRequest);

      String requestBody = String.format("{\"grant_type\":\"refresh_token\",\"client_id\":\"%s\",\"refresh_token\":\"%s\"}",
          connectionDetails.getClientId(), refreshToken);
      httpPost.setEntity(new StringEntity(requestBody));
      httpPost.setHeader("Content-Type", "application/json");

      try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
        // The status code is not checked here; error bodies are returned as text too.
        return EntityUtils.toString(response.getEntity());
      }
    } catch (IOException e) {
      throw new ServerRequestException(
          "Authentication failed: " + e.getMessage(),
          e.getCause());
    }
  }

  /**
   * @return refresh token from options.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    return refreshTokenStore.getRefreshTokenFromOptions();
  }


  /**
   * Retrieve Auth0 connection details from the servers.
   * 
   * @param authDetailsURL The path to the request.
   * 
   * @return Auth0 connection details.
   * 
   * @throws ServerRequestException If the server could not be reached.
   */
  private Auth0ConnectionDetails requestForAuth0ConnectionDetails(URL authDetailsURL) throws ServerRequestException {
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(authDetailsURL);

    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      HttpGet httpGet = new HttpGet(authDetailsURL.toExternalForm());
      try(CloseableHttpResponse response = httpClient.execute(httpGet)){
        // A body that does not parse as details becomes null and is reported below with the host
        // name.
        Auth0ConnectionDetails authDetails =
            ConnectionDataDecoder.getAuth0ConnectionDetails(
                EntityUtils.toString(response.getEntity()));
        if(authDetails == null) {
          throw new ServerRequestException(
              MessageFormat.format(
                  MessagesProvider.getInstance().getMessage("authentication_details_cannot_be_obtained"),
                  authDetailsURL.getHost()));
        }
        return authDetails;
      }
    } catch (IOException e) {
      throw new ServerRequestException(
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("authentication_details_cannot_be_obtained"),
              authDetailsURL.getHost()) + " " + e.getMessage(),
          e.getCause());
    }
  }

  /**
   * Store refresh token in options.
   * 
   * @param refreshToken Refresh token.
   */
  private void storeRefreshTokenInOptions(String refreshToken) {
    refreshTokenStore.storeRefreshTokenInOptions(refreshToken);
  }

  /**
   * Clear user session.
   */
  public void clear() {
    // Resets the in-memory session and the persisted refresh token; the cached details are dropped
    // so they are fetched again on next use.
    user = null;
    accessToken = Optional.empty();
    refreshTokenStore.clearRefreshToken();
    auth0ConnectionDetails = null;
  }

  /**
   * Set on refresh token change listener.
   * 
   * @param listener Listener.
   */
  public void setRefreshTokenListener(RefreshTokenChangedListener listener) {
    refreshTokenChangedListener = listener;
  }

  /**
   * @param serverUrlChangedListener Listener for server address change.
   */
  public void setServerUrlChangedListener(ServerUrlChangedListener serverUrlChangedListener) {
    this.serverUrlChangedListener = serverUrlChangedListener;
  }

  /**
   * Check if user is connected to the provider.
   * 
   * @return <code>true</code> if there is an active session.
   */
  public boolean isConnected() {
    Optional<String> theAccessToken = getAccessToken();
    // An empty token string counts as not connected.
    return theAccessToken.isPresent() 
        && !theAccessToken.get().isEmpty();
  }
  
  @Override
  public boolean isAccountVerified() {
    // No signed-in user means not verified.
    return user != null && user.isAccountVerified();
  }
}
