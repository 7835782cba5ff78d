/*
 * Serves the "positron-auth" routes that run the OAuth authorization-code login in the browser.
 * GET /connect creates a random state, saves it in the session through CredentialsManager, and
 * redirects to Auth0. Auth0 then calls GET /callback, which consumes that state, exchanges the
 * code through Auth0Service, decodes the user from the ID token and stores the tokens and user in
 * the session. GET /user-info returns the stored user as JSON, and POST /disconnect clears it. A
 * callback succeeds only after /connect ran in the same session, because each state is stored once
 * and removed when read.
 */
package com.valtevik.positron.plugin.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.data.Auth0User;
import com.valtevik.positron.core.auth.data.ConnectionDataDecoder;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * Servlet for handling Auth0 authentication requests.
 */
public class PositronAuthServlet extends ServletPluginExtension {
	
  private final static Logger log = LoggerFactory.getLogger(PositronAuthServlet.class);

  /**
   * Shared by all requests for generating unpredictable state values.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Routes are matched with find() against the path info and anchored only at the end, so any path
   * ending in the route name matches.
   */
  private Pattern callbackPattern;
  private Pattern authzUrlPattern;
  private Pattern disconnectUrlPattern;
  
  private Pattern userInfoPattern;

  private CredentialsManager credentialsManager;
  private Auth0Service auth0Service;

  @Override
  public String getPath() {
    return "positron-auth";
  }

  /**
   * The servlet initialization phase.
   */
  @Override
  public void init() throws ServletException {

    // Compile regexes for the routes managed by the servlet.
    callbackPattern = Pattern.compile("/callback/?$");
    authzUrlPattern =  Pattern.compile("/connect$");
    disconnectUrlPattern =  Pattern.compile("/disconnect$");
    userInfoPattern = Pattern.compile("/user-info$");
    
    // Initialize services
    auth0Service = new Auth0Service();
    // The singleton is shared with other users of CredentialsManager, so session data stored here
    // is visible to them.
    credentialsManager = CredentialsManager.getInstance();
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestPath = req.getPathInfo(); 
    if(log.isDebugEnabled()) {
      log.debug("GET request for: " + requestPath);
    }

    // Routes are tested in a fixed order, and the first match handles the request.
    if(callbackPattern.matcher(requestPath).find()) {
      handleCallbackRequest(req, resp);
      return;
    } 
    if(authzUrlPattern.matcher(requestPath).find()) {
      handleConnectionRequest(req, resp);
      return;
    } 
    if(userInfoPattern.matcher(requestPath).find()) {
      handleUserInfoRequest(req, resp);
      return;
    } 
    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestPath = req.getPathInfo(); 
    
    if(log.isDebugEnabled()) {
      log.debug("POST request for: " + requestPath);
    }
    
    // Disconnect is accepted only over POST; a GET to /disconnect falls through to 404.
    if(disconnectUrlPattern.matcher(requestPath).find()) {
      handleDisconnectRequest(req, resp);
      return;
    } 
    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }


  /**
   * Redirects the user to the login screen.
   * @param resp
   * @throws IOException
   */
  private void handleConnectionRequest(HttpServletResponse resp) throws IOException {
    String authorizeUrl = auth0Service.buildAuthorizeUrl(
        credentialsManager.getAuthDomain(), 
        credentialsManager.getClientId(), 
        credentialsManager.getRedirectUri(),
        credentialsManager.getAudience());

    resp.sendRedirect(authorizeUrl);
  }
  
  /**
   * Redirects the user to the login screen, binding the request to the current session.
   * @param req
   * @param resp
   * @throws IOException
   */
  private void handleConnectionRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // The state is keyed by session id, so a second /connect in the same session overwrites the
    // first state and invalidates any earlier pending login.
    String state = generateState();
    credentialsManager.storeAuthState(req.getSession().getId(), state);
    // The state is appended without encoding because URL-safe Base64 uses only characters that
    // need none.
    String authorizeUrl = auth0Service.buildAuthorizeUrl(
        credentialsManager.getAuthDomain(), 
        credentialsManager.getClientId(), 
        credentialsManager.getRedirectUri(),
        credentialsManager.getAudience()) + "&state=" + state;

    resp.sendRedirect(authorizeUrl);
  }
  
  private static String generateState() {
    // 32 random bytes encode to 43 URL-safe Base64 characters once the padding is dropped.
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
  
  
  /**
   * Exchanges the authorization code received for the Id token and the access token
   * and stores them in the session. Responds with a page that closes its window.
   * 
   * @param req
   * @param resp
   * @throws IOException
   */
  private void handleCallbackRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    boolean wasSuccesfully = false;
    try {
    	
        // Retrieve the authorization code 
        String authCode = req.getParameter("code");
        String state = req.getParameter("state");
        // The state is removed before it is compared, so each value works once, even when the
        // check fails.
        String expectedState = credentialsManager.consumeAuthState(req.getSession().getId());
        
        // A blank or missing code, no stored state, or any mismatch skips the token request and
        // leads to status 400.
        if(authCode != null && !authCode.trim().isEmpty()
            && expectedState != null && expectedState.equals(state)) {
            // Request connection tokens containing info about the user 
            ConnectionTokens tokens = auth0Service.exchangeAuthCodeForToken(
                credentialsManager.getAuthDomain(), 
                credentialsManager.getClientId(), 
                credentialsManager.getClientSecret(), 
                authCode, 
                credentialsManager.getRedirectUri());

            debugLoggingForTokens(tokens);
       
            // The access and refresh tokens are both required; the ID token is checked only by
            // whether it decodes into a user.
            if(tokens != null && tokens.getAccessToken() != null && tokens.getRefreshToken() != null) {
                Auth0User userInfo = ConnectionDataDecoder.getUserInfo(tokens.getIdToken());
                debugLoggingForAuthInfo(userInfo);

                if(userInfo != null) {
                    // storeSession encrypts the refresh token before saving it, while the access
                    // token is stored as received.
                    credentialsManager.storeSession(req.getSession().getId(), tokens.getAccessToken(), tokens.getRefreshToken(), userInfo);
                    wasSuccesfully = true;
                }
            }
        } 

    } catch (ServerRequestException e) {
      // Failures are logged only at debug level, and the response becomes 400.
      log.debug(e.getMessage(), e);
    } 
    if(wasSuccesfully) {
      resp.setStatus(200);
    } else {
      resp.setStatus(400);
    }
    
    resp.setHeader("Content-Type", "text/html");
    // The hash-based script-src allows only the inline script whose SHA-256 matches, so any change
    // to that script text needs a recomputed hash.
    resp.setHeader("Content-Security-Policy", "script-src 'sha256-srt4+YmZAgDWAXFdTxU3/IYjXdFyzk1Dum9iF8b6EG0=';");
    // Success and failure return the same page, which closes its own window, so only the status
    // code tells them apart.
    resp.getWriter().write(
        "<!DOCTYPE html>\n"
        + "<html lang=\"en\"><head>"
        + "<meta charset=\"UTF-8\">"
        + "<title>"
        + "t"
        + "</title>"
        + "<script>"
        + "window.open('', '_self').close();"
        + "</script>"
        + "</head>"
        + "</html>");
  }
  
  /**
   * Removes the tokens and user info but not any pending auth state, and always answers 200.
   */
  private void handleDisconnectRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    credentialsManager.invalidateSession(req.getSession().getId());
    resp.setStatus(200);
  }

  /**
   * Answers 401 when the session has no stored user.
   */
  private void handleUserInfoRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String sessionId = req.getSession().getId();
    Auth0User userInfo = credentialsManager.getUserInfo(sessionId);
    if(userInfo != null) {
       writeUserInfo(resp, userInfo);
    } else {
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }
  

  /**
   * A new ObjectMapper serializes Auth0User from its bean properties on each call.
   */
  private void writeUserInfo(HttpServletResponse resp, Auth0User userInfo) throws JsonProcessingException, IOException {
    resp.setStatus(200);
    resp.setHeader("Content-Type", "application/json;");
    resp.setCharacterEncoding("UTF-8");
    String userInfoJson = new ObjectMapper().writeValueAsString(userInfo);

    resp.getWriter().write(userInfoJson);
    resp.getWriter().flush();
  }


  private void debugLoggingForAuthInfo(Auth0User userInfo) {
    if(log.isDebugEnabled()) {
      log.debug("Auth0 user info was computed: " + Objects.nonNull(userInfo));
    }
  }


  /**
   * Only whether each token is present is logged, never the token values.
   */
  private void debugLoggingForTokens(ConnectionTokens tokens) {
    if(log.isDebugEnabled()) {
      if(Objects.nonNull(tokens)) {
        log.debug("Connection tokens were computed");

        log.debug("ID token was detected: " + Objects.nonNull(tokens.getIdToken()));
        log.debug("Access token was detected: " + Objects.nonNull(tokens.getAccessToken()));
        log.debug("Refresh token was detected: " + Objects.nonNull(tokens.getRefreshToken()));
      } else {
        log.debug("Failed to compute connection tokens.");
      }
    }
  }

}
