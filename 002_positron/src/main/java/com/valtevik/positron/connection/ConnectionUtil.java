package com.valtevik.positron.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.DeviceCodeInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;

/**
 * Util class providing methods for handling requests to the server.
 */
public class ConnectionUtil {

	/**
	 * Error key.
	 */
	public static final String ERROR = "error";
	
  /**
  * Logger for logging.
  */
  private static final Logger logger = LoggerFactory.getLogger(ConnectionUtil.class.getName());
	
  /**
   * Private constructor.
   * 
   * @see ConnectionUtil
   */
	private ConnectionUtil() {
		//Nothing 	
	}
	
	
	/**
	 * Parse the connection server response, extracting the access and refresh tokens.
	 * 
	 * @param res                Response body.
	 * 
	 * @return the connection tokens if they exist, <code>null</code> otherwise.
	 * 
	 * @throws ServerRequestException If the result contains an error.
	 * @throws JsonProcessingException If the result cannot be parsed as a Json.
	 */
	public static ConnectionTokens parseConnectionServerResponse(String res)
			throws ServerRequestException, JsonProcessingException {
		ConnectionTokens toRet = null;
		ObjectMapper objectMapper = new ObjectMapper();
		
		@SuppressWarnings("unchecked")
		Map<String,Object> responseMap = objectMapper.readValue(res, Map.class);

		// An "error" key wins over any token fields. The message falls back to a generic text when
		// the server sends no "error_description".
		if (responseMap.containsKey(ConnectionUtil.ERROR)) {
			String errorMessage = "Authentication failed";
			if (responseMap.containsKey("error_description")) {
				errorMessage = (String) responseMap.get("error_description");
			} 
			ServerRequestException exception =  new ServerRequestException(errorMessage);
			
			// These three codes get AuthDataExpiredException so callers can tell expiry apart from
			// other failures and start a new login instead of another refresh.
			if("invalid_grant".equals(responseMap.get(ERROR)) ||
					"unauthorized_client".equals(responseMap.get(ERROR)) ||
					"access_denied".equals(responseMap.get(ERROR))) {
				//Refresh token has expired or was revoked
				throw new AuthDataExpiredException(exception);
			}
			
			throw exception;
		} else if(responseMap.containsKey("id_token")) {
			toRet = new ConnectionTokens((String) responseMap.get("id_token"), 
				(String) responseMap.get("access_token"),
				(String) responseMap.get("refresh_token")
			);
		}
		
		return toRet;
	}
	
	
	/**
	 * Parse the server response for the info returned to initiate the login process.
	 * 
	 * @param res The response body.
	 * 
	 * @return The device code info.
	 * 
	 * @throws ServerRequestException If the response contains an error.
	 * @throws JsonProcessingException If the result cannot be parsed as a Json.
	 */
	public static DeviceCodeInfo parseResponseForDeviceCodeInfo(String res)
			throws ServerRequestException, JsonProcessingException {
		DeviceCodeInfo toRet = null;
		ObjectMapper objectMapper = new ObjectMapper();
		
		@SuppressWarnings("unchecked")
		Map<String,Object> responseMap = objectMapper.readValue(res, Map.class);

		// Same error rule as the token response, but there is no expiry case here.
		if (responseMap.containsKey(ConnectionUtil.ERROR)) {
			String errorMessage = "Authentication failed";
			if (responseMap.containsKey("error_description")) {
				errorMessage = (String) responseMap.get("error_description");
			} 
			throw new ServerRequestException(errorMessage);
		} else if(responseMap.containsKey("device_code")) {
			// Missing "device_code" returns null. Jackson maps small JSON whole numbers to
			// Integer, so the casts expect plain second counts.
			toRet = new DeviceCodeInfo(
					(String) responseMap.get("device_code"), 
					(String) responseMap.get("user_code"),
					(String) responseMap.get("verification_uri_complete"),
					(Integer)responseMap.get("expires_in"),
					(Integer) responseMap.get("interval")
				);

		}
		
		return toRet;
	}
	
	/**
	 * @param proxyInfo Used proxy info.
	 * 
	 * @return The HTTP client builder.
	 */
	public static HttpClientBuilder getHttpClientBuilder(ProxyConnectionInfo proxyInfo) {
		// Every client built here uses the standard cookie spec.
		HttpClientBuilder httpBuilder = HttpClients
				  .custom()
				  .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build());
		if (proxyInfo != null) {
			try {
				// The proxy host is resolved right away. If the lookup fails, the proxy is still
				// set by host name and the failure is logged as a warning.
				HttpHost httpHost = new HttpHost(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort());
				httpBuilder = httpBuilder.setProxy(httpHost);
			} catch (UnknownHostException e1) {
				logger.warn(e1.getMessage(), e1);
				httpBuilder = httpBuilder.setProxy(new HttpHost(proxyInfo.getHost(), proxyInfo.getPort()));
			}
		} 
		return httpBuilder;
	}
}
