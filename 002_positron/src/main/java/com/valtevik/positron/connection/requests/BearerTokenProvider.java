package com.valtevik.positron.connection.requests;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.util.Optional;

/**
 * Provide access to the bearer token.
 */
public interface BearerTokenProvider extends AccountInfoProvider{
  /**
   * @return The access token. If it is present and not empty it is available.
   */
  public Optional<String> getAccessToken();
  
  /**
   * Use the refresh token to renew the access token, without the involvement of the user.
   * 
   * @throws ServerRequestException If an error occurred while processing the response. 
   */
  public void refreshAuthentication() throws ServerRequestException;
}
