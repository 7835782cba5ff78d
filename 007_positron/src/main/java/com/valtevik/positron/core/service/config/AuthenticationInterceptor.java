/*
 * Adds a bearer access token as the Authorization header on each request that passes through this
 * OkHttp interceptor. If the provider has no token, it refreshes once and reads the token again;
 * expired auth data ends the call with an invalid-token exception.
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
 * Authentication interceptor.
 */
public class AuthenticationInterceptor implements Interceptor {

  /**
   * Access token provider.
   */
	private final BearerTokenProvider tokenProvider;
  
	/**
   * Constructor.
   * 
   * @param tokenProvider Access token provider.
   */
	public AuthenticationInterceptor(BearerTokenProvider tokenProvider) {
		this.tokenProvider = tokenProvider;
	}
  
  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Optional<String> optAccessToken = this.tokenProvider.getAccessToken();
    
    if(!optAccessToken.isPresent()) {
      try {
        this.tokenProvider.refreshAuthentication();
      } catch(AuthDataExpiredException e) {
        throw new InvalidAuthTokenException(e);
      }
      
      optAccessToken = this.tokenProvider.getAccessToken();
    }
    
    // Starts from the original request, so its other headers and body are kept.
    Request.Builder requestBuilder = chain.request().newBuilder();
    
    optAccessToken.ifPresent(token -> {
      // header() replaces any Authorization value already on the request.
      requestBuilder.header("Authorization", "Bearer " + token);
    });
    
    // With no token even after the refresh, the request goes on without authentication.
    return chain.proceed(requestBuilder.build());
  }
}
