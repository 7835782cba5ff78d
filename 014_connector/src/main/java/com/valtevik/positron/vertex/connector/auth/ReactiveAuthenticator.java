package com.valtevik.positron.vertex.connector.auth;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticator that loads the authentication token when a request needs to
 * be authenticated.
 *
 */
public class ReactiveAuthenticator implements Authenticator {
	/**
	 * Logger for logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveAuthenticator.class.getName());
	/**
	 * Constant for authorization header.
	 */
	private static final String AUTHORIZATION_HEADER = "Authorization";
	
	/**
	 * The access token provider.
	 */
	private final AccessTokenProvider tokenProvider;

	/**
	 * Constructor.
	 * 
	 * @param tokenProvider Access token provider.
	 */
  public ReactiveAuthenticator(AccessTokenProvider tokenProvider) {
		this.tokenProvider = tokenProvider;
	}

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		// This is true as soon as the response has one prior response, so a request is
		// re-authenticated at most once.
		if (hasMoreThanTwoRetries(response)) {
			return null;
		}
				
    // Use the token we already loaded, if any
		if (!tokenProvider.getAccessToken().isPresent() 
		    || (response.request().header(AUTHORIZATION_HEADER) == null || response.code() == 401)) {
      // If we don't have a token or it is expired load it
		  try {
        // The token is reloaded when none is held, when the rejected request carried no
        // Authorization header, or on a 401. This means a rejected token is not resent.
        tokenProvider.loadAuthenticationToken();  
      } catch (AuthRequestException e) {
        LOGGER.error(e.getMessage(), e);
        
        // It is wrapped because authenticate may only throw IOException.
        throw new IOException(e.getMessage(), e);
      }
		}
		
		if (tokenProvider.getAccessToken().isPresent()) {
		  return response.request()
	        .newBuilder()
	        .header(AUTHORIZATION_HEADER, "Bearer " + tokenProvider.getAccessToken().get())
	        .build();
		} else {
	    // Returning null makes OkHttp give up and deliver the failed response.
	    return null;
		}
	}

  /**
   * See if we failed twice to authenticate.
   * 
   * @param response The current response.
   * 
   * @return true if it failed to authenticate again.
   */
  private static boolean hasMoreThanTwoRetries(Response response) {
    int count = 1;
    Response currentResponse = response;
    while (count <= 2 && (currentResponse = currentResponse.priorResponse()) != null) {
      count++;
    }
    // With no prior response, count stays 1 and this returns false. With one prior response, count
    // is 2 and it returns true.
    return count >= 2;
	}
}
