package com.valtevik.positron.core.auth.requests;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.util.Optional;

/**
 * When disconnected, the access token is an empty Optional, not null. refreshAuthentication makes
 * network requests, which is why it must run on a background thread.
 */
public interface BearerTokenProvider extends AccountInfoProvider {
  /**
   * @return The access token for communicating with the remote AI service provider.
   * If the optional is empty, the user is not connected.
   */
  public Optional<String> getAccessToken();
  
  /**
   * This method attempts to renew the authentication session details,
   * by using the refresh token.
   * This method must be called from the background thread.
   * 
   * @throws ServerRequestException Exception thrown when trying to obtain the connection details.
   */
  public void refreshAuthentication() throws ServerRequestException;
}
