package com.valtevik.positron.core.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.auth.data.Auth0ConnectionDetails;
import com.valtevik.positron.core.auth.data.Auth0User;
import com.valtevik.positron.core.auth.data.ConnectionDataDecoder;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Manages the connection to the Auth0 server using the device authorization flow.
 * 
 *
 */
public class ServerAuthenticationManagerImpl implements ServerAuthenticationManager {
  
  /**
   * UTF 8 constant.
   */
  private static final String UTF_8 = StandardCharsets.UTF_8.name();
  /**
   * Logging facility.
   */
  private static final Logger logger = LoggerFactory.getLogger(ServerAuthenticationManagerImpl.class.getName());

  /**
   * Manager for authentication info.
   */
  private AuthenticationInfoManager authenticationManager;
  /**
   * The last connection thread.
   */
  private final Thread[] lastConnectionThread = new Thread[1];
  /**
   * Proxy configuration options provider.
   */
  private ProxyDetailsProvider proxyProvider;
  
  private BrowserOpener browserOpener;

  
  /**
   * Constructor.
   * 
   * @param authenticationManager Manager for authentication info.
   * @param browserOpener Opens the default system browser.
   * @param proxyProvider Proxy configuration options provider.
   */
  public ServerAuthenticationManagerImpl(AuthenticationInfoManager authenticationManager, 
      BrowserOpener browserOpener,
      ProxyDetailsProvider proxyProvider) {
    this.authenticationManager = authenticationManager;
    this.browserOpener = browserOpener;
    this.proxyProvider = proxyProvider;
  }
  
  @Override
  public void refreshConnectionIfPossible(
      ReconnectionRequestListener reconnectionRequestListener, int delay
      ) {
    Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
    if (refreshToken.isPresent()) {
      // Only the newest thread is remembered, so cancelConnection can interrupt only the latest
      // connect or refresh.
      lastConnectionThread[0] = new Thread(() -> reconnectOnCurrentThread(reconnectionRequestListener, delay));
      lastConnectionThread[0].start();
    } else {
      // In this branch beforeRequestStarted and requestEnded are never called, and the listener is
      // told on the caller's thread.
      reconnectionRequestListener.reconnectTokenNotAvailable();
    }
  }

  /**
   * Call the Auth0 API on the current thread to refresh the
   * authentication.
   * 
   * @param reconnectionRequestListener Reconnection request listener.
   * @param delay Delay before attempting to reconnect.
   */
  void reconnectOnCurrentThread(ReconnectionRequestListener reconnectionRequestListener, int delay) {
    try {
      // The delay is in milliseconds. An interrupt here skips the refresh, but requestEnded still
      // fires.
      Thread.sleep(delay);
      reconnectionRequestListener.beforeRequestStarted();
      authenticationManager.refreshAuthentication();
      // If the refresh returns without error but leaves no session, the only callback is
      // requestEnded.
      if(authenticationManager.isConnected()) {
        String userName = Optional.ofNullable(authenticationManager.getUser())
            .map(Auth0User::getDisplayName)
            .orElse("");
        reconnectionRequestListener.reconnected(userName);
      }
    } catch (AuthDataExpiredException e) {
      // We have no valid refresh token.
      reconnectionRequestListener.reconnectTokenExpired();
    } catch (ServerRequestException e) {
      // Failed refresh
      reconnectionRequestListener.requestFailed(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the catch cleared, so callers can still see the
      // cancellation.
      Thread.currentThread().interrupt();
      if (logger.isDebugEnabled()) {
        logger.debug("Reconnecting thread interrupted: " + e.getMessage(), e);
      }
    } finally {
      reconnectionRequestListener.requestEnded();
    }
  }
  
  @Override
  public void connect(ConnectionRequestInteractor connectionListener) {
    lastConnectionThread[0] = new Thread(() -> 
      connectOnCurrentThread(connectionListener)
    );
    lastConnectionThread[0].start();
  }
  
  /**
   * Try to connect to the Auth0 server from the current thread. 
   * 
   * @param connectionRequestInteractor The connection listener.
   */
  void connectOnCurrentThread(ConnectionRequestInteractor connectionRequestInteractor) {
    // Called before the try, so requestEnded is paired with it only when this call returns
    // normally.
    connectionRequestInteractor.beforeRequestStarted();
    try {
      Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
      if (!refreshToken.isPresent()) {
        connectForTokens(connectionRequestInteractor);
      } else {
        // A stored refresh token is tried first; the interactive device flow runs only if it has
        // expired.
        tryRefreshingAuthentication(connectionRequestInteractor);
      }
      
      // A cancelled login also ends up here without a session, so the exception below is raised
      // and then silenced by the interrupt check.
      if (authenticationManager.isConnected()) {
        String userDisplayName = Optional.ofNullable(authenticationManager.getUser())
            .map(Auth0User::getDisplayName)
            .orElse("");
        connectionRequestInteractor.connected(userDisplayName);
      } else {
        throw new ServerRequestException(
            Translator.getInstance().getTranslation(
                "exception_cannot_obtain_login_data_from_server"));
      }
    } catch (ServerRequestException e) {
      // Failed.
      logger.debug(e.getMessage(), e);
      // After cancelConnection the failure is not reported, so a user cancellation does not show
      // up as an error. Only ServerRequestException is caught; requestEnded still runs for others.
      if (!Thread.currentThread().isInterrupted()) {
        connectionRequestInteractor.requestFailed(e);
      }
    } finally {
      connectionRequestInteractor.requestEnded();
    }
  }

  /**
   * Try refreshing authentication using the Auth0 server if necessary.
   * An interactive request for a device code is made if the refresh token
   * has expired.
   * 
   * @param connectionRequestInteractor Connection request interactor.
   * 
   * @throws ServerRequestException For server/connection issues.
   */
  private void tryRefreshingAuthentication(
      ConnectionRequestInteractor connectionRequestInteractor
      ) throws ServerRequestException {
    // We have a refresh token. Let's try that.
    try {
      authenticationManager.refreshAuthentication();
    } catch (AuthDataExpiredException e) {
      connectForTokens(connectionRequestInteractor);
    }
  }

  /**
   * Open the browser window and use polling  so that the user 
   * may log in. After login, we receive an access
   * token and a refresh token from the authentication server. 
   * We decode these tokens.
   * The maximum expiration time for requests is set by the Auth0 server
   * in the device authorization request reply.
   *  
   * @param connectionRequestInteractor The connection listener.
   * 
   * @throws ServerRequestException For server/connection issues.
   */
  private void  connectForTokens(
      ConnectionRequestInteractor connectionRequestInteractor
      ) throws ServerRequestException {
    DeviceCodeInfo deviceCode = getDeviceCode();
    
    // Cancellation is seen only through the interrupt flag, checked between the blocking steps, so
    // an interrupted thread never opens the browser or stores a session.
    if (!Thread.currentThread().isInterrupted() 
        && deviceCode != null
        && deviceCode.getVerificationUri() != null) {
      // Show the user code and open the verification page.
      connectionRequestInteractor.showUserCode(deviceCode.getUserCode());
            
      if (logger.isDebugEnabled()) {
        logger.debug("Opening the following link in browser: {}", deviceCode.getVerificationUri());
      }
      browserOpener.openWebpage(deviceCode.getVerificationUri());
      
      // Wait for the user to click on the link and log in. This will block until
      // we get some tokens or until we get an error from the server (like expired token).
      ConnectionTokens userTokens = null;
      if (!Thread.currentThread().isInterrupted()) {
        userTokens = pollForConnectionTokens(deviceCode);
      }
      
      // Tokens are null when polling stopped because of an interrupt.
      if ( !Thread.currentThread().isInterrupted() && userTokens != null) {
        // Tokens are obtained. Decode user info.
        Auth0User user = ConnectionDataDecoder.getUserInfo(userTokens.getIdToken());
        
        // Store information about authentication.
        authenticationManager.storeSession(userTokens.getAccessToken(), userTokens.getRefreshToken(), user);
      }
    }
  }

  /**
   * Make the polling requests to the authentication server. The maximum expiration
   * time is set by the Auth0 server's device authorization request reply.
   * If the authentication server has not yet authenticated the user, it will
   * send a "Authorization Pending" response.
   * 
   * @param deviceCode Device info received from the Auth0 server when requesting
   * a device code.
   * 
   * @return The tokens received, if the user logged in. 
   * @throws ServerRequestException In case an "expired token" or "access denied" error
   * is received, or the request fails.
   */
  protected ConnectionTokens pollForConnectionTokens(
      DeviceCodeInfo deviceCode) throws ServerRequestException {
    ConnectionTokens toRet = null;
    Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
    String tokenUrl = "https://" + connectionDetails.getAuthDomain() + "/oauth/token";
    String postData = getPostDataForConnectionPolling(connectionDetails, deviceCode);
      
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(tokenUrl));                    
    // Server values are in seconds. For example, an interval of 5 and an expiry of 900 give at
    // most 180 polls, each after a 5000 ms sleep.
    int sleepInterval = deviceCode.getIntervals() * 1000;
    int totalSleepInterval = 0;
    int expireTime = deviceCode.getExpiresIn() * 1000;
    // Only sleep time is counted, not request time, so the real wait is longer than the expiry.
    // The first request is made after one full interval.
    while (totalSleepInterval < expireTime) {
      // Sleep until next poll.
      try {
        Thread.sleep(sleepInterval);
      } catch (InterruptedException e1) {
        Thread.currentThread().interrupt();
        // The loop ends with no tokens and usually before the budget is used up, so the method
        // returns null rather than throwing.
        break;
      }
      totalSleepInterval += sleepInterval;
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      
      // One more request.
      try (CloseableHttpClient httpClient = ConnectionUtil
          .getHttpClientBuilder(proxyInfo).build();) {
        
        HttpPost httpPost = new HttpPost(tokenUrl);
        // The body is the same for every poll; only the client is rebuilt each time.
        httpPost.setEntity(new StringEntity(postData));
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("charset", UTF_8);
                
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
          String responseBody = EntityUtils.toString(response.getEntity());
          ObjectMapper objectMapper = new ObjectMapper();
          // The body must be a JSON object; otherwise readValue throws an IOException, which
          // becomes a ServerRequestException.
          Map<String, Object> responseMap = objectMapper.readValue(responseBody, Map.class);
          if (logger.isDebugEnabled()) {
            // The response may contain tokens, so only the error code is logged.
            logger.debug("Polling request response error: {}", responseMap.get("error"));
          }
          
          // Check for specific error to determine how to handle it. 
          if (responseMap.containsKey("error")) {
            if ("authorization_pending".equals(responseMap.get("error"))) {
              // The user has not yet authorized access. Poll again.
              continue;
            } else if ("slow_down".equals(responseMap.get("error"))) {
              // Wait a bit more.
              sleepInterval += 1000;
              // Each slow_down adds one second for all later polls, e.g. 5000 ms becomes 6000 ms.
              continue;
            } else if ("expired_token".equals(responseMap.get("error"))) {
              // Token has expired. Exit.
              throw new ServerRequestException(
                  Translator.getInstance().getTranslation("connection_time_expired"));
            } else if ("access_denied".equals(responseMap.get("error"))) {
              // The access was denied.
              throw new ServerRequestException(
                  Translator.getInstance().getTranslation("access_denied"));
            } else {
              // Other error. Poll again.
            }
          } else if (responseMap.containsKey("access_token")) {
            // Done! We obtained the access token.
            toRet = new ConnectionTokens(
                (String) responseMap.get("id_token"),
                (String) responseMap.get("access_token"),
                (String) responseMap.get("refresh_token")
                );
            // A response with neither "error" nor "access_token" falls through and polls again, as
            // unknown errors do.
            break;
          }
        }
      } catch (ServerRequestException ex) {
        // Passed through unchanged so the IOException handler below does not wrap it.
        throw ex;
      } catch (IOException e) {
        // The IOException's own cause, not the IOException itself, becomes the cause, and it may
        // be null.
        throw new ServerRequestException(e.getMessage(), e.getCause());
      }
    }

    // If we did not receive the connection tokens and the expire time has passed, throw an exception.
    if (toRet == null
        && totalSleepInterval >= expireTime) {
      // Raised only when the time budget is spent; an interrupted poll returns null instead.
      throw new ServerRequestException(
          Translator.getInstance().getTranslation("connection_time_expired"));
    }
    return toRet;
  }
  
  /**
   * Obtain the data for the polling request.
   * 
   * @param connectionDetails Details about the Auth0 server and application.
   * @param deviceCodeInfo Device info received from the Auth0 server when requesting the 
   * device code initially.
   * @return The post data as a String.
   */
  private String getPostDataForConnectionPolling(
      Auth0ConnectionDetails connectionDetails, DeviceCodeInfo deviceCodeInfo) {
    // The grant type is already percent-encoded. UTF-8 is always supported by Java, so the catch
    // below does not run in practice.
    StringBuilder postData = new StringBuilder("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Adevice_code");
    try {
      postData.append("&device_code=").append(URLEncoder.encode(deviceCodeInfo.getDeviceCode(), UTF_8));
      postData.append("&client_id=" +  URLEncoder.encode(connectionDetails.getClientId(), UTF_8));
    } catch (UnsupportedEncodingException ex) {
      logger.error(ex.getMessage(), ex);
    }
    return postData.toString();
  }

  @Override
  public void disconnect(DisconnectionRequestListener listener) {
    // This thread is not stored in lastConnectionThread, so cancelConnection cannot stop a
    // disconnect.
    new Thread(() -> {
      listener.beforeRequestStarted();
      
      // Revoking the refresh token on the Auth0 server.
      try {
        Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
        if (refreshToken.isPresent()) {
          Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
          String auth0Url = "https://" + connectionDetails.getAuthDomain() + "/oauth/revoke";
          ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));
          try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
            HttpPost httpPost = new HttpPost(auth0Url);
            String requestBody = String.format(
                "{\"client_id\":\"%s\",\"token\":\"%s\"}", 
                connectionDetails.getClientId(), 
                authenticationManager.getRefreshTokenFromOptions().get());
            httpPost.setEntity(new StringEntity(requestBody));
            httpPost.setHeader("Content-Type", "application/json");
            // The status code is not checked; any completed request counts as a revocation.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
              // Request execution complete.
              authenticationManager.clear();
              listener.disconnected();
            }
          }
        } else {
          // Nothing to do.
          authenticationManager.clear();
          listener.disconnected();
        }
      } catch (ServerRequestException e) {
        logger.debug(e.getMessage(), e);
        listener.requestFailed(e);
      } catch (IOException e) {
        logger.debug(e.getMessage(), e);
        ServerRequestException ex = new ServerRequestException(e.getMessage());
        ex.initCause(e);
        listener.requestFailed(ex);
      } finally {
        // The local session is cleared even when revocation fails, and again after a successful
        // one. disconnected is called only on the success paths.
        authenticationManager.clear();
        listener.requestEnded();
      }
    }).start();
  }
  
  @Override
  public boolean cancelConnection() {
    boolean connectionCancelled = false;
    // Returns true whenever a thread is recorded, even one that has already finished. Resetting to
    // null makes a second call return false.
    if (lastConnectionThread[0] != null && !lastConnectionThread[0].isInterrupted()) {
      lastConnectionThread[0].interrupt();
      lastConnectionThread[0] = null;
      connectionCancelled = true;
    }

    return connectionCancelled;
  }
  
  /**
   * Obtain the device code from the server, making a first request to the authorization
   * server.
   * 
   * @return The device code info.
   * @throws ServerRequestException If the request fails.
   */
  DeviceCodeInfo getDeviceCode() throws ServerRequestException {
    DeviceCodeInfo deviceCodeInfo;
    Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
    String auth0Url = "https://" + connectionDetails.getAuthDomain() + "/oauth/device/code";
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      // Create a new HttpPost request
      HttpPost httpPost = new HttpPost(auth0Url);
      
      // Prepare the request parameters
      String postData = "client_id=" + URLEncoder.encode(connectionDetails.getClientId(), UTF_8) +
                        "&scope=" + "offline_access+openid+email+profile+" + URLEncoder.encode(connectionDetails.getApiScope(), UTF_8) + 
                        "&audience=" + URLEncoder.encode(connectionDetails.getApiAudience(), UTF_8);
      httpPost.setEntity(new StringEntity(postData));
      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
      httpPost.setHeader("charset", UTF_8);
      
      // Execute the request and obtain the response
      try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
        String responseBody = EntityUtils.toString(response.getEntity());
        if (logger.isDebugEnabled()) {
          logger.debug("Response when requesting device code: {}", responseBody);
        }
        // May return null; connectForTokens checks for that before using the result.
        deviceCodeInfo = ConnectionUtil.parseResponseForDeviceCodeInfo(responseBody);
      }
    } catch (IOException e) {
      throw new ServerRequestException(e.getMessage(), e.getCause());
    }
    return deviceCodeInfo;
  }

  @Override
  public void resendVerificationEmail() throws ServerRequestException {
    // Runs on the caller's thread with the current access token.
    ResendAccountVerificationEmailRequest resendAccountVerificationEmailRequest = 
        new ResendAccountVerificationEmailRequest(
            authenticationManager.getServerUrl(),
            authenticationManager.getAccessToken(),
            proxyProvider);
    resendAccountVerificationEmailRequest.resendEmailVerification();
  }
}
