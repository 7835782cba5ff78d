/*
 * Exposes AI actions to callers that pass plain text or message lists. The text variant wraps the
 * content as a single user message in a JSON array, merges the caller's parameters with an
 * optional extra context, and hands everything to AIApplicationInstaller.invokeAI together with
 * the factory and actions provider given to the constructor. Both invoke variants report their
 * checked failures as IOException. Listing and name lookup query the factory's action details for
 * the given parameters.
 */
package com.valtevik.positron.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.core.AIActionsProvider;
import com.valtevik.positron.core.AICompletionDetailsProviderFactory;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.functions.InvokeActionHelper;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Exposes an API for calling an AI action.
 * 
 */
public class InvokeActionHelperImpl implements InvokeActionHelper {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(InvokeActionHelperImpl.class);
  
  /**
   * Knows how to compute completion details for a given action
   */
  private AICompletionDetailsProviderFactory aiCompletionDetailsProviderFactory;
  
  /**
   * Knows how to apply an AI action.
   */
  private AIActionsProvider aiActionsProvider;
  
  /**
   * Object used to serialize request/responses to JSON.
   */
  private final ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();
  
  /**
   * A list with IDs of ignored actions ({@link #getAllActionsIDsAndDescriptions(Map)}) 
   */
  private final static Set<String> IGNORED_ACTION_IDS = new HashSet<>();

  static {
    // Only hides this action from the listing; invokeAction does not consult this set, so the
    // action can still be invoked by its ID.
    IGNORED_ACTION_IDS.add("action.translate.to.lang");
  }

  @SuppressWarnings("unchecked")
  @Override
  public String invokeAction(String actionID, String extraContext, String content, Map<String, Object> initialParams) throws IOException {
    try {
      // writeValueAsString turns content into a quoted, escaped JSON string literal, so quotes or
      // newlines inside it cannot break the array; a null content becomes the JSON literal null.
      String messagesJSON = 
          "[{\n"
        + "    \"role\": \"user\",\n"
        + "    \"content\": "
        +objectMapper.writeValueAsString(content)
        +"\n"
        + "  }]";

      // A fresh map keeps the caller's initialParams unmodified by the put below.
      Map<String, Object> params = new HashMap<>();
      if (initialParams != null) {
        params.putAll(initialParams);
      }
      
      // Runs after putAll, so a non-null extraContext overrides any "extraContextInfo" entry
      // already present in initialParams.
      if (extraContext != null) {
        params.put("extraContextInfo", extraContext);
      }
      return AIApplicationInstaller.invokeAI(
          aiCompletionDetailsProviderFactory,
          aiActionsProvider, 
          actionID,
          messagesJSON,
          params);
    } catch (IOException e) {
      // Rethrown as is, including Jackson processing errors (which extend IOException), so they
      // are not wrapped twice.
      throw e;
    } catch (CannotComputeCompletionDetailsException | StoppedByUserException| InvalidMessageException | CloneNotSupportedException e) {
      throw new IOException(e.getMessage(),e);
    }
  }

  /**
   * The messages are serialized as given and the parameters passed through unchanged; no extra
   * context is added here.
   */
  public String invokeAction(String actionID, List<Message> messages, Map<String, String> parameters) throws IOException {
    try {
      return AIApplicationInstaller.invokeAI(
          aiCompletionDetailsProviderFactory,
          aiActionsProvider, 
          actionID,
          objectMapper.writeValueAsString(messages),
          parameters);
    } catch (CannotComputeCompletionDetailsException |StoppedByUserException| InvalidMessageException | CloneNotSupportedException | IOException e) {
      // Unlike the other overload, an IOException is wrapped too, and the new message is the
      // cause's toString rather than its message.
      throw new IOException(e);
    } 
  }
  
  @Override
  public String getAllActionsIDsAndDescriptions(Map<String, Object> applicationParams) {
    try {
      List<AIActionDetails> actions = aiCompletionDetailsProviderFactory.getAIActionDetails(applicationParams);
      // Keeps the factory's order; a repeated ID overwrites the value but keeps its first
      // position. Example: ID "x.y", title "Summarize", description "Short" gives "x.y":
      // "Summarize - Short".
      Map<String, String> actionIdsToDescriptions = new LinkedHashMap<>();
      if (actions != null) {
        for (AIActionDetails aiActionDetails : actions) {
          if (aiActionDetails.getId() != null && !IGNORED_ACTION_IDS.contains(aiActionDetails.getId())
              && aiActionDetails.getTitle() != null && aiActionDetails.getDescription() != null
              ) {
            actionIdsToDescriptions.put(aiActionDetails.getId(), 
                aiActionDetails.getTitle()+ " - " + aiActionDetails.getDescription());
          }
        }
        // An empty but non-null list yields "{}", whereas a null list yields null.
        return AIRequestUtil.defaultObjectMapper().writeValueAsString(actionIdsToDescriptions);
      } else {
        return null;
      }
    } catch (IOException e) {
      // Failures from the factory or from serialization are only logged at debug level, and the
      // method then returns null.
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Initializes the helper.
   * 
   * @param aiCompletionDetailsProviderFactory Knows how to compute completion 
   *                                            details for a given action
   * @param aiActionsProvider                  Knows how to apply an AI action.
   */
  public InvokeActionHelperImpl(
      AICompletionDetailsProviderFactory aiCompletionDetailsProviderFactory, 
      AIActionsProvider aiActionsProvider) {
    this.aiCompletionDetailsProviderFactory = aiCompletionDetailsProviderFactory;
    this.aiActionsProvider = aiActionsProvider;
  }

  @Override
  public String getActionName(String actionID, Map<String, Object> params) {
    // Starts from the ID, so an unknown ID or a failed lookup returns the ID itself.
    String toRet = actionID;
    try {
      List<AIActionDetails> actions = aiCompletionDetailsProviderFactory.getAIActionDetails(params);
      if (actions != null) {
        // Takes the first action with a matching ID; if its title is null, map gives an empty
        // Optional and the ID is returned.
        toRet = actions
            .stream()
            .filter(action -> actionID.equals(action.getId()))
            .findFirst()
            .map(AIActionDetails::getTitle)
            .orElse(actionID);
      }
    } catch (IOException e) {
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }
    return toRet;
  }

}
