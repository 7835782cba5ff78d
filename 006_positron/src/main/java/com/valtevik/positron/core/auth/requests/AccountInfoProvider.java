package com.valtevik.positron.core.auth.requests;

/**
 * AuthenticationInfoManager implements this and returns false while no user is logged in.
 */
public interface AccountInfoProvider {
  
  /**
   * Determine if the AI Assistant user's account is verified or not.
   */
  public boolean isAccountVerified();
}
