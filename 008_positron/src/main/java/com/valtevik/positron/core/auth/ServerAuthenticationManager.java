package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

/**
 * This interface defines server actions that must be implemented by the server intercation manager.
 *
 */
public interface ServerAuthenticationManager {
  /**
   * Initiate the connection and return fetched user code to the interactor.
   *  
   * @param interactor The interactor
   */
  public void connect(ConnectionRequestInteractor interactor);
  
  /**
   * Perform a disconnection
   * 
   * @param listener The disconnection listener.
   */
  public void disconnect(DisconnectionRequestListener listener);
  
  /**
   * Get the access token if available. It may not be available if no token is stored,
   * the token is expired and refresh failed or the refresh token is expired.
   * 
   * @param listener  The listener for the refresh token request.
   * @param retries   No of retries.
   */
  public void refreshConnectionIfPossible(ReconnectionRequestListener listener, int retries);
  
  /**
   * Cancels the connection request to the server, if one is pending.
   * 
   * @return True if a token has been successfully cancelled, false if the workflow was already cancelled.
   */
  public boolean cancelConnection();


  /**
   * Sends request to the server with the current access token to resend and account verification email.
   * @throws ServerRequestException 
   */
  public void resendVerificationEmail() throws ServerRequestException;
}
