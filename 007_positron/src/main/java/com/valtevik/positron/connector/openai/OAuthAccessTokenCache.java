package com.valtevik.positron.connector.openai;

import com.azure.core.credential.AccessToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valtevik.positron.connector.auth.OAuthCodeFlowHelper;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic caching class to manage access tokens with persistence.
 * Automatically loads tokens from storage and saves them when acquired.
 */
public class OAuthAccessTokenCache {
  private static final Logger log = LoggerFactory.getLogger(OAuthAccessTokenCache.class);
  
  // Buffer time before expiration to refresh the token
  private static final long EXPIRATION_BUFFER_MINUTES = 5L;
  
  // JSON serialization for token persistence
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  
  // Service-specific configuration
  private final String serviceName;
  private final Callable<AccessToken> tokenProvider;
  private final OAuthCodeFlowHelper oauthHelper;
  
  // Cached token
  private volatile AccessToken cachedToken;
  
  /**
   * OBJECT_MAPPER is static, so every construction reapplies the date settings to the one shared
   * mapper. A token loaded from storage is kept only while it is still outside the five-minute
   * expiry buffer.
   */
  public OAuthAccessTokenCache(String serviceName, 
                               Callable<AccessToken> tokenProvider,
                               OAuthCodeFlowHelper oauthHelper) {
    this.serviceName = serviceName;
    this.tokenProvider = tokenProvider;
    this.oauthHelper = oauthHelper;
    
    // Configure ObjectMapper for serialization
    OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    OBJECT_MAPPER.registerModule(new OffsetDateTimeModule());
    
    // Load token from storage on initialization
    AccessToken persistedToken = loadTokenFromStorage();
    // A stored token that is near expiry is dropped, so the first getTokenSync call asks the
    // provider for a new one.
    if (persistedToken != null && !isTokenExpired(persistedToken)) {
      this.cachedToken = persistedToken;
    }
  }
  
  /**
   * Gets an access token, using cache if valid or acquiring a new one.
   * New tokens are automatically saved to storage.
   * 
   * @return Valid access token
   * @throws IOException if authentication fails
   */
  public String getTokenSync() throws IOException {
    try {
      // Check if we have a valid cached token
      if (cachedToken != null && !isTokenExpired(cachedToken)) {
        log.debug("Using cached access token for service: {}", serviceName);
        return cachedToken.getToken();
      }
      
      // Need to acquire a new token
      log.debug("Acquiring new access token for service: {}", serviceName);
      // The provider is called only when there is no cached token or the cached one is within the
      // buffer. Example: a token that expires at 12:00 is replaced from 11:55 on.
      AccessToken newToken = tokenProvider.call();
      
      if (newToken == null) {
        throw new IOException("Cannot extract a valid token");
      }
      
      // Cache the new token
      this.cachedToken = newToken;
      
      // Save to storage for persistence
      saveTokenToStorage(newToken);
      
      log.debug("Successfully acquired and cached new access token for service: {}", serviceName);
      return newToken.getToken();
      
    } catch (Exception e) {
      log.error("Failed to get access token for service {}: {}", serviceName, e.getMessage(), e);
      throw new IOException("Failed to get access token: " + e.getMessage(), e);
    }
  }
  
  /**
   * Clears the cached token, forcing a new acquisition on next call.
   * Also clears the token from storage.
   */
  public void clearCache() {
    log.debug("Clearing access token cache for service: {}", serviceName);
    this.cachedToken = null;
    
    // Also clear from storage
    if (oauthHelper != null) {
      // Without a helper, only the in-memory token is cleared.
      oauthHelper.clearAccessToken(serviceName);
    }
  }
  
  /**
   * Checks if a token is expired or will expire soon.
   * Takes into account a buffer period to refresh tokens before they expire.
   * 
   * @param token Token to check
   * @return true if token is expired or will expire within the buffer time
   */
  private boolean isTokenExpired(AccessToken token) {
    // If no expiration information, assume token is valid
    if (token.getExpiresAt() == null) {
      // A token with no expiry time is reused until clearCache is called.
      return false;
    }
    
    // Check if token expires within the buffer time
    OffsetDateTime now = OffsetDateTime.now();
    // Example: expiresAt 12:00 minus 5 minutes gives 11:55, and any time after 11:55 counts as
    // expired.
    OffsetDateTime expirationWithBuffer = token.getExpiresAt().minusMinutes(EXPIRATION_BUFFER_MINUTES);
    
    return now.isAfter(expirationWithBuffer);
  }
  
  /**
   * Loads a persisted token from storage.
   * 
   * @return Loaded access token, or null if none found or error occurred
   */
  private AccessToken loadTokenFromStorage() {
    if (oauthHelper == null) {
      return null;
    }
    
    try {
      String tokenJson = oauthHelper.loadAccessToken(serviceName);
      
      // Null or blank stored text means no token, not an error.
      if (tokenJson == null || tokenJson.trim().isEmpty()) {
        return null;
      }
      
      // Deserialize the token
      SerializableAccessToken serializable = OBJECT_MAPPER.readValue(tokenJson, SerializableAccessToken.class);
      
      // Convert back to AccessToken
      return new AccessToken(serializable.getToken(), serializable.getExpiresAt());
      
    } catch (Exception e) {
      // Read or parse failures are only logged at debug level, and the cache starts empty.
      log.debug("Failed to load access token from storage for service {}: {}", serviceName, e.getMessage());
      return null;
    }
  }
  
  /**
   * Saves a token to storage for persistence.
   * 
   * @param token Token to save
   */
  private void saveTokenToStorage(AccessToken token) {
    if (oauthHelper == null) {
      return;
    }
    
    try {
      // Convert to serializable format that preserves OffsetDateTime
      SerializableAccessToken serializable = new SerializableAccessToken(
          token.getToken(), 
          token.getExpiresAt()
      );
      
      // Serialize to JSON and save
      String tokenJson = OBJECT_MAPPER.writeValueAsString(serializable);
      // A failed save is only logged. The token is still cached in memory and returned.
      oauthHelper.saveAccessToken(serviceName, tokenJson);
      
    } catch (Exception e) {
      log.debug("Failed to save access token to storage for service {}: {}", serviceName, e.getMessage());
    }
  }
  
  /**
   * Serializable representation of AccessToken for persistence.
   */
  static class SerializableAccessToken {
    @JsonProperty("token")
    private final String token;
    
    @JsonProperty("expiresAt")
    private final OffsetDateTime expiresAt;
    
    /**
     * The "token" and "expiresAt" keys are the stored JSON format. Renaming them stops previously
     * saved tokens from loading.
     */
    @JsonCreator
    public SerializableAccessToken(
        @JsonProperty("token") String token,
        @JsonProperty("expiresAt") OffsetDateTime expiresAt) {
      this.token = token;
      this.expiresAt = expiresAt;
    }
    
    public String getToken() {
      return token;
    }
    
    public OffsetDateTime getExpiresAt() {
      return expiresAt;
    }
  }
}
