package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.requests.ServerRequestListener;

/**
 * Interactor which will be notified when various connection steps are made.
 */
public interface ConnectionRequestInteractor extends ServerRequestListener {
  
  /**
   * Display the given user code to the interactor.
   * 
   * @param userCode User code.
   */
  public void showUserCode(String userCode);
  
  /**
   * Notify that connection was successful.
   * 
   * @param username The connected username.
   */
  public void connected(String username);
}
