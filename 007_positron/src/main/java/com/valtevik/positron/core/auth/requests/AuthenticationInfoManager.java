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
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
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
 * Keeps the access token and user in memory only. The refresh token is persisted through
 * RefreshTokenStore, and the Auth0 connection details are cached until clear() runs.
 */
public class AuthenticationInfoManager implements BearerTokenProvider, ServerUrlProvider {

  private static final Logger logger = LoggerFactory.getLogger(AuthenticationInfoManager.class.getName());
  
  private static final Translator TRANSLATOR = Translator.getInstance();

  private Optional<String> accessToken = Optional.empty();

  private Auth0User user;

  private Auth0ConnectionDetails auth0ConnectionDetails;

  private RefreshTokenStore refreshTokenStore = new RefreshTokenStore();
  
  /** Proxy information provider. */
  private ProxyDetailsProvider proxyProvider;
  /**
   * Optional listener who is notified when the refresh token changes
   */
  private RefreshTokenChangedListener refreshTokenChangedListener;
  
  /**
   * Listeners notified when the server url changes.
   */
  private List<ServerUrlChangedListener> serverUrlChangedListeners = new ArrayList<>();
  
  
  public AuthenticationInfoManager(ProxyDetailsProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
    // Without a workspace or options storage no listeners are registered, so option changes are
    // not observed at all.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null && pluginWorkspace.getOptionsStorage() != null) {
      pluginWorkspace.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.refresh.token") {
        
        @Override
        public void optionValueChanged(WSOptionChangedEvent arg0) {
          if(refreshTokenChangedListener != null) {
            refreshTokenChangedListener.refreshTokenChanged();
          }
        }
      });
      
      pluginWorkspace.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.positron.address") {
        
        @Override
        public void optionValueChanged(WSOptionChangedEvent arg0) {
          // The session and cached details are dropped before listeners run, so listeners see a
          // disconnected state tied to the new address.
          AuthenticationInfoManager.this.clear();
          for (ServerUrlChangedListener serverUrlChangedListener : serverUrlChangedListeners) {
            serverUrlChangedListener.serverUrlChanged();
          }
        }
      });
    }
  }

  /**
   * @return The user that has been authenticated.
   */
  public Auth0User getUser() {
    return user;
  }

  public Auth0ConnectionDetails getAuth0ConnectionDetails() throws ServerRequestException {
    // Fetched once and reused. Only clear() resets the cache, for example when the server address
    // option changes.
    if (auth0ConnectionDetails == null) {
      String serverUrl = getServerUrl();
      URL authDetalsURL = null;
      // An empty address leaves the URL null, which is reported below as an invalid address.
      if (!serverUrl.isEmpty()) {
        authDetalsURL = URLUtil.convertToURL(serverUrl + "/api/authDetails");
      }
      
      // Addresses that resolve to the local drive are rejected, so only remote services are
      // queried.
      if (authDetalsURL == null || URLUtil.isFromLocalDrive(authDetalsURL)) {
        throw new ServerRequestException(
            MessageFormat.format(TRANSLATOR.getTranslation("Invalid_ai_positron_service_address"), serverUrl), true);
      }
      
      auth0ConnectionDetails = requestForAuth0ConnectionDetails(authDetalsURL);
    }
    return auth0ConnectionDetails;
  }

  /**
   * @return The access token.
   */
  @Override
  public Optional<String> getAccessToken() {
    return accessToken;
  }

  /**
   * @return The server url.
   */
  @Override
  public String getServerUrl() {
    // This default applies when no workspace or options storage is available.
    String serverUrl = "https://assistant-service.example";
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null && pluginWorkspace.getOptionsStorage() != null) {
      serverUrl = pluginWorkspace.getOptionsStorage().getOption("oxygen.positron.plugin.positron.address",
          "https://assistant-service.example");
    }

    if (serverUrl.endsWith("/") || serverUrl.endsWith("\\")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }

    return serverUrl;
  }

  /**
   * Stores the session.
   * 
   * @param accessToken The access token.
   * @param refreshToken The refresh token to store.
   * @param user The authenticated user.
   */
  public void storeSession(String accessToken, String refreshToken, Auth0User user) {
    // A null token becomes an empty Optional, which makes isConnected() false.
    this.accessToken = Optional.ofNullable(accessToken);
    this.user = user;
    // A null refresh token keeps the one already stored, so a refresh response without a new one
    // does not log the user out.
    if (refreshToken != null) {
      storeRefreshTokenInOptions(refreshToken);
    }
  }
  
  /**
   * Get a new access token using the refresh token stored.
   * 
   * @throws ServerRequestException 
   */
  @Override
  public void refreshAuthentication() throws ServerRequestException {
    String connectResult;
    try {
      connectResult = getRefreshRequestResponse();
      ConnectionTokens tokens = ConnectionUtil.parseConnectionServerResponse(connectResult);
      // When parsing yields no tokens, the current session is left unchanged and no exception is
      // thrown.
      if (tokens != null) {
        // A refresh token missing from the response is null, which keeps the stored one.
        storeSession(tokens.getAccessToken(), tokens.getRefreshToken(),
            ConnectionDataDecoder.getUserInfo(tokens.getIdToken()));
      } 
    } catch (AuthDataExpiredException e) {
      // Expired credentials wipe the whole session, including the stored refresh token, so they
      // are not retried.
      clear();
      throw e;
    } catch (JsonProcessingException e) {
      // Malformed JSON is logged and reported to the caller as a failed refresh.
      logger.error(e.getMessage(), e);
      throw new ServerRequestException("Authentication failed: " + e.getMessage(), e);
    }
  } 
  
  /**
   * Get response from the refresh token request
   * 
   * @return The response message.
   */
  public String getRefreshRequestResponse() throws ServerRequestException {

    // Get the refresh token
    String refreshToken = getRefreshTokenFromOptions().orElseThrow(() -> new ServerRequestException(
        MessageFormat.format(TRANSLATOR.getTranslation("not_connected_message"), "Oxygen AI Positron", TRANSLATOR.getTranslation("AI_Assistant"))));

    // Compute the auth0 refresh token URL
    Auth0ConnectionDetails connectionDetails = getAuth0ConnectionDetails();
    String auth0Url = "https://" + connectionDetails.getAuthDomain() + "/oauth/token";

    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));
    // Send a refresh token request to the auth0
    try (
        CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();
      ) {        
          
          HttpPost httpPost = new HttpPost(auth0Url);
          String requestBody = String.format(
              "{\"grant_type\":\"refresh_token\",\"client_id\":\"%s\",\"refresh_token\":\"%s\"}",
              connectionDetails.getClientId(), refreshToken);

          httpPost.setEntity(new StringEntity(requestBody));
          httpPost.setHeader("Content-Type", "application/json");

          try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
            // The body is returned whatever the status code, so error payloads reach the parser in
            // refreshAuthentication.
            return EntityUtils.toString(response.getEntity()); 
          }                  
    } catch (IOException e) {
      throw new ServerRequestException("Authentication failed: " + e.getMessage(), e.getCause());
    }
  }

  /**
   * @return The refresh token stored in options.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    return refreshTokenStore.getRefreshTokenFromOptions();
  }

  /**
   * Request Auth0 connection details from the server. These are the required information
   * for the Auth0 login.
   * 
   * @param authDetailsURL {@link URL} to the server.
   * @return the details if everything goes fine
   * @throws ServerRequestException
   */
  private Auth0ConnectionDetails requestForAuth0ConnectionDetails(URL authDetailsURL) throws ServerRequestException {
    Auth0ConnectionDetails toReturn;
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(authDetailsURL);
    
    try (
          CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();
        ) {
      
      URIBuilder uriBuilder = new URIBuilder(authDetailsURL.toURI());
      HttpGet httpget = new HttpGet(uriBuilder.build());
      
      try (CloseableHttpResponse response = httpClient.execute(httpget);) {
        String entity = EntityUtils.toString(response.getEntity());
        
        toReturn = ConnectionDataDecoder.getAuth0ConnectionDetails(entity);
        
        // Undecodable details become an error showing the HTTP status, for example "404 Not
        // Found". trim() drops the trailing space when the reason phrase is missing.
        if (toReturn == null) {
          String message = "";
          StatusLine statusLine = response.getStatusLine();
          if (statusLine != null) {
            message = String.valueOf(statusLine.getStatusCode());
            if (statusLine.getReasonPhrase() != null && !statusLine.getReasonPhrase().isEmpty()) {
              message += " " + statusLine.getReasonPhrase();
            }
          }
          
          throw new ServerRequestException(message.trim());
        }
      }
    } catch (IOException | URISyntaxException e) {
      // The message names the host so the user can tell which server was unreachable.
      throw new ServerRequestException(MessageFormat.format(TRANSLATOR.getTranslation("authentication_details_cannot_be_obtained"), authDetailsURL.getHost()) + 
          " " + e.getMessage(), e.getCause());
    }
    return toReturn;
  }

  /**
   * Writes the given refresh token in the option storage.
   * 
   * @param refreshToken The refresh token.
   */
  private void storeRefreshTokenInOptions(String refreshToken) {
    refreshTokenStore.storeRefreshTokenInOptions(refreshToken);
  }

  /**
   * Clear the saved user info
   */
  public void clear() {
    // Also removes the persisted refresh token and the cached Auth0 details, so the next request
    // fetches them again from the current server.
    this.user = null;
    this.accessToken = Optional.empty();
    refreshTokenStore.clearRefreshToken();
    auth0ConnectionDetails = null;
  }

  /**
   * Sets the listener to notify when the refresh token changes.
   * 
   * @param listener the listener.
   */
  public void setRefreshTokenListener(RefreshTokenChangedListener listener) {
    this.refreshTokenChangedListener = listener;
  }
  
  /**
   * Add a listener to notify when the server url changes.
   * 
   * @param serverUrlChangedListener Server url changed listener. Not null.
   */
  @Override
  public void addServerUrlChangedListener(ServerUrlChangedListener serverUrlChangedListener) {
    this.serverUrlChangedListeners.add(serverUrlChangedListener);
  }
  
  /**
   * @return <code>true</code> if available an not empty client access token.
   */
  public boolean isConnected() {
    Optional<String> theAccessToken = getAccessToken();
    // An empty token string counts as disconnected, the same as an absent one.
    return theAccessToken.isPresent() && !theAccessToken.get().isEmpty();
  }
  
  @Override
  public boolean isAccountVerified() {
    // Reports unverified when no user is stored.
    return user != null && user.isAccountVerified();
  }
}
