/*
 * Serves AI actions, completions and usage reports for one web session, building a fresh
 * PositronService for each call from the session's tokens and user info held in
 * CredentialsManager. requestActions checks the login first, fills a per-instance action cache
 * only while it is empty, and filters unsupported actions out of what it returns.
 * executeActionIncremental expands message attachments for the session, wraps them with the
 * function repository into an ExecutableAction and returns the service's streamed chunks. When the
 * service asks for a token refresh, new tokens update the session in CredentialsManager, and a
 * failed refresh surfaces as AuthDataExpiredException.
 */
package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.OxyHttpClientExtraConfigProvider;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.data.Auth0User;
import com.valtevik.positron.core.auth.data.ConnectionDataDecoder;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronService;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.auth.Auth0Service;
import com.valtevik.positron.plugin.auth.CredentialsManager;
import com.valtevik.positron.plugin.util.ActionsUtil;
import com.valtevik.positron.plugin.util.WebSessionIdSetter;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Access the AI Positron Assistant service to obtain/modify resources.
 */
public class WebPositronAICompletionDetailsProvider extends AICompletionDetailsProvider
		implements UsageReportProvider {

	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(WebPositronAICompletionDetailsProvider.class);
	/**
	 * Agent info for the user.
	 */
	private UserAgentInfo userAgentInfo = null;
	/**
	 * This value keeps a reference of current actions details. The plugin always
	 * want them, so we avoid always retrieving them.
	 */
	private List<AIActionDetails> aiActionsDetails = new ArrayList<>();
	/**
	 * The session id.
	 */
	private String sessionId;

	/**
	 * Function signatures handed to every ExecutableAction; stays null until
	 * setFunctionDefinitionRepository is called.
	 */
	private IFunctionSignaturesRepository functionDefitionsRepository;

	/**
	 * Constructor.
	 * @param sessionId The session id.
	 */
	public WebPositronAICompletionDetailsProvider(String sessionId) {
		// User agent info is built only when both the plugin instance and the workspace exist;
		// otherwise it stays null and is passed as null to each PositronService.
		if (PositronPlugin.getInstance() != null && PluginWorkspaceProvider.getPluginWorkspace() != null) {
			PluginDescriptor pluginDescriptor = PositronPlugin.getInstance().getDescriptor();
			userAgentInfo = new UserAgentInfo(pluginDescriptor.getName(), pluginDescriptor.getVersion(),
					PluginWorkspaceProvider.getPluginWorkspace().getApplicationName(),
					PluginWorkspaceProvider.getPluginWorkspace().getVersion());
		}
		// This id keys every CredentialsManager lookup made here: tokens, user info and login
		// state.
		this.sessionId = sessionId;
	}

	/**
	 * The access to APIs related to the Positron service. A new instance of this
	 * class is created in every request, because the <b>accessToken</b>
	 * occasionally changes.
	 * 
	 * @param userInfo The information about the connected user.
	 * 
	 * @return The instance from where we can perform calls to the the Positron
	 *         service.
	 */
	protected PositronService newPositronService(Auth0User userInfo) {
		// Proxy details come only from a webapp workspace; with no workspace or another workspace
		// type the provider is null.
		final ProxyDetailsProvider proxyProvider =
	    		 Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
		             .filter(WebappPluginWorkspace.class::isInstance)
		             .map(WebappPluginWorkspace.class::cast)
		             .map(StandalonePluginWorkspace::getProxyDetailsProvider)
		             .orElse(null);
		 HttpClientExtraConfigProvider httpClientExtraConfigProvider = new OxyHttpClientExtraConfigProvider(proxyProvider);
		// The server URL is read again on each call, so a change in CredentialsManager applies to
		// the next service built.
		return new PositronService(
				CredentialsManager.getInstance().getServerUrl(), 
				new BearerTokenProvider() {
					
					@Override
					public boolean isAccountVerified() {
						// Reads the user info captured when this service was built; it is not
						// reloaded after a token refresh.
						return userInfo.isAccountVerified();
					}
					
					@Override
					public void refreshAuthentication() throws ServerRequestException {
						// The refresh token is read before the request and stored again unchanged
						// alongside the new access token.
						String refreshToken = CredentialsManager.getInstance().getRefreshToken(sessionId);
						ConnectionTokens connectionTokens = null;
						try {
							connectionTokens = new Auth0Service()
									.getRefreshRequestResponse(
											refreshToken, 
											CredentialsManager.getInstance().getAuthDomain(), 
											CredentialsManager.getInstance().getClientId(),
											CredentialsManager.getInstance().getClientSecret());
						} catch (ServerRequestException e) {
							// A failed refresh is only logged; the tokens stay null, so the branch
							// below throws AuthDataExpiredException and callers see a single
							// failure type.
							log.debug("Access token cannot be refreshed: " + e.getMessage(), e);
						}
						if (connectionTokens != null) {
							// Stores the new access token and the user info decoded from the
							// returned ID token, so later getAccessToken calls pick up the new
							// token.
							CredentialsManager.getInstance().refreshSession(
									sessionId, 
									connectionTokens.getAccessToken(),
									refreshToken,
									ConnectionDataDecoder.getUserInfo(connectionTokens.getIdToken()));
						}else {
							throw new AuthDataExpiredException();
						}
					}
					
					@Override
					public Optional<String> getAccessToken() {
						// Read from CredentialsManager on every call so a refreshed token is used;
						// Optional.of throws NullPointerException if the session has no stored
						// token.
						return Optional.of(CredentialsManager.getInstance().getAccessToken(sessionId));
					}
				}, 
				httpClientExtraConfigProvider,
				userAgentInfo);
	}

	@Override
	public AICompletionStreamResponse executeActionIncremental(AIActionDetails actionDetails, List<Message> messages,
			Map<String, String> expandedParams) throws CannotComputeCompletionDetailsException {
		messages = expandEditorVariables(messages, actionDetails.getId());
		
		ExecutableAction executableAction = new ExecutableAction(messages, expandedParams, actionDetails);
		// Attaches the repository set through setFunctionDefinitionRepository; if it was never
		// set, null is passed.
		executableAction.setFunctionsToUse(functionDefitionsRepository);
		
		PositronService positronService = newPositronService(CredentialsManager.getInstance().getUserInfo(sessionId));
		AICompletionStreamResponse response = new AICompletionStreamResponse();
		// Each element of the service's stream is cast to CompletionChunk; the stream is handed
		// back without being consumed here.
		response.setResponseContent(positronService.executeActionIncremental(executableAction).map(CompletionChunk.class::cast));
		return response;
	}
	
	@Override
	public List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException {
		try {
			// The login check runs first so that a logged-out session empties the cache; its
			// IOException is rewrapped so callers only see
			// CannotComputeCompletionDetailsException.
			discardLoadedActionsIfUserDisconnects();
		} catch (IOException e) {
			throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
		}
		
		Auth0User userInfo = CredentialsManager.getInstance().getUserInfo(sessionId);
		if (userInfo != null) {
			// Actions are fetched only while the cache is empty and reused after that until a
			// logout clears them. An empty answer leaves the cache empty, so the next call
			// fetches again.
			if (aiActionsDetails.isEmpty()) {
				aiActionsDetails.addAll(loadBuiltInActions());
			}
		}else {
			// Missing user info also empties the cache, so the next successful call reloads the
			// actions.
			aiActionsDetails.clear();
			String message = MessageFormat.format(
					Translator.getInstance().getTranslation("exception_connection_data_not_valid"),
					"Oxygen AI Positron",
					"AI Positron Assistant");
			throw new CannotComputeCompletionDetailsException(message);
		}
		
		// Unsupported actions are filtered from the result on every call, including calls served
		// from the cache.
		return ActionsUtil.excludeNotSupportedActions(aiActionsDetails);
	}
	
	/**
	 * Clears the loaded actions if the user is no longer connected.
	 * 
	 * @throws IOException If the user is not logged in.
	 */
	private void discardLoadedActionsIfUserDisconnects() throws IOException {
		// Raises the same translated message as the missing-user path in requestActions, with the
		// two product names filled into the pattern.
		if (!CredentialsManager.getInstance().isUserLoggedIn(sessionId)) {
			aiActionsDetails.clear();
			String message = MessageFormat.format(
					Translator.getInstance().getTranslation("exception_connection_data_not_valid"),
					"Oxygen AI Positron",
					"AI Positron Assistant");
			throw new IOException(message);
		}
	}

	@Override
	public UsageReport getUsageReport() throws CannotComputeCompletionDetailsException, StoppedByUserException {
		// Like executeActionIncremental, this builds a new service from the session's current user
		// info for a single request.
		return newPositronService(CredentialsManager.getInstance().getUserInfo(sessionId)).getUsageReport();
	}
	
	@Override
	public Map<String, String> computeErrorLink(Throwable exception) {
	  Map<String, String> errorLinks = new HashMap<>();
      // Error codes taken from this single exception are mapped to links against the current
      // server URL; copying them into a new HashMap gives the caller a map it can modify.
      errorLinks.putAll(PositronServiceUtil.computeErrorLinks(PositronServiceUtil.extractPositronErrorCodes(Arrays.asList(exception)), CredentialsManager.getInstance().getServerUrl()));
      return errorLinks;
   }
	
	public List<Message> expandEditorVariables(List<Message> messages, String actionId) throws CannotComputeCompletionDetailsException {
		// WebSessionIdSetter ties attachment expansion to this provider's session; the actionId
		// parameter is not passed on.
		return MessageAttachmentUtils.expandAttachments(messages, new WebSessionIdSetter(sessionId), null);
	}

	public void setFunctionDefinitionRepository(IFunctionSignaturesRepository functionDefitionsRepository) {
		// Replaces any earlier repository; only actions executed after this call receive the new
		// one.
		this.functionDefitionsRepository = functionDefitionsRepository;
	}	
}
