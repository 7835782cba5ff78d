package com.valtevik.positron.connection.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Authentication details for Auth0.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth0ConnectionDetails {

  /**
   * Authentication domain.
   */
  @JsonProperty("authDomain")
  private String authDomain;

  /**
   * Client id.
   */
  @JsonProperty("clientId")
  private String clientId;

  /**
   * The API scope. 
   */
  @JsonProperty("apiScope")
  private String apiScope;

  /**
   * The API audience. 
   */
  @JsonProperty("apiAudience")
  private String apiAudience;

  /**
   * @return the authDomain
   */
  public String getAuthDomain() {
    // Null when the server response lacks "authDomain"; unknown response fields are ignored rather
    // than failing the parse.
    return authDomain;
  }

  /**
   * @return the clientId
   */
  public String getClientId() {
    return clientId;
  }
  
  /**
   * @return The API scope.  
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
    // Fields absent from the parsed JSON print as "null".
    return "Auth0ConnectionDetails [authDomain=" + authDomain + ", clientId=" + clientId
        + ", apiScope=" + apiScope + ", apiAudience=" + apiAudience  + "]";
  }
}
