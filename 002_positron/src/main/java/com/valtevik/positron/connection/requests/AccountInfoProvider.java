package com.valtevik.positron.connection.requests;

/**
 * Information provided after user signs in.
 *
 */
public interface AccountInfoProvider {

  /**
   * @return <code>true</code> if the user has validated the account.
   */
  public boolean isAccountVerified();
}
