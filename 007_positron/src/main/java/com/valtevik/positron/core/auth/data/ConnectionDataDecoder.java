package com.valtevik.positron.core.auth.data;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Base64Decoder;

/**
 * Helper class for decoding user or connection information.
 */
public class ConnectionDataDecoder {
	
	/**
	 * Hidden constructor.
	 */
	private ConnectionDataDecoder() {
		// Throwing here also blocks instantiation through reflection; every member of this helper
		// is static.
		throw new UnsupportedOperationException(
				"Instantiation of this utility class is not allowed!");
	}
	
	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(ConnectionDataDecoder.class.getName());
	
	/**
	 * Get the user information extracted from the ID token, as granted by Auth0.
	 * 
	 * @param idToken ID Token from Auth0.
	 * 
	 * @return The user object, or <code>null</code> if it could not be extracted.
	 */
	public static Auth0User getUserInfo(String idToken) {
		try {
			DecodedJWT jwt = JWT.decode(idToken);
			// A JWT is three dot-separated Base64url segments; the payload is the middle one, and
			// its JSON claims are mapped onto Auth0User here.
			byte[] buffer = Base64Decoder.decodeBuffer(jwt.getPayload());
			return new ObjectMapper().readValue(buffer, Auth0User.class);
			
		} catch (JWTDecodeException | IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not extract user info.", e);
			}
			// Null stands for both a malformed token and a payload that does not map to Auth0User,
			// so callers must check for it.
			return null;
		} 
	}

		
	/**
	 * Get the Auth0 connection details.
	 * 
	 * @param connectionDetails The JSON representation of the connection details.
	 * 
	 * @return The connection details, or <code>null</code> if they could not be extracted.
	 */
	public static Auth0ConnectionDetails getAuth0ConnectionDetails(String connectionDetails) {
		try {
			return new ObjectMapper().readValue(connectionDetails, Auth0ConnectionDetails.class);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not extract Auth0 connection details.", e);
			}
			// The failure is logged only at debug level; the caller turns the null into its own
			// user-facing error.
			return null;
		}
	}
}
