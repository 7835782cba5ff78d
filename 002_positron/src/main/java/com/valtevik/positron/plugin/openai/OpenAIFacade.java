package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.connection.requests.BearerTokenProvider;
import com.valtevik.positron.connection.requests.ServerUrlProvider;
import com.valtevik.positron.plugin.MessagePresenter;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Facade providing services to the OpenAI API.
 * 
 */
public class OpenAIFacade {  
  /**
   * Options save/load
   */
  private WSOptionsStorage optionsStorage;
  /**
   * Presents messages to the user.
   */
  private MessagePresenter messagePresenter;
  
  /**
   * The token provider.
   */
  private BearerTokenProvider tokenProvider;
  
  /**
   * Provider for OpenAI proxy server URL.
   */
  private ServerUrlProvider serverUrlProvider;

  /**
   * Class that does nothing.
   * 
   *
   */
  private class NullMessagePresenter implements MessagePresenter {
    /**
     * No-op methods, so that calls made before a real presenter is set are silently dropped.
     */
    @Override
    public void updateMessageStatus(String message) {
    }
    @Override
    public void updateMessageStatus(String message, boolean modal) {
    }
    @Override
    public void updateReport(String message, UpdateReportSpeed updateReportSpeed) {
    } 
  }
  
  /**
   * Constructor.
   * 
   * @param optionsStorage Module to load/save options.
   * @param serverUrlProvider Provider for OpenAI proxy server URL.
   * @param tokenProvider The token provider.
   */
  public OpenAIFacade(WSOptionsStorage optionsStorage, ServerUrlProvider serverUrlProvider, BearerTokenProvider tokenProvider) {
    super();
    this.optionsStorage = optionsStorage;
    this.serverUrlProvider = serverUrlProvider;
    this.tokenProvider = tokenProvider;
    // The default presenter means getMessagePresenter() returns a usable object until
    // setMessagePresenter replaces it.
    messagePresenter = new NullMessagePresenter();
  }

  /**
   * Changes the message presenter.
   * 
   * @param messagePresenter The new presenter to set.
   */
  public void setMessagePresenter(MessagePresenter messagePresenter) {
    this.messagePresenter = messagePresenter;
  }

  /**
   * @return  Presents messages to the user.
   */
  public MessagePresenter getMessagePresenter() {
    return messagePresenter;
  }

  /**
   * @return The unique identifier for the user. 
   */
  public String getUserID() {
	    // The ID is generated once and stored in the options. Later calls return the stored value,
	    // so changing this key would assign the user a new ID.
	    String userID = optionsStorage.getOption("oxygen.positron.plugin.openai.user.id", null);
	    if (userID == null) {
	      userID = UUID.randomUUID().toString();
	      optionsStorage.setOption("oxygen.positron.plugin.openai.user.id", userID);
	      logger.debug("Generated an Unique identifier for the user {}", userID);
	    }
	    return userID;
  }
  
  private static final Logger logger = LoggerFactory.getLogger(OpenAIFacade.class.getName());

  public BearerTokenProvider getTokenProvider() {
    return tokenProvider;
  }

  public ServerUrlProvider getServerUrlProvider() {
    return serverUrlProvider;
  }
}
