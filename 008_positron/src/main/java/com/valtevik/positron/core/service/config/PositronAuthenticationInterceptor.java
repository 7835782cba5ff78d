/*
 * OkHttp interceptor that adds a bearer Authorization header to every outgoing request. When the
 * provider has no access token, it refreshes once and reads the token again. If a token is still
 * missing, the request goes out without the header.
 */
package com.valtevik.positron.core.service.config;

import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor to add authentication header.
 * 
 *
 */
public class PositronAuthenticationInterceptor implements Interceptor {
  /**
   * Provides the bearer tokens for the user.
   */
  private final BearerTokenProvider tokenProvider;

  /**
   * Constructor.
   * 
   * @param tokenProvider Bearer tokens provider.
   */
  public PositronAuthenticationInterceptor(BearerTokenProvider tokenProvider) {
    this.tokenProvider = tokenProvider;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Optional<String> accessToken = tokenProvider.getAccessToken();
    if (!accessToken.isPresent()) {
      try {
        tokenProvider.refreshAuthentication();
      } catch (AuthDataExpiredException e) {
        // Expired auth data is rethrown as InvalidAuthTokenException, so the request is never
        // sent.
        throw new InvalidAuthTokenException(e);
      }
      accessToken = tokenProvider.getAccessToken();
    }

    // The request is rebuilt because OkHttp requests are immutable.
    Request.Builder requestBuilder = chain.request().newBuilder();
    accessToken.ifPresent(t -> requestBuilder.header("Authorization", "Bearer " + t));

    return chain.proceed(requestBuilder.build());

  }

}
