/*
 * Retries HTTP requests that were rejected for authentication, using OkHttp's Authenticator hook
 * to resend them with a fresh bearer token from the shared BearerTokenProvider. authenticate gives
 * up by returning null in three cases: the response chain already holds two responses, the failed
 * request carried no bearer header, or no token is available. Otherwise it rebuilds the request
 * inside a lock on this instance. Threads that fail at the same time therefore refresh one after
 * another, and a thread whose token was already replaced by an earlier thread reuses that token
 * instead of refreshing again.
 */
package com.valtevik.positron.core.service.config;

import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;

import java.io.IOException;
import java.util.Optional;

import lombok.NonNull;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Called when a response is rejected for authentication. Adds the access token to the 
 * Authorization header and tries again.
 */
public class AccessTokenAuthenticator implements Authenticator {

  /**
   * Access to the bearer access token.
   */
  private final BearerTokenProvider tokenProvider;
  
  /**
   * Constructor.
   * 
   * @param tokenProvider Access to the bearer access token.
   */
  public AccessTokenAuthenticator(BearerTokenProvider tokenProvider) {
    this.tokenProvider = tokenProvider;
  }

  @Override
  public Request authenticate(Route route, Response response) throws IOException {
    Optional<String> accessToken = tokenProvider.getAccessToken();
    // The first challenge has no prior response, so its count is 1 and one retry is made; a
    // challenge to that retry has a count of 2, so the authenticator stops there.
    boolean shouldGiveUpAccessTokenRefreshing = 
        this.authenticateCount(response) >= 2 
        || !isRequestWithAccessToken(response)
        || !accessToken.isPresent();
    if (shouldGiveUpAccessTokenRefreshing) {
      return null;
    } else {
      synchronized (this) {
        // accessToken is the value read before taking the lock, which lets refreshAccessToken
        // detect a refresh done by another thread meanwhile.
        return newRequestWithAccessToken(
            response.request(),
            refreshAccessToken(accessToken));
      }
    }
  }

  private Optional<String> refreshAccessToken(Optional<String> accessToken) 
      throws ServerRequestException, InvalidAuthTokenException {
    Optional<String> newAccessToken = tokenProvider.getAccessToken();
    // Optional.equals compares the contained strings, so any change means another thread already
    // refreshed and the new token is used as is.
    if (!accessToken.equals(newAccessToken)) {
      return newAccessToken;
    }
    try {
      tokenProvider.refreshAuthentication();
    } catch (AuthDataExpiredException e) {
      // Expired auth data becomes an InvalidAuthTokenException thrown out of authenticate, not a
      // null return.
      throw new InvalidAuthTokenException(e);
    }
    return tokenProvider.getAccessToken();
  }

  private int authenticateCount(Response response) {
    int result = 1;
    // Walks priorResponse links back to the first response; each link adds one, counting the
    // attempts made so far.
    while ((response = response.priorResponse()) != null) {
      result++;
    }
    return result;
  }

  private boolean isRequestWithAccessToken(@NonNull Response response) {
    String header = response.request().header("Authorization");
    // Only requests that already sent a bearer header are retried, so requests that never used a
    // token are not given one here.
    return header != null && header.startsWith("Bearer");
  }

  @NonNull
  private Request newRequestWithAccessToken(@NonNull Request request, 
      @NonNull Optional<String> accessToken) {
    Request.Builder newBuilder = request.newBuilder();
    // If the refresh yields no token, the rebuilt request keeps the Authorization header copied
    // from the original request.
    accessToken.ifPresent(t -> 
      newBuilder.header("Authorization", "Bearer " + t));
    return newBuilder.build();
  }
}
