/*
 * OkHttp interceptor that sets the User-Agent header from a UserAgentInfo on each request.
 */
package com.valtevik.positron.core.service.config;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

  /**
   * Information used to build the User-Agent header.
   */
  private final UserAgentInfo userAgent;

  public UserAgentInterceptor(UserAgentInfo userAgent) {
    this.userAgent = userAgent;
  }
  
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request.Builder requestBuilder = chain.request().newBuilder();
    // With no info the request is passed on unchanged, keeping the client's default User-Agent.
    if (userAgent != null) {
      requestBuilder = requestBuilder.header("User-Agent", userAgent.getUserAgentString());
    }
    return chain.proceed(requestBuilder.build());
  }

}
