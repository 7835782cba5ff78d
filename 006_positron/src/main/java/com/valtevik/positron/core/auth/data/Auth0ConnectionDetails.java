package com.valtevik.positron.core.auth.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds information for connecting/authenticating to the Auth0 authentication server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth0ConnectionDetails {

  /**
   * Jackson fills these fields from the JSON keys named here. Unknown keys are ignored, and absent
   * keys leave the field null, since there are no setters or constructor.
   */
  @JsonProperty("authDomain")
  private String authDomain;
  
  @JsonProperty("clientId")
  private String clientId;
  
  @JsonProperty("apiScope")
  private String apiScope;
  
  @JsonProperty("apiAudience")
  private String apiAudience;
  
  /**
   * @return The domain of the authentication server.
   */
  public String getAuthDomain() {
    return authDomain;
  }

  /**
   * @return Client ID.
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * @return Scope for connecting to auth0.
   */
  public String getApiScope() {
    return apiScope;
  }

  /**
   * @return The API audience.
   */
  public String getApiAudience() {
    return apiAudience;
  }

  
  @Override
  public String toString() {
    // Prints all four fields, so a new field needs adding here too.
    return "Auth0ConnectionDetails [authDomain=" + authDomain + ", clientId=" + clientId
        + ", apiScope=" + apiScope + ", apiAudience=" + apiAudience + "]";
  }


}
