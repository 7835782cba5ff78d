package com.valtevik.positron.connection.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import ro.sync.annotations.obfuscate.SkipObfuscate;

/**
 * The user information exposed by Auth0.
 */
@SkipObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth0User {

  /**
   * User name.
   */
  @JsonProperty("name")
  private String name;

  /**
   * User e-mail.
   */
  @JsonProperty("email")
  private String email;

  /**
   * <code>true</code> if the account is verified.
   */
  @JsonProperty("email_verified")
  private boolean emailVerified;

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the e-mail
   */
  public String getEmail() {
    return email;
  }

  /**
   * @return <code>true</code> if the user has an verified account.
   */
  public boolean isAccountVerified() {
    // Backed by the "email_verified" claim; false when the claim is absent, since the primitive
    // field keeps its default.
    return emailVerified;
  }
  
  /**
   * @return The name to display to user.
   */
  public String getDisplayName() {
    // Only a null name falls back to the e-mail; an empty name is returned as is, and null comes
    // back when both are missing.
    return Optional.ofNullable(name).orElse(email);
  }
  
  @Override
  public String toString() {
    return String.format(
        "Auth0User [name=%s, email=%s, accountVerified=%s]",
        name,
        email,
        emailVerified);
  }
}
