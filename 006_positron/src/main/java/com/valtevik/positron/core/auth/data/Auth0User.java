package com.valtevik.positron.core.auth.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Information about a logged in AI Assistant remote user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth0User {

  @JsonProperty("name")
  private String name;

  @JsonProperty("email")
  private String email;
  
  /**
   * Read from the "email_verified" claim. A missing claim leaves it false, so an absent claim
   * looks the same as an unverified account.
   */
  @JsonProperty("email_verified")
  private boolean emailVerified;
  
  /**
   * @return The name from the remote account.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The email address used for authentication.
   */
  public String getEmail() {
    return email;
  }

  /**
   * @return <code>true</code> if the account was verified. 
   * <code>false</code> if the email address was not verified.
   */
  public boolean isAccountVerified() {
    return emailVerified;
  }

  /**
   * Tries to get the user's name,
   * if the name is missing uses the email.
   * 
   * @return The name from the remote account or the email for the authentication
   * depending on which of them are available.
   */
  public String getDisplayName() {
    // Falls back to the email only when the name is null. An empty name is returned as it is, and
    // if both are null the result is null.
    return Optional.ofNullable(this.name).orElse(this.email);
  }
  
  @Override
  public String toString() {
    return String.format("Auth0User [name=%s, email=%s, accountVerified=%s]", this.name, this.email, this.emailVerified);
  }

}
