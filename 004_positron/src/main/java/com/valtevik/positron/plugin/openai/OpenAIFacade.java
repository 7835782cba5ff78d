package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.core.openai.json.Engine;
import com.valtevik.positron.plugin.MessagePresenter;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * <p>Stores data related to the OpenAI plugin. </p>
 * <p>
 * Holds important classes that are used by the plugin.
 * </p>
 */
public class OpenAIFacade {
	/**
	 * Default engine.
	 */
	public static final String DEFAULT_ENGINE = "gpt-3.5-turbo";

	/**
	 * Uses Oxygen XML WS options storage API to save and retrieve options.
	 */
	private WSOptionsStorage optionsStorage;

	/**
	 * A presenter to show info messages to the user.
	 */
	private MessagePresenter messagePresenter;

	/**
	 * The authentication token provider.
	 */
	private BearerTokenProvider tokenProvider;

	/**
	 * Null message presenter.
	 */
	private class NullMessagePresenter implements MessagePresenter {
		@Override
		public void updateMessageStatus(String message, boolean modal) {
			// Do nothing
		}

		@Override
		public void updateMessageStatus(String message) {
			// Do nothing
		}

		@Override
		public void updateReport(String message, MessagePresenter.UpdateReportSpeed speed) {
			// Do nothing
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param optionsStorage Used to load setting at runtime. 
	 * @param tokenProvider Supplier for the authentication token.
	 */
	public OpenAIFacade(WSOptionsStorage optionsStorage, BearerTokenProvider tokenProvider) {
		this.optionsStorage = optionsStorage;
		this.tokenProvider = tokenProvider;
		// Messages are discarded until a real presenter is set, so callers can report without a
		// null check before setMessagePresenter is called.
		messagePresenter = new NullMessagePresenter();
	}

	/**
	 *  Set the presenter where to show info messages to the user.
	 * 
	 * @param messagePresenter the presenter.
	 */
	public void setMessagePresenter(MessagePresenter messagePresenter) {
		// The value is stored as given; passing null does not restore the discarding presenter.
		this.messagePresenter = messagePresenter;
	}

	/**
	 * 
	 * @return A presenter to show info messages to the user.
	 */
	public MessagePresenter getMessagePresenter() {
		return messagePresenter;
	}

	/**
	 * 
	 * @return User identified.
	 */
	public String getUserID() {
		// The ID is generated once, on the first call with no stored value, and saved in the
		// options. Later calls return the same stored value.
		String userID = optionsStorage.getOption("oxygen.positron.plugin.openai.user.id", null);
		if(userID == null) {
			userID = UUID.randomUUID().toString();
			optionsStorage.setOption("oxygen.positron.plugin.openai.user.id", userID);
			logger.debug("Generated an Unique identifier for the user {}", userID);
		}
		return userID;
	}

	/**
	 * 
	 * @return The default engine.
	 */
	public Engine getDefaultEngine() {
		// A new Engine is created for each call, always for the default engine name.
		return new Engine(DEFAULT_ENGINE);
	}

	/**
	 * <code>Logger</code> object.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OpenAIFacade.class.getName());

	/**
	 * Authentication token provider.
	 * 
	 * @return The access token provider.
	 */
	public BearerTokenProvider getTokenProvider() {
		return tokenProvider;
	}
}
