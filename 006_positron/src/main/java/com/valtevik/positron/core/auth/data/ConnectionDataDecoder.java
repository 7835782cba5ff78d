package com.valtevik.positron.core.auth.data;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that does the decoding for the authentication data.
 */
public class ConnectionDataDecoder {
	
	/**
	 * Private Constructor.
	 */
	private ConnectionDataDecoder() {
		// Also stops creation through reflection, since the constructor itself throws.
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}

	/**
	 * The Logger instance.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConnectionDataDecoder.class.getName());

  /**
   * Extracts user info from the the ID token.
   * 
   * @param idToken JWT received form the AUTH0 server.
   * 
   * @return User information or <code>null</code> if user information could not be extracted.
   */
  public static Auth0User getUserInfo(String idToken) {
    // Stays null on any decode or mapping failure, so callers must check for null instead of
    // catching an exception.
    Auth0User result = null;
    // The JWT payload segment is Base64URL-encoded JSON, so it needs the URL decoder before it is
    // mapped onto Auth0User.
    try {        
      // Decode JWT
      DecodedJWT decodedJWT = JWT.decode(idToken);

      // Extract user information from the payload
      result = new ObjectMapper().readValue(
          Base64.getUrlDecoder().decode(decodedJWT.getPayload()), 
          Auth0User.class);
      
    } catch (JWTDecodeException | IOException e) {
      // The failure is only logged at debug level and is otherwise swallowed.
      if (logger.isDebugEnabled()) {
          logger.debug("Could not extract user info.", e);
      }
    }
    
    return result;
  }
  
  /**
   * Converts the received Auth0 connection details to a {@link Auth0ConnectionDetails} object.
   * 
   * @param connectionDetails received connection details
   * @return The connection details as a {@link Auth0ConnectionDetails} object or <code>null</code>
   * if user information could not be extracted.
   */
  public static Auth0ConnectionDetails getAuth0ConnectionDetails(String connectionDetails) {
    Auth0ConnectionDetails result = null;
    
    try {
      ObjectMapper mapper = new ObjectMapper();
      // Unknown keys are ignored. A body that is not valid JSON gives null instead of an
      // exception.
      result = mapper.readValue(connectionDetails, Auth0ConnectionDetails.class);
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Could not extract Auth0 connection details.", e);
      }
    }
    
    return result;
  }
}
