package com.valtevik.positron.vertex.connector.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the access token already loaded, if any, to every request. A request without a token is
 * answered with 401 and then authenticated by {@link ReactiveAuthenticator}.
 */
public class PreemptiveAuthInterceptor implements Interceptor {

  /**
   * The access token provider.
   */
  private final AccessTokenProvider tokenProvider;

  /**
   * Constructor.
   * 
   * @param tokenProvider Access token provider.
   */
  public PreemptiveAuthInterceptor(AccessTokenProvider tokenProvider) {
    this.tokenProvider = tokenProvider;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request.Builder builder = chain.request().newBuilder();
    tokenProvider.getAccessToken().ifPresent(token -> builder.header("Authorization", "Bearer " + token));
    return chain.proceed(builder.build());
  }
}
