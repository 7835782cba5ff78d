package com.valtevik.positron.connection;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.auth.DisconnectionRequestListener;
import com.valtevik.positron.core.auth.ReconnectionRequestListener;

/**
 * Manager working with the server for authenticating the user.
 */
public interface ServerAuthenticationManager {

	/**
	 * Attempts to connect to the server to authenticate with Auth0. First it tries to refresh an existing session if
	 * any, otherwise asks the user to authenticate through auth0 in their browser.
	 * 
	 * @param richerEventsListener Listener for events that occur during the login process.
	 */
	public void connect(ConnectionRequestInteractor richerEventsListener);

	/**
	 * Clears the stored user information and attempts to destroy the Auth0 session.
	 * 
	 * @param listener Listener for events that occur during disconnection.
	 */
	public void disconnect(DisconnectionRequestListener listener);

	/**
	 * Refresh the current authentication information if possible. The result can be checked
	 * by initiating listeners.
	 * 
	 * @param reconnectionRequestListener Listeners for events that occur during reconnection.
	 * @param initialWait A time in milliseconds to wait before starting to refresh.
	 */
	public void refreshConnectionIfPossible(ReconnectionRequestListener reconnectionRequestListener, int initialWait);

	/**
	 * Cancel the current connection.
	 * 
	 * @return A 'true' boolean value if the connection was cancelled.
	 */
	public boolean cancelConnection();

	/**
	 * Request the server to send a verification email to the user.
	 * 
	 * @throws ServerRequestException If I/O issues occur and if the request fails.
	 */
	public void resendVerificationEmail() throws ServerRequestException;

  /**
   * @return The usage report.
   * @throws ServerRequestException If I/O errors occur.
   */
  public UsageReport getUsageReport() throws ServerRequestException;
}
