/*
 * Carries AI requests to a PositronService. Each execute method adds the workspace's default model
 * option to the parameters, wraps the messages and parameters in an executable action, sends it
 * through the service, and passes any credit usage reported by the response, or by each streamed
 * chunk, to the credits notifier. The constructor builds the service with an HTTP config provider
 * that applies proxy and TLS preferences, and rebuilds it whenever the URL provider reports a
 * change, so later calls use the new URL. An error whose code, found along its cause chain, is a
 * credit or plan code is mapped to a subscription link.
 */
package com.valtevik.positron.core;

import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.core.api.CreditsUsageInfo;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.ExecutableLocalAction;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;
import com.valtevik.positron.core.auth.requests.ServerUrlChangedListener;
import com.valtevik.positron.core.auth.requests.ServerUrlProvider;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronService;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.utilities.error.ApiErrorCodes;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;

import io.reactivex.Flowable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Provider that implements AIs {@linkplain AICompletionDetailsProvider} in order to
 * supply Positron Feature details
 *
 */
public class PositronAICompletionDetailsProvider implements AICompletionDetailsProvider {
	/**
	 * Logger used to log messages.
	 */
	static final Logger LOGGER = LoggerFactory.getLogger(PositronAICompletionDetailsProvider.class.getName());

	/**
	 * Not final because the URL-change listener and the test setter replace it; each call reads
	 * the field, so calls made after a replacement go to the new instance.
	 */
	private PositronService positronService;

	/**
	 * Supplies the base URL both for building the service and for the subscription link built in
	 * computeErrorLink.
	 */
	private ServerUrlProvider serverUrlProvider;
	
	/**
	 * Receives used and total credit counts after each blocking call and for every streamed chunk
	 * that carries usage info.
	 */
	private final CreditsUsageNotifier creditsUsageNotifier;
	
	/**
	 * List of error codes where we suggest to manage subscription 
	 */
	private static final List<String> ERROR_CODES = Arrays.asList(
		ApiErrorCodes.CREDITS_LIMIT_EXCEEDED.getCode(),
	  	ApiErrorCodes.NOT_ENOUGH_CREDITS.getCode(),
	  	ApiErrorCodes.PLAN_EXPIRED.getCode()
	);

	
	/**
	 * Constructor.
	 * 
	 * @param serverUrlProvider The server url provider.
	 * @param tokenProvider     The token provider.
	 * @param proxyProvider     The proxy details provider.
	 * @param userAgentInfo     The user version user agent for HTTP requests
	 * @param creditsUsageNotifier The usage notifier
	 */
	public PositronAICompletionDetailsProvider(ServerUrlProvider serverUrlProvider, BearerTokenProvider tokenProvider, ProxyDetailsProvider proxyProvider, UserAgentInfo userAgentInfo, CreditsUsageNotifier creditsUsageNotifier) {
		this.serverUrlProvider = serverUrlProvider;
		this.creditsUsageNotifier = creditsUsageNotifier;
		// This one config provider instance is shared by the first service and every replacement,
		// so proxy and TLS handling stays the same after a URL change.
		HttpClientExtraConfigProvider httpClientExtraConfigProvider = new OxyHttpClientExtraConfigProvider(proxyProvider);
		this.positronService = new PositronService(serverUrlProvider.getServerUrl(), tokenProvider,
				httpClientExtraConfigProvider, userAgentInfo);
		// The listener rebuilds the service with the same token provider, config provider and user
		// agent; only the server URL is read anew, and the old instance is dropped.
		serverUrlProvider.addServerUrlChangedListener(new ServerUrlChangedListener() {
			@Override
			public void serverUrlChanged() {

				// The qualified this is needed to assign the outer field from inside the anonymous
				// listener.
				PositronAICompletionDetailsProvider.this.positronService =  new PositronService(serverUrlProvider.getServerUrl(), tokenProvider,
						httpClientExtraConfigProvider, userAgentInfo);
			}
		});
	}

	@Override
	public String executeAction(String actionId, List<Message> messages, Map<String, String> parameters)
			throws CannotComputeCompletionDetailsException, StoppedByUserException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing action '{}'...", actionId);
		}

		
		// The map is changed in place, so the caller must pass a modifiable map and will see the
		// added model key afterwards.
		expandPositronSpecificParams(parameters);

		// Create action to be executed.
		ExecutableAction executableAction = new ExecutableAction(actionId, messages, parameters);

		CompletionResponse completionResponse = positronService.executeAction(executableAction);
		updateCreditsUsageInfo(completionResponse);
		
		// Only the completion at index 0 is returned; any further completions in the response are
		// ignored.
		return completionResponse.getCompletion(0);
	}
	
	/**
	 * A response without usage info sends nothing to the notifier, so no credit warning can be
	 * raised for that call.
	 */
	private void updateCreditsUsageInfo(CompletionResponse completionResponse) {
		CreditsUsageInfo creditsUsageInfo = completionResponse.getCreditsUsageInfo();
		if (creditsUsageInfo != null) {
		  creditsUsageNotifier.checkCreditsAndNotifyIfNecessary(creditsUsageInfo.getUsedCredits(), creditsUsageInfo.getTotalCredits());
		}    
    }

	@Override
	public List<AIActionDetails> requestActions()
			throws StoppedByUserException, CannotComputeCompletionDetailsException {
		return positronService.requestAiActions();
	}

	@Override
	public Flowable<CompletionChunk> executeActionIncremental(String actionId, List<Message> messages,
			Map<String, String> parameters) throws CannotComputeCompletionDetailsException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing action '{}'...", actionId);
		}
		
		expandPositronSpecificParams(parameters);
		
		// Create action to be executed.
		ExecutableAction executableAction = new ExecutableAction(actionId, messages, parameters);

		// The notifier calls are attached lazily by map, so they run as chunks are emitted to a
		// subscriber, not when this method returns.
		return updateCreditsUsageInfo(positronService.executeActionIncremental(executableAction));
	}

	@Override
	public Flowable<CompletionChunk> executeLocalActionIncremental(AIActionComplexDetails actionDetails,
			List<Message> messages, Map<String, String> parameters) throws CannotComputeCompletionDetailsException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing local action '{}' from category '{}'...", actionDetails.getId(),
					actionDetails.getCategoryId());
		}
		
		expandPositronSpecificParams(parameters);

		// Create action to be executed.
		ExecutableLocalAction executableAction = new ExecutableLocalAction(messages, parameters, actionDetails);

		return updateCreditsUsageInfo(positronService.executeLocalActionIncremental(executableAction));
	}
	
	private Flowable<CompletionChunk> updateCreditsUsageInfo(Flowable<CompletionChunk> streamChunks) {
		// Each chunk passes through unchanged; the notifier call is the only effect, and it runs
		// once per chunk that reports usage.
		return streamChunks.map(chunk -> {
				CreditsUsageInfo creditsUsageInfo = chunk.getCreditsUsageInfo();
				if (creditsUsageInfo != null) {
				  creditsUsageNotifier.checkCreditsAndNotifyIfNecessary(creditsUsageInfo.getUsedCredits(), creditsUsageInfo.getTotalCredits());
				}    			
				return chunk;
			}
		);
	}

	@Override
	public String executeLocalAction(AIActionComplexDetails actionDetails, List<Message> messages,
			Map<String, String> parameters) throws CannotComputeCompletionDetailsException, StoppedByUserException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing local action '{}' from category '{}'...", actionDetails.getId(),
					actionDetails.getCategoryId());
		}
		
		expandPositronSpecificParams(parameters);

		// Create action to be executed.
		ExecutableLocalAction executableAction = new ExecutableLocalAction(messages, parameters, actionDetails);

		CompletionResponse completionResponse = positronService.executeLocalAction(executableAction);
		updateCreditsUsageInfo(completionResponse);
		
		// As in executeAction, only the first completion is returned.
		return completionResponse.getCompletion(0);
	}

	/**
	 * Retrieve usage recap of the Positron Plugin Server.
	 * 
	 * @return The usage recap.
	 * 
	 * @throws CannotComputeCompletionDetailsException Get usage error.
	 */
	public UsageReport getUsageReport() throws CannotComputeCompletionDetailsException, StoppedByUserException {
		return positronService.getUsageReport();
	}

	/**
	 * Read from the provider on each call, so the value reflects the latest URL even between the
	 * change and the service rebuild.
	 */
	public String getServerUrl() {
		return serverUrlProvider.getServerUrl();
	}
	
	private void expandPositronSpecificParams(Map<String, String> paramsToExpand) {
		PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
		if (pw != null) {
			// The option is read with a null default. When it is absent or empty the map is left
			// unchanged, so a caller's own value under this key survives. When it is set, it
			// overwrites the caller's value.
			String defaultEngineModel = pw.getOptionsStorage().getOption("default.engine.model", null);
			if (defaultEngineModel != null && !defaultEngineModel.isEmpty()) {
				paramsToExpand.put("default.engine.model", defaultEngineModel);
			}
		}
	}
	
	/**
	 * A service set here is replaced again if the server URL later changes, since the listener
	 * rebuilds the field.
	 */
	protected void setPositronServiceForTC(PositronService positronService) {
		this.positronService = positronService;
	}

	@Override
	public Map<String, String> computeErrorLink(Throwable exception) {
		Map<String, String> links = new HashMap<>();
		
		String errorCode = getErrorCode(exception);
		// For example, an exception whose code is PLAN_EXPIRED yields one entry mapping the
		// translated "Manage_subscription" label plus "..." to the server URL followed by
		// "/subscriptions". Any other code, or no code, yields an empty map.
		if (errorCode != null && ERROR_CODES.contains(errorCode)) {
			links.put(Translator.getInstance().getTranslation("Manage_subscription")+"...", getServerUrl() + PositronRestApiConstants.SUBSCRIPTION_ADDRESS_PATH);
		}


		return links;
	}
	
	/**
	 * Return the error code from the positron service wrapper exception.
	 *  
	 * @param exception Exception to get the error code from top cause.
	 * 
	 * @return The error code for the exception.
	 */
	private String getErrorCode(Throwable exception) {
		// Follows getCause recursively to the first CannotComputeCompletionDetailsException and
		// returns its code, which may itself be null. It returns null if the chain ends first.
		String errorCode = null;
		if (exception != null) {
			if (exception instanceof CannotComputeCompletionDetailsException) {
				errorCode = ((CannotComputeCompletionDetailsException)exception).getPositronErrorCode();
			} else {
				return getErrorCode(exception.getCause());
			}
		}
		
		return errorCode;
	}

	@Override
	public String getHumanReadableErrorMessageToPresent(Throwable t) {
		// When debug logging is on, t must not be null, because getMessage is called on it before
		// the default implementation runs.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(t.getMessage(), t);
		}
		
		return AICompletionDetailsProvider.super.getHumanReadableErrorMessageToPresent(t);
	}
	
}
