/*
 * Adds a bearer token to each outgoing OkHttp request. When the provider has no access token, it
 * asks the provider to refresh authentication once and reads the token again. An expired-auth
 * failure during the refresh is rethrown as InvalidAuthTokenException.
 */
package com.valtevik.positron.core.service;

import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.connection.requests.exceptions.InvalidAuthTokenException;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Used to transfer the bearer token in every request.
 * 
 *
 */
public class AuthenticationInterceptor implements Interceptor {
  
  /**
   * The provider of bearer tokens.
   */
  private final BearerTokenProvider tokenProvider;

  /**
   * Constructor.
   *
   * @param tokenProvider The provider of bearer tokens.
   */
  AuthenticationInterceptor(BearerTokenProvider tokenProvider) {
    this.tokenProvider = tokenProvider;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {

    Optional<String> accessToken = tokenProvider.getAccessToken();

    // Refresh only when no token is present, so requests that already have one skip the refresh.
    if (!accessToken.isPresent()) {
      try {
        tokenProvider.refreshAuthentication();
      } catch (AuthDataExpiredException e) {
        throw new InvalidAuthTokenException(e);
      }
      // The refreshed token is read back from the provider, and it may still be absent.
      accessToken = tokenProvider.getAccessToken();
    }

    Request.Builder requestBuilder = chain.request().newBuilder();
    // With no token, the header is left out and the request goes unauthenticated rather than
    // failing here.
    accessToken.ifPresent(t -> requestBuilder.header("Authorization", "Bearer " + t));
    return chain.proceed(requestBuilder.build());
  }
}
