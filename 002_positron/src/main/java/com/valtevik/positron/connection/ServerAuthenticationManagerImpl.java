package com.valtevik.positron.connection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.data.Auth0ConnectionDetails;
import com.valtevik.positron.connection.data.Auth0User;
import com.valtevik.positron.connection.data.ConnectionDataDecoder;
import com.valtevik.positron.connection.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.connection.requests.generic.usage.GetUsageRequest;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.plugin.MessagesProvider;
import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.DeviceCodeInfo;
import com.valtevik.positron.core.auth.DisconnectionRequestListener;
import com.valtevik.positron.core.auth.ReconnectionRequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Manager working with the server for authenticating the user.
 */
public class ServerAuthenticationManagerImpl implements ServerAuthenticationManager {

	/**
	 * a UTF-8 encoding constant.
	 */
	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ServerAuthenticationManagerImpl.class.getName());

	/**
	 * Manager working with the server for authenticating the user.
	 */
	private AuthenticationInfoManager authenticationManager;

	/**
	 * To track the last opened connection thread.
	 */
	private final Thread[] lastConnectionThread = new Thread[1];

	/**
	 * Provider for internationalized messages.
	 */
	private PluginResourceBundle resourceBundle;

	/**
	 * Provider for oXygen proxy settings.
	 */
	private ProxyDetailsProvider proxyProvider;

	/** 
	 * Object responsible for opening web pages in the system browser.
	 */
	private BrowserOpener browserOpener;

	/**
	 * Constructor.
	 * 
	 * @param authenticationManager Object responsible with information related to the connected user.
	 * @param browserOpener Object responsible for opening web pages in the system browser.
	 * @param resourceBundle Provides internationalized strings.
	 * @param proxyProvider Supplies oXygen proxy settings.
	 */
	public ServerAuthenticationManagerImpl(AuthenticationInfoManager authenticationManager, BrowserOpener browserOpener, 
			PluginResourceBundle resourceBundle, ProxyDetailsProvider proxyProvider) {
		this.authenticationManager = authenticationManager;
		this.browserOpener = browserOpener;
		this.resourceBundle = resourceBundle;
		this.proxyProvider = proxyProvider;
	}

	@Override
	public void refreshConnectionIfPossible(ReconnectionRequestListener reconnectionRequestListener, int initialWait) {
		// A thread starts only when a refresh token is stored. Otherwise the listener is told at
		// once, on the calling thread.
		Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
		if (refreshToken.isPresent()) {
			// The thread is tracked so cancelConnection can interrupt it. A later connect or
			// refresh overwrites the slot without stopping this one.
			lastConnectionThread[0] = new Thread(() -> reconnectOnCurrentThread(reconnectionRequestListener, initialWait));
			lastConnectionThread[0].start();
		} else {
			reconnectionRequestListener.reconnectTokenNotAvailable();
		}
	}

	/**
	 * Refresh the connection on the current thread.
	 * 
	 * @param reconnectionRequestListener Listeners for events that occur during reconnection.
	 * @param initialWait A time in milliseconds to wait before starting to refresh.
	 */
	void reconnectOnCurrentThread(ReconnectionRequestListener reconnectionRequestListener, int initialWait) {
		try {
			// initialWait is in milliseconds, and a negative value makes sleep throw
			// IllegalArgumentException. An interrupt here skips the refresh, but requestEnded
			// still fires without beforeRequestStarted.
			Thread.sleep(initialWait);
			reconnectionRequestListener.beforeRequestStarted();
			authenticationManager.refreshAuthentication();
			// If the refresh returns normally but leaves no connection, neither reconnected nor
			// requestFailed is called.
			if (authenticationManager.isConnected()) {
				// A missing user gives an empty display name.
				String userName = Optional.ofNullable(authenticationManager.getUser()).map(Auth0User::getDisplayName).orElse("");
				reconnectionRequestListener.reconnected(userName);
			}
		} catch (AuthDataExpiredException e) {
			// Expiry is matched before the general ServerRequestException, so it is not reported
			// as a plain failure.
			reconnectionRequestListener.reconnectTokenExpired();
		} catch (ServerRequestException e) {
			reconnectionRequestListener.requestFailed(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
			if (logger.isDebugEnabled()) {
				logger.debug("Reconnecting thread interrupted: " + e.getMessage(), e);
			}
		} finally {
			reconnectionRequestListener.requestEnded();
		}
	}

	@Override
	public void connect(ConnectionRequestInteractor connectionListener) {
		lastConnectionThread[0] = new Thread(() -> connectOnCurrentThread(connectionListener));
		lastConnectionThread[0].start();
	}

	/**
	 * Execute the connection server request and tasks on the calling thread.
	 * 
	 * @param connectionRequestInteractor Listener for connection events.
	 */
	void connectOnCurrentThread(ConnectionRequestInteractor connectionRequestInteractor) {
		// This is called outside the try, and requestEnded in the finally always pairs with it.
		connectionRequestInteractor.beforeRequestStarted();
		try {
			Optional<String> refreshToken = authenticationManager.getRefreshTokenFromOptions();
			// With no stored refresh token, the device flow starts at once. Otherwise a refresh is
			// tried, which falls back to the device flow on expiry.
			if (!refreshToken.isPresent()) {
				connectForTokens(connectionRequestInteractor);
			} else {
				tryRefreshingAuthentication(connectionRequestInteractor);
			}

			// connectForTokens may return without a session (cancelled, no device code, no
			// tokens). This check turns that into a failure.
			if (authenticationManager.isConnected()) {
				connectionRequestInteractor.connected(Optional.ofNullable(authenticationManager.getUser()).map(Auth0User::getDisplayName).orElse(""));
			} else {
				throw new ServerRequestException(resourceBundle.getMessage("exception_cannot_obtain_login_data_from_server"));
			}
		} catch (ServerRequestException e) {
			logger.debug(e.getMessage(), e);
			// After cancelConnection interrupts this thread, the failure is not reported and only
			// requestEnded fires.
			if (!Thread.currentThread().isInterrupted()) {
				connectionRequestInteractor.requestFailed(e);
			}
		} finally {
			connectionRequestInteractor.requestEnded();
		}
	}

	/**
	 * Tries to refresh existing authentication information.
	 * 
	 * @param connectionRequestInteractor Listener for connection events.
	 * 
	 * @throws ServerRequestException If communication errors occur or if the request fails. An <code>AuthDataExpiredException</code>
	 * indicates that a new authentication process must occur, not a refresh.
	 */
	private void tryRefreshingAuthentication(ConnectionRequestInteractor connectionRequestInteractor) throws ServerRequestException {
		try {
			authenticationManager.refreshAuthentication();
		} catch (AuthDataExpiredException e) {
			// The refresh token expired. We need to re-authenticate
			connectForTokens(connectionRequestInteractor);
		}
	}

	/**
	 * Obtain tokens for the connected user.
	 * 
	 * @param connectionRequestInteractor Listener for connection events.
	 * 
	 * @throws ServerRequestException if an error occurs while communicating with the server.
	 */
	private void connectForTokens(ConnectionRequestInteractor connectionRequestInteractor) throws ServerRequestException {
		DeviceCodeInfo deviceCode = getDeviceCode();
		// Continues only if not cancelled and the server gave a verification URI. Otherwise it
		// returns without storing a session.
		if (!Thread.currentThread().isInterrupted() && deviceCode != null && deviceCode.getVerificationUri() != null) {
			// Show the code to be included on the site it will open on the browser.
			connectionRequestInteractor.showUserCode(deviceCode.getUserCode());
			if (logger.isDebugEnabled()) {
				logger.debug("Opening the following link in browser: {}", deviceCode.getVerificationUri());
			}
			// The user code is shown before the browser opens so the user can match it on the
			// page.
			browserOpener.openWebpage(deviceCode.getVerificationUri());

			ConnectionTokens tokens = null;
			if (!Thread.currentThread().isInterrupted()) {
				tokens = pollForConnectionTokens(deviceCode);
			}

			// The interrupt checks between steps keep a cancelled login from storing a session.
			if (!Thread.currentThread().isInterrupted() && tokens != null) {
				Auth0User userInfo = ConnectionDataDecoder.getUserInfo(tokens.getIdToken());
				authenticationManager.storeSession(tokens.getAccessToken(), tokens.getRefreshToken(), userInfo);
			}
		}
	}

	/**
	 * Based on the device code, make server requests until the user connects (or aborts). 
	 * 
	 * @param deviceCode The device code information.
	 * @return The connection tokens.
	 * 
	 * @throws ServerRequestException If cancelled by the user, reached timeout, or if a server error occurs.
	 */
	protected ConnectionTokens pollForConnectionTokens(DeviceCodeInfo deviceCode) throws ServerRequestException {
		ConnectionTokens toRet = null;
		Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
		String tokenUrl = "https://"+ connectionDetails.getAuthDomain() + "/oauth/token";
		String postData = getPostDataForConnectionPolling(connectionDetails, deviceCode);
		ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(tokenUrl));

		// Seconds become milliseconds. For example, interval 5 and expires_in 900 give 5000 ms
		// waits within 900000 ms, about 180 polls.
		int sleepInterval = deviceCode.getIntervals() * 1000;
		int totalSleepInterval = 0;
		int expireTime = deviceCode.getExpiresIn() * 1000;

		// The wait comes before each request, so the first poll also respects the interval. Only
		// sleep time counts toward expiry, not request time.
		while (totalSleepInterval < expireTime) {
			try {
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				break;
			}
			totalSleepInterval += sleepInterval;

			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			// A new client is built per poll, while the proxy is resolved once before the loop.
			try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();) {
				HttpPost httpPost = new HttpPost(tokenUrl);
				httpPost.setEntity(new StringEntity(postData));
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setHeader("charset", UTF_8);

				try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
					String responseBody = EntityUtils.toString(response.getEntity());
					if (logger.isDebugEnabled()) {
						// The body may hold tokens, so only the status is logged
						logger.debug("Polling request response status: {}", response.getStatusLine().getStatusCode());
					}
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String,Object> responseMap = objectMapper.readValue(responseBody, Map.class);
					// "authorization_pending" and unknown error codes keep polling. Only
					// "expired_token" and "access_denied" stop it with an error.
					if (responseMap.containsKey(ConnectionUtil.ERROR)) {
						if ("authorization_pending".equals(responseMap.get(ConnectionUtil.ERROR))) {
							//Nothing
						} else if("slow_down".equals(responseMap.get(ConnectionUtil.ERROR))) {
							// The extra second adds up across replies, for example 5 s, then 6 s,
							// then 7 s, and also uses up the expiry budget faster.
							sleepInterval+=1000;
						} else if ("expired_token".equals(responseMap.get(ConnectionUtil.ERROR))) {
							throw new ServerRequestException(MessagesProvider.getInstance().getMessage("connection_time_expired"));
						} else if ("access_denied".equals(responseMap.get(ConnectionUtil.ERROR))) {
							throw new ServerRequestException(MessagesProvider.getInstance().getMessage("access_denied"));
						}
					} else if(responseMap.containsKey("access_token")) {
						// Success here is keyed on "access_token", unlike
						// parseConnectionServerResponse, which keys on "id_token".
						toRet = new ConnectionTokens((String) responseMap.get("id_token"), 
								(String) responseMap.get("access_token"),
								(String) responseMap.get("refresh_token")
								);
						break;
					}
				}
			} catch (ServerRequestException ex ) {
				// Rethrown unchanged, ahead of the IOException handler.
				throw ex;
			} catch (IOException e) {
				// JsonProcessingException is an IOException, so a body that is not JSON also ends
				// polling here.
				throw new ServerRequestException(e.getMessage(), e.getCause());
			}
		}

		// A cancel before the budget runs out returns null without an exception. Only using up the
		// time budget throws.
		if (toRet == null && totalSleepInterval >= expireTime) {
			throw new ServerRequestException(MessagesProvider.getInstance().getMessage("connection_time_expired"));
		}
		return toRet;
	}

	/**
	 * Put together all posted data required.
	 * 
	 * @param connectionDetails Connection details for getting the device token.
	 * @param deviceCodeInfo The device token information.
	 * 
	 * @return The post data.
	 */
	private String getPostDataForConnectionPolling(Auth0ConnectionDetails connectionDetails, DeviceCodeInfo deviceCodeInfo) {
		// The grant type is the device-code grant URN, already percent-encoded.
		StringBuilder postData = new StringBuilder("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Adevice_code");
		try {
			postData.append("&device_code=").append(URLEncoder.encode(deviceCodeInfo.getDeviceCode(), UTF_8));
			postData.append("&client_id=" + URLEncoder.encode(connectionDetails.getClientId(), UTF_8));
		} catch (UnsupportedEncodingException ex) {
			// Java always supports UTF-8, so this branch is not reached.
			logger.error(ex.getMessage(), ex);
		}
		return postData.toString();
	}

	@Override
	public void disconnect(DisconnectionRequestListener listener) {
		// This thread is not tracked, so cancelConnection cannot stop a disconnect.
		new Thread(() -> {
			listener.beforeRequestStarted();
			try {
				// The server is asked to revoke only when a refresh token is stored. Only that
				// token is sent, not the access token.
				if (authenticationManager.getRefreshTokenFromOptions().isPresent()) {
					Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
					String auth0Url = "https://"+ connectionDetails.getAuthDomain() + "/oauth/revoke";
					ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));

					try(CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();) {
						HttpPost httpPost = new HttpPost(auth0Url);
						String requestBody = String.format("{\"client_id\":\"%s\",\"token\":\"%s\"}", connectionDetails.getClientId(),
								authenticationManager.getRefreshTokenFromOptions().get());	
						httpPost.setEntity(new StringEntity(requestBody));
						httpPost.setHeader("Content-Type", "application/json");
						try(CloseableHttpResponse response = httpClient.execute(httpPost);) {
							// Local data is cleared and disconnected reported once any response
							// arrives, whatever its status code.
							authenticationManager.clear();
							listener.disconnected();
						}
					}
				} else {
					authenticationManager.clear();
					listener.disconnected();
				}
			} catch (ServerRequestException e) {
				logger.debug(e.getMessage(), e);
				listener.requestFailed(e);
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
				ServerRequestException ex = new ServerRequestException(e.getMessage());
				ex.initCause(e);
				listener.requestFailed(ex);
			} finally {
				// Local authentication data is cleared even when the revoke fails, so the user is
				// always signed out locally.
				authenticationManager.clear();
				listener.requestEnded();
			}
		} ).start();
	}

	@Override
	public boolean cancelConnection() {
		boolean connectionCancelled = false;
		// Returns false when nothing is tracked or the thread was already interrupted. A thread
		// that has already finished still counts as cancelled.
		if (lastConnectionThread[0] != null && !lastConnectionThread[0].isInterrupted()) {
			lastConnectionThread[0].interrupt();
			
			// Clearing the slot makes a second call return false.
			lastConnectionThread[0] = null;
			
			connectionCancelled = true;
		}
		return connectionCancelled;
	}

	/**
	 * Get the required information in order to begin the login process.
	 * 
	 * @return The granted response for the device code.
	 * 
	 * @throws ServerRequestException If an error occurs.
	 */
	DeviceCodeInfo getDeviceCode() throws ServerRequestException {
		Auth0ConnectionDetails connectionDetails = authenticationManager.getAuth0ConnectionDetails();
		String auth0Url = "https://"+ connectionDetails.getAuthDomain() + "/oauth/device/code";
		ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(auth0Url));

		try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();) {
			// Prepare the POST request
			HttpPost httpPost = new HttpPost(auth0Url);

			// Create the form data
			String postData = "client_id=" + URLEncoder.encode(connectionDetails.getClientId(), UTF_8) + "&scope=offline_access+openid+email+profile" +
					(connectionDetails.getApiScope().isEmpty() ? "" : "+") +
					URLEncoder.encode(connectionDetails.getApiScope(), UTF_8) +
					"&audience=" + URLEncoder.encode(connectionDetails.getApiAudience(), UTF_8);

			httpPost.setEntity(new StringEntity(postData));
			// Set the content type to application/x-www-form-urlencoded
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setHeader("charset", UTF_8);

			// Execute the HTTP request
			try(CloseableHttpResponse response = httpClient.execute(httpPost);) {
				String responseBody = EntityUtils.toString(response.getEntity());
				if (logger.isDebugEnabled()) {
					logger.debug("Response when requesting device code: {}", responseBody);
				}
				// Returns null when the body has neither an error nor "device_code".
				// connectForTokens checks for that.
				return ConnectionUtil.parseResponseForDeviceCodeInfo(responseBody);
			}

		} catch (IOException e) {
			// Parse errors arrive here too, because JsonProcessingException is an IOException.
			throw new ServerRequestException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void resendVerificationEmail() throws ServerRequestException {
		// Each call builds a new request from the current server URL and access token.
		ResendAccountVerificationEmailRequest resendAccountVerificationEmailRequest = new ResendAccountVerificationEmailRequest(
				authenticationManager.getServerUrl(), authenticationManager.getAccessToken(), proxyProvider);
		resendAccountVerificationEmailRequest.resendEmailVerification();
	}

  @Override
  public UsageReport getUsageReport() throws ServerRequestException {
    GetUsageRequest request = new GetUsageRequest(authenticationManager.getServerUrl(), authenticationManager.getAccessToken(), proxyProvider);
    return request.generateReport();
  }
}
