package com.valtevik.positron.core;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ResponseFormatDTO;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.api.CreditsUsageInfo;
import com.valtevik.positron.core.api.ExecutableAction;
import com.valtevik.positron.core.api.PositronCompletionChunk;
import com.valtevik.positron.core.api.UsageReport;
import com.valtevik.positron.core.auth.requests.BearerTokenProvider;
import com.valtevik.positron.core.auth.requests.ServerUrlChangedListener;
import com.valtevik.positron.core.auth.requests.ServerUrlProvider;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.responses.ResponseFormatsRepository;
import com.valtevik.positron.core.service.PositronService;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.error.ApiErrorCodes;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.json.AIActionDetails;

import io.reactivex.rxjava3.core.Flowable;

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
 * Implementation of the service for administering completion interactions with the ValteVik Positron service
 */
public class PositronAICompletionDetailsProvider extends AICompletionDetailsProvider {

	static final Logger LOGGER = LoggerFactory.getLogger(PositronAICompletionDetailsProvider.class.getName());
	
	/**
	 * Object for carrying out the operations that interact with the ValteVik Positron server.
	 */
	private PositronService positronService;
	
	/**
	 * Oxygen AI Positron server URL
	 */
	private ServerUrlProvider serverUrlProvider;

	/**
	 * Used for detecting when the credits quota is overpassed.
	 */
	private final CreditsUsageNotifier creditsUsageNotifier;
	/**
	 * Repository that contains the Function definitions authored by the user
	 */
	private IFunctionSignaturesRepository functionDefitionsRepository;
	/**
	 * Repository that contains the Response Formats authored by the user
	 */
	private ResponseFormatsRepository responseFormatsRepository;
	
	/**
	 * Error codes that make computeErrorLink offer the subscription-management link. The code is
	 * compared exactly with the one taken from the first CannotComputeCompletionDetailsException
	 * found in the cause chain.
	 */
	static private final List<String> ERROR_CODES = Arrays.asList(ApiErrorCodes.CREDITS_LIMIT_EXCEEDED.getCode(), 
			ApiErrorCodes.NOT_ENOUGH_CREDITS.getCode(), ApiErrorCodes.PLAN_EXPIRED.getCode());

	/**
	 * Constructor
	 * @param serverUrlProvider ValteVik Positron server URL.
	 * @param tokenProvider Authentication token
	 * @param proxyProvider Used for getting proxy configuration details
	 * @param userAgentInfo Used for acquiring User Agent string for HTTP requests
	 * @param creditsUsageNotifier Used for detecting when the credits quota is overpassed.
	 */
	public PositronAICompletionDetailsProvider(ServerUrlProvider serverUrlProvider, BearerTokenProvider tokenProvider, ProxyDetailsProvider proxyProvider, 
			UserAgentInfo userAgentInfo,
			final CreditsUsageNotifier creditsUsageNotifier) {
		this.serverUrlProvider = serverUrlProvider;
		this.creditsUsageNotifier = creditsUsageNotifier;
		HttpClientExtraConfigProvider httpClientExtraConfigProvider = new OxyHttpClientExtraConfigProvider(proxyProvider);
		// This service is built for the URL known at construction. The listener below replaces it
		// whenever the URL changes, so positronService may point to a different instance between
		// two calls.
		positronService = new PositronService(serverUrlProvider.getServerUrl(), 
		        tokenProvider, httpClientExtraConfigProvider, userAgentInfo);
		serverUrlProvider.addServerUrlChangedListener(new ServerUrlChangedListener () {

			@Override
			public void serverUrlChanged() {
				// Recreate the service for the new server URL.
				positronService = new PositronService(serverUrlProvider.getServerUrl(), 
				        tokenProvider, httpClientExtraConfigProvider, 
				        userAgentInfo);
			}
		});
	}

	@Override
	public AICompletionStreamResponse executeActionIncremental(AIActionDetails actionDetails, List<Message> messages, Map<String, String> params)
			throws CannotComputeCompletionDetailsException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing local action '{}' from category '{}'...", actionDetails.getId(), actionDetails.getCategoryId());
		}
		
		// Attachments are expanded before the action is built, so the request and any tool-call
		// retry carry the expanded messages.
		messages = expandEditorVariables(messages, actionDetails.getId());
		
		// This writes into the caller's map, so the map must be mutable. If there is no workspace
		// or options storage, no default model entry is added.
		expandPositronSpecificParams(params);

		ExecutableAction executableAction = new ExecutableAction(messages, params, actionDetails);
		executableAction.setFunctionsToUse(functionDefitionsRepository);

		// This is null when the action asks for no response format. That null is what marks the
		// response as not structured below.
		ResponseFormatDTO responseFormatDTO = AIRequestUtil.expandResponseFormat(actionDetails.getParameters(), responseFormatsRepository);
		executableAction.setResponseFormat(responseFormatDTO);
		Flowable<PositronCompletionChunk> completionFlux =  positronService.executeActionIncremental(executableAction);
		ToolsExecutionHandler toolsExecutor = getToolsExecutionHandler(); 
		if (toolsExecutor != null) {
			// delegate handling of tools if the client supports this
			completionFlux = (Flowable<PositronCompletionChunk>) toolsExecutor.handleToolCalls(executableAction.getMessages(), completionFlux, 
					(updatedMessages) -> {
						// Tools Executor wants to add the messages to be sent and retry
						executableAction.setMessages(updatedMessages);
						return positronService.executeActionIncremental(executableAction);
					}
			);
		}
		AICompletionStreamResponse aiCompletionStreamResponse = new AICompletionStreamResponse();
		aiCompletionStreamResponse.setShouldBeStructuredResponse(responseFormatDTO != null);
		// This wraps the stream after tool handling, so chunks from retried requests are also
		// checked for credits usage.
		completionFlux = updateCreditsUsageInfo(completionFlux);
		aiCompletionStreamResponse.setResponseContent(completionFlux.map(CompletionChunk.class::cast));
		return aiCompletionStreamResponse;
	}
	
	/**
	 * Checks the credits usage information carried by each chunk of the stream and notifies
	 * the credits usage notifier, so that credit-related notifications (such as the quota being exceeded)
	 * can be presented.
	 * 
	 * @param streamChunks The stream of completion chunks.
	 * @return The same chunks, after the credits usage was checked.
	 */
	private Flowable<PositronCompletionChunk> updateCreditsUsageInfo(
			Flowable<PositronCompletionChunk> streamChunks) {
		// The check is lazy and runs only once the stream is subscribed. Every chunk that carries
		// usage info triggers a check, and chunks pass through unchanged.
		return streamChunks.map(chunk -> {
			CreditsUsageInfo creditsUsageInfo = chunk.getCreditsUsageInfo();
			if(creditsUsageInfo != null) {
				creditsUsageNotifier.checkCreditsAndNotifyIfNecessary(creditsUsageInfo.getUsedCredits(),  creditsUsageInfo.getTotalCredits());
			}
			return chunk;
		});
	}
	
	public UsageReport getUsageReport() throws CannotComputeCompletionDetailsException, StoppedByUserException {
		return positronService.getUsageReport();
	}
	
	public String getServerUrl() {
		return serverUrlProvider.getServerUrl();
	}

	/**
	 * Handling of the variables for the specific Positron plugin. 
	 * Sets the default engine model from the options in the action parameters.
	 * 
	 * @param paramsToExpand The action parameters.
	 */
	private static void expandPositronSpecificParams(Map<String, String> paramsToExpand) {
		PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
		if(pw != null && pw.getOptionsStorage() != null) {
				// The same key is used to read the option and to name the action parameter.
				String defaultEngineModel = OpenAIModelUtil.getAIModelFromOptions("default.engine.model");
				paramsToExpand.put("default.engine.model", defaultEngineModel);
		} 
	}

	/**
	 * For testing only!
	 * @param positronService The Mocked Positron Service.
	 */
	public void setPositronServiceForTC(PositronService positronService) {
		this.positronService = positronService;
	}

	@Override
	public Map<String, String> computeErrorLink(Throwable exception) {
	    Map<String, String> links = new HashMap<>();
	    String errorCode = getErrorCode(exception);

	    // If no CannotComputeCompletionDetailsException is in the chain, or its code is not
	    // listed, the map stays empty. The link is built from the current server URL, e.g.
	    // "<server>/subscriptions".
	    if (errorCode != null && ERROR_CODES.contains(errorCode)) {
	        links.put(Translator.getInstance().getTranslation("Manage_subscription") + "...",
	                getServerUrl() + PositronRestApiConstants.SUBSCRIPTION_ADDRESS_PATH);
	    }

	    return links;
	}

	/**
	 * Extract the error code from an exception and its causes.
	 * 
	 * @param exception The exception to check.
	 * @return The extracted error code.
	 */
	private String getErrorCode(Throwable exception) {
		// Stops at the first matching exception and returns its code even when that code is null.
		// Deeper causes are not inspected.
		while(exception != null) {
			if(exception instanceof CannotComputeCompletionDetailsException) {
				return ((CannotComputeCompletionDetailsException)exception).getPositronErrorCode();
			}
			
			exception = exception.getCause();
		}
		return null;
	}
	
	@Override
	public String getHumanReadableErrorMessageToPresent(Throwable t) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(t.getMessage(), t);
		}
		return super.getHumanReadableErrorMessageToPresent(t);
	}
	
	/**
	 * Expand the editor variables in the messages content.
	 * 
	 * @param messages     The list of messages.
	 * @param actionId     The action ID.
	 * 
	 * @return The messages.
	 * 
	 * @throws CannotComputeCompletionDetailsException The variables cannot be expanded.
	 */
	@Override
	public List<Message> expandEditorVariables(List<Message> messages, String actionId) throws CannotComputeCompletionDetailsException {
	    // Only message attachments are expanded here.
	    messages = MessageAttachmentUtils.expandAttachments(messages);
		return messages;
	}

    /**
     * Sets the function signatures repository to use.
     * @param functionSignaturesRepository
     */
	public void setFunctionSignaturesRepository(
			IFunctionSignaturesRepository functionSignaturesRepository) {
		this.functionDefitionsRepository = functionSignaturesRepository;
	}


	/**
	 * Sets the Response Formats repository to use.
	 * @param responseFormatsRepository
	 */
	public void setResponseFormatsRepository(
			ResponseFormatsRepository responseFormatsRepository) {
		this.responseFormatsRepository = responseFormatsRepository;
	}

	@Override
	public boolean isEnabledSpeechToText() {
		// True as long as a service instance is held. Passing null to setPositronServiceForTC
		// turns speech-to-text off.
		return positronService != null;
	}

	@Override
	public String convertSpeechToText(SpeechToTextRequest speechRequest) throws AIConnectionException {
		String result = null;
		try {
			// Both checked exceptions, including a user stop, become an AIConnectionException that
			// carries only the message. The cause is not attached, so it is logged here to keep
			// the stack trace.
			result = positronService.convertSpeechToText(speechRequest);
		} catch (CannotComputeCompletionDetailsException | StoppedByUserException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AIConnectionException(e.getMessage());
		}

		return result;
	}
}
