package com.valtevik.positron.connection;

import com.valtevik.positron.core.auth.requests.ServerRequestListener;

/**
 * Events occurring in the connection request.
 */
public interface ConnectionRequestInteractor extends ServerRequestListener {

	/**
	 * Login was successful.
	 * 
	 * @param userName Logged in user name.
	 */
	public void connected(String userName);

	/**
	 * Show the user code.
	 * 
	 * @param userCode The user code.
	 */
	public void showUserCode(String userCode);
}
