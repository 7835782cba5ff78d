package com.valtevik.positron.plugin.auth;

import com.valtevik.positron.core.auth.data.Auth0User;

import ro.sync.ecss.extensions.api.webapp.SessionStore;
import ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * A process-wide singleton. Configuration values come from the options storage and are cached
 * here. Tokens and user info are kept per session in the session store, keyed by session id.
 */
public class CredentialsManager {
  
  private static final String POSITRON_AUTH_DOMAIN = "positron.auth.domain";
  private static final String POSITRON_SERVER_URL = "positron.server.url";
  private static final String POSITRON_CLIENT_ID = "positron.client.id";
  private static final String POSITRON_CLIENT_SECRET = "positron.client.secret";
  private static final String POSITRON_REDIRECT_URL = "positron.redirect.url";
  private static final String POSITRON_AUDIENCE = "positron.auth.audience";
  
  /**
   * These are the session store keys. invalidateSession clears the first three; the auth state is
   * removed only by consumeAuthState.
   */
  private static final String POSITRON_ACCESS_TKN = "positron.access.tkn";
  private static final String POSITRON_REFRESH_TKN = "positron.refresh.tkn";
  private static final String POSITRON_USER_INFO = "positron.user.info";
  private static final String POSITRON_AUTH_STATE = "positron.auth.state";
  

  /**
   * Each value is cached after its first non-null read. An option that is null is read again on
   * every call, and a later change to a cached option is not seen.
   */
  private String authDomain;
  private String clientId;
  private String clientSecret;
  private String redirectUri;
  private String audience;


  private static CredentialsManager instance;

  private CredentialsManager() {}
  
  /**
   * Retrieves the singleton instance of CredentialsManager.
   * @return The singleton instance 
   */
  public static synchronized CredentialsManager getInstance() {
    if(instance == null){
      instance = new CredentialsManager();
    }
    return instance;
  }
  
  
  private SessionStore getSessionStore() {
    WebappPluginWorkspace workspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    return workspace.getSessionStore();
  }

  
  /**
   * @return The Positron URL.
   */
  public String getServerUrl() {
    String serverUrl = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_SERVER_URL, "https://positron.example");
    if (serverUrl.endsWith("/") || serverUrl.endsWith("\\")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }
    return serverUrl;
  }
  
  
  /**
   * @return The Auth0 domain.
   */
  public String getAuthDomain() {
    if(authDomain == null) {
      authDomain = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_AUTH_DOMAIN, null);
    }
    
    return authDomain;
  }
  
  /**
   * @return The Auth0 application client id.
   */
  public String getClientId() {
    if(clientId == null) {
      clientId = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_CLIENT_ID, null);
    }
    return clientId;
  }
  
  /**
   * @return The Auth0 application client secret.
   */
  public String getClientSecret() {
    // Holds the secret in encrypted form and decrypts it on every call.
    if(clientSecret == null) {
      clientSecret = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_CLIENT_SECRET, null));
    }   
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(clientSecret);
  }
  
  
  /**
   * @return The redirect URI.
   */
  public String getRedirectUri() {
    if(redirectUri == null) {
      redirectUri = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_REDIRECT_URL, null);
    }
    return redirectUri;
  }
  
  /**
   * Clears all the session properties tied to the specified sessionId
   * @param sessionId 
   */
  public void invalidateSession(String sessionId) {
    getSessionStore().remove(sessionId, POSITRON_ACCESS_TKN);
    getSessionStore().remove(sessionId, POSITRON_REFRESH_TKN);
    getSessionStore().remove(sessionId, POSITRON_USER_INFO);
  }
  
  /**
   * Stores the state value sent with the authorization request of the specified session.
   * @param sessionId
   * @param state
   */
  public void storeAuthState(String sessionId, String state) {
    getSessionStore().put(sessionId, POSITRON_AUTH_STATE, state);
  }
  
  /**
   * Retrieves and removes the state value of the authorization request of the specified session.
   * @param sessionId
   * @return The state value, or null if none was stored.
   */
  public String consumeAuthState(String sessionId) {
    // Removing the state right after reading it makes each state value valid for one callback
    // only. A repeated callback finds null.
    String state = (String) getSessionStore().get(sessionId, POSITRON_AUTH_STATE);
    getSessionStore().remove(sessionId, POSITRON_AUTH_STATE);
    return state;
  }
  
  /**
   * Sets the session attributes of the authenticated user.
   * @param sessionId
   * @param accessToken
   * @param refreshToken
   * @param userInfo
   */
  public void storeSession(String sessionId, String accessToken, String refreshToken, Auth0User userInfo) {
    // The refresh token is stored encrypted and getRefreshToken decrypts it. The access token is
    // stored as given.
    getSessionStore().put(sessionId, POSITRON_ACCESS_TKN, accessToken);
    getSessionStore().put(sessionId, POSITRON_REFRESH_TKN, PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(refreshToken));
    getSessionStore().put(sessionId, POSITRON_USER_INFO, userInfo);
  }
  
  
  /**
   * Stores the session attributes without refreshing the session cookie.
   * 
   * @param sessionId
   * @param accessToken
   * @param refreshToken
   * @param userInfo
   */
  public void refreshSession(String sessionId, String accessToken, String refreshToken, Auth0User userInfo) {
      // Uses the same keys and encryption as storeSession, so the getters read the values the same
      // way after either method.
      getSessionStore().putWithoutSessionCookieRefresh(sessionId, POSITRON_ACCESS_TKN, accessToken);
      getSessionStore().putWithoutSessionCookieRefresh(sessionId, POSITRON_REFRESH_TKN, PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(refreshToken));  
      getSessionStore().putWithoutSessionCookieRefresh(sessionId, POSITRON_USER_INFO, userInfo);
  }
  

  /**
   * Retrieves the authentication details from the specified session.
   * @param sessionId
   * @return The user info, or null if the session had no associated user.
   */
  public Auth0User getUserInfo(String sessionId) {
    return (Auth0User) getSessionStore().get(sessionId, POSITRON_USER_INFO); 
  }

  public String getAccessToken(String sessionId) {
    return (String) getSessionStore().get(sessionId, POSITRON_ACCESS_TKN); 

  }
  
  public String getRefreshToken(String sessionId) {
    // Decrypts the value that storeSession or refreshSession encrypted.
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt((String) getSessionStore().get(sessionId, POSITRON_REFRESH_TKN)); 
  }

  /**
   * @param sessionId
   * @return true if the session has an associated user.
   */
  public boolean isUserLoggedIn(String sessionId) {
    // Login is judged by the stored user info alone; the tokens are not checked.
    return getUserInfo(sessionId) != null;
  }


  public String getAudience() {
    if(audience == null) {
      audience = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(POSITRON_AUDIENCE, null);
    }
    return audience;
  }

}
