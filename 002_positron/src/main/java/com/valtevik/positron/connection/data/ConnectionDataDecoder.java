package com.valtevik.positron.connection.data;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Base64Decoder;

/**
 * Decoder of sign in data.
 * 
 */
public class ConnectionDataDecoder {
  
  private ConnectionDataDecoder() {
    //Not allowed
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ConnectionDataDecoder.class.getName());
  
  /**
   * Get user info from the ID token.
   * 
   * @param idToken JWT identity token.
   * 
   * @return The signed in user. <code>null</code> if the ID token is malformed.
   */
  public static Auth0User getUserInfo(String idToken) {
    // Stays null when decoding or mapping fails, so callers must handle a missing user.
    Auth0User user = null;
    try {
      // JWT.decode parses the token without checking its signature; only the payload segment is
      // used below.
      DecodedJWT decodedJWT = JWT.decode(idToken);
      // The payload segment is base64 text; its decoded bytes are the JSON claims mapped onto
      // Auth0User.
      byte[] decoded = Base64Decoder.decodeBuffer(decodedJWT.getPayload());
      user =
          new ObjectMapper().readValue(
              decoded,
              Auth0User.class);
    } catch(JWTDecodeException | IOException e) {
      // Failures are reported only at debug level and never rethrown.
      if(logger.isDebugEnabled()) {
        logger.debug("Could not extract user info.", e);
      }
    }
    return user;
  }
  
  /**
   * Get Auth0 connection details.
   * 
   * @param connectionDetails The connection response from server.
   * 
   * @return Auth0 connection details. <code>null</code> if the data were malformed.
   */
  public static Auth0ConnectionDetails getAuth0ConnectionDetails(String connectionDetails) {
    // Any IOException, including malformed JSON, yields null; unknown fields are tolerated by the
    // target class.
    Auth0ConnectionDetails details = null;

    try {
      details = new ObjectMapper().readValue(connectionDetails, Auth0ConnectionDetails.class);
    } catch (IOException e) {
      if(logger.isDebugEnabled()) {
        logger.debug("Could not extract Auth0 connection details.", e);
      }
    }
    return details;
  }
}
