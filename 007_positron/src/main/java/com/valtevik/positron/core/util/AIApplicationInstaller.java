/*
 * Installs a dynamic proxy, found through reflection, as the host application's AI access object,
 * so the host's AI requests are served by Positron actions. A call named invokeAIAction runs a
 * Positron action by ID and returns nothing. Every other call goes to invokeAI with full
 * permissions. invokeAI reads a JSON message array and a parameter map, resolves the action,
 * applies overrides for temperature, model, response schema and system instruction, expands the
 * action's variables, runs the completion and returns its text.
 */
package com.valtevik.positron.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ResponseJsonSchemaDTO;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AIActionsProvider;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionDetailsProviderFactory;
import com.valtevik.positron.core.AICompletionResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.PositronActionsProvider;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Parameters;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.security.Sandbox;

/**
 * Installs Positron as the AI provider used for the application API.
 */
public class AIApplicationInstaller {

  /**
   * Logging support.
   */
  private static final Logger log = LoggerFactory.getLogger(AIApplicationInstaller.class);

  /**
   * Default action used when the caller passes a null or blank ID; only for this action are
   * leading system messages folded into the instruction variable.
   */
  private static final String API_ACTION_ID = "pseudoaction.api.ai";

  private static final String INSTRUCTION_EXPAND_VARIABLE = "aiInstruction";

  /**
   * Put before the system message text when that text is stored under the instruction variable.
   */
  private static final String INSTRUCTION_PREFIX = "\\\\n#########\\\\n\\\\n# OBJECTIVE #\\\\nYour main objective is to follow these instructions: \\n ";

  private static final String MODEL = "model";
  
  private static final String TEMPERATURE = "temperature";

  private static final String RESPONSE_FORMAT_SCHEMA = "response_format_json_schema";
  
  /**
   * Private constructor.
   */
  private AIApplicationInstaller() {
    // Throwing here also blocks creating an instance through reflection.
    throw new IllegalStateException("Utility class");
  }

  /**
   * Sets the AI API executor.
   *
   * @param pluginWorkspaceAccess          - Access to the workspace
   * @param aiCompletionDetailsProviderFactory - Creates a new AICompletionDetailsProvider when
   *                                       needed.
   * @param aiActionsProvider              - Provides the AI actions.
   */
  public static void setAiAPIExecutor(
      StandalonePluginWorkspace pluginWorkspaceAccess,
      AICompletionDetailsProviderFactory aiCompletionDetailsProviderFactory,
      AIActionsProvider aiActionsProvider) {
    // Any failure in this block is swallowed by the catch, and the host is then left without a
    // Positron AI access object.
    try {
      // Try to locate an AI API Access provider object
      Method getAIAccessProvider = pluginWorkspaceAccess
          .getClass()
          .getMethod("getAIAccessProvider");

      Object apiAccessProvider = getAIAccessProvider.invoke(pluginWorkspaceAccess);

      // Loaded by name so the class still loads on host API versions without this interface; a
      // ClassNotFoundException lands in the catch.
      Class<?> aiAccessClass = Class.forName("ro.sync.exml.workspace.api.ai.AIAccess");
      Method setAPiAccess = apiAccessProvider.getClass()
          .getMethod("setAIAccess", aiAccessClass);

      // Built with the workspace class loader, so the proxy's interface is the same class the
      // setter expects.
      Object apiAccessInstance =
          Proxy.newProxyInstance(pluginWorkspaceAccess.getClass().getClassLoader(),
              new Class<?>[]{aiAccessClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  // Dispatch is by method name only; args[0] is the action ID, and the action is
                  // started rather than awaited, so null is returned.
                  if ("invokeAIAction".equals(method.getName())) {
                    String actionId = (String) args[0];

                    // Find the action and invoke it
                    handleAsyncInvokeAIAction(aiActionsProvider, actionId);

                    return null;
                  }

                  // Every other proxied call, including equals, hashCode and toString, reaches
                  // invokeAI with the raw argument array.
                  try {
                    Object toReturn = Sandbox.runWithAllPerms(new PrivilegedExceptionAction<String>() {
                      @Override
                      public String run() throws Exception {
                        return invokeAI(aiCompletionDetailsProviderFactory, aiActionsProvider, args);
                      }
                    });
                    return toReturn;
                  } catch (PrivilegedActionException ex) {
                    // The wrapped checked exception from invokeAI is unwrapped and rethrown as an
                    // IOException.
                    throw new IOException(ex.getException());
                  }
                }
              });
      setAPiAccess.invoke(apiAccessProvider, apiAccessInstance);
    } catch (Throwable e) { // NOSONAR
      // Either: Method was not found.
      // Or: The installed API version does not support this method
    }
  }

  /**
   * Call to received the completion for the user scenario.
   *
   * @param aiCompletionDetailsProviderFactory The AI completion provider factory.
   * @param aiActionsProvider The action provider.
   * @param args The arguments send by the API.
   * 
   * @return The completion.
   * 
   * @throws CannotComputeCompletionDetailsException 
   * @throws StoppedByUserException 
   * @throws InvalidMessageException 
   * @throws CloneNotSupportedException
   * @throws IOException 
   */
  static String invokeAI(
      AICompletionDetailsProviderFactory aiCompletionDetailsProviderFactory,
      AIActionsProvider aiActionsProvider, Object... args)
      throws CannotComputeCompletionDetailsException, StoppedByUserException,
      InvalidMessageException, CloneNotSupportedException, IOException {
    
    // Checked before any argument is read, so a disabled Positron fails fast.
    if (!PositronOptionsUtil.isPositronEnabled()) {
      throw new CannotComputeCompletionDetailsException("AI Positron is not enabled.");
    }
    
    ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();

    // Expected layout: args[0] action ID, args[1] JSON array of messages, args[2] a String-keyed
    // parameter map, which may be null.
    String actionId = (String) args[0];
    String serializedMessages = (String) args[1];
    if(serializedMessages == null) {
      throw new CannotComputeCompletionDetailsException("Messages array cannot be null");
    }
    
    // Copied into an ArrayList so the list can be modified; the instruction folding below may
    // replace it with a sublist.
    List<Message> messages = new ArrayList<>(
        Arrays.asList(objectMapper.readValue(serializedMessages, Message[].class)));
    
    @SuppressWarnings("unchecked")
    Map<String, Object> parameters = (Map<String, Object>) args[2];
    
    if(parameters == null) {
      parameters = new HashMap<>();
    }
    
    if (actionId == null || actionId.isBlank()) {
      actionId = API_ACTION_ID;
    }

    AIActionDetails actionDetails = aiActionsProvider.retrieveAIAction(actionId, parameters);
    
    // Example: messages [system "Be brief", user "Hi"], an action declaring aiInstruction, and no
    // caller value for it. aiInstruction becomes the prefix plus "Be brief", and only [user "Hi"]
    // is sent. The first content part is cast to text content.
    if (API_ACTION_ID.equals(actionId) && actionDetails != null) {
      boolean hasInstructionParam = false;
      List<ActionParam> expandParams = actionDetails.getExpandParams();
      if(expandParams != null) {
       hasInstructionParam = expandParams.stream().anyMatch(param -> param.getName().equals(INSTRUCTION_EXPAND_VARIABLE));
      }
      
      if (hasInstructionParam 
        && !parameters.containsKey(INSTRUCTION_EXPAND_VARIABLE) 
        && !messages.isEmpty()
        && messages.get(0).getRole() == RoleType.SYSTEM) {
        // If we have system instructions, expand the aiInstructions variable and remove them
        // from messages.
        parameters.put(INSTRUCTION_EXPAND_VARIABLE, INSTRUCTION_PREFIX + ((MessageTextContent) messages.get(0).getContent().get(0)).getText());
        messages = messages.subList(1, messages.size());
      }
    }
    
    // Checked after the folding step, which is itself guarded against a missing action.
    if (actionDetails == null) {
      throw new CannotComputeCompletionDetailsException(
          "Cannot find action: " + actionId);
    }

    // The temperature must arrive as a String. A parse error is only logged, and the action keeps
    // its own temperature.
    if(parameters.containsKey(TEMPERATURE)) {
      try {
        actionDetails.getParameters()
            .setTemperature(NumberParserUtil.parseFloat((String) parameters.get(TEMPERATURE)));
      } catch (ro.sync.basic.util.NumberFormatException e) {
        log.error(e.getMessage(), e);
      }
    }
    
    // The model replaces the action's engine. The value is moved to the imposed.engine.model key,
    // so the provider factory and the expansion see it under that name.
    if(parameters.containsKey(MODEL)) {
      actionDetails.getParameters()
      .setEngine(new Engine((String) parameters.get(MODEL)));
      parameters.put("imposed.engine.model", parameters.get(MODEL));
      parameters.remove(MODEL);
    }
    
    // The schema arrives as a JSON string and is set on a clone of the action details. Temperature
    // and model were already set before this clone. The key is removed so the raw JSON is not
    // passed on as a parameter.
    if (parameters.containsKey(RESPONSE_FORMAT_SCHEMA)) {
      ResponseJsonSchemaDTO responseJsonSchemaDTO = objectMapper.readValue(
          (String) parameters.get(RESPONSE_FORMAT_SCHEMA),
          ResponseJsonSchemaDTO.class
      );
      
      actionDetails = actionDetails.clone();
      Parameters actionParams = actionDetails.getParameters();
      actionParams.setResponseFormatSchema(responseJsonSchemaDTO);
      actionDetails.setParameters(actionParams);
      
      parameters.remove(RESPONSE_FORMAT_SCHEMA);
    }

    // The provider is chosen from the parameters left after the removals above.
    AICompletionDetailsProvider aiCompletionDetailsProvider =
        aiCompletionDetailsProviderFactory.retrieveCompletionDetailsProvider(parameters);

    Map<String, String> actionParams = prepareActionParams(parameters);

    // Expansion works on a copy, so the caller's own values stay available for the override loop.
    Map<String, String> actionExpandParams = new HashMap<String, String>(actionParams);
    ParamsExpander.expandParams(actionDetails.getId(), actionDetails.getExpandParams(), null,
        actionExpandParams);

    // the imposed params override the expanded values of the same variables
    Iterator<Entry<String, String>> imposedParamsIter = actionParams.entrySet().iterator();
    // Caller values win over expanded ones. If the caller passed aiInstruction "X" and expansion
    // produced another value, the loop puts "X" back. Only keys still present after expansion are
    // reset.
    while (imposedParamsIter.hasNext()) {
      Entry<String, String> keyValue = imposedParamsIter.next();

      if (actionExpandParams.containsKey(keyValue.getKey())) {
        actionExpandParams.put(keyValue.getKey(), keyValue.getValue());
      }
    }

    // Runs with the possibly trimmed message list, and the text of the response content is
    // returned to the host.
    AICompletionResponse response =
        aiCompletionDetailsProvider.executeAction(actionDetails, messages, actionExpandParams);


    return response.getResponseContent();
  }

  /**
   * Keeps only String values. Numbers, booleans or nested maps in the parameter map are dropped
   * from expansion.
   */
  private static Map<String, String> prepareActionParams(Map<String, Object> parameters) {
    Map<String, String> actionParams = new HashMap<>();
    Iterator<Entry<String, Object>> iter = parameters.entrySet().iterator();
    while (iter.hasNext()) {
      Entry<String, Object> entry = iter.next();

      if (entry.getValue() instanceof String) {
        actionParams.put(entry.getKey(), (String) entry.getValue());
      }
    }

    return actionParams;
  }

  /**
   * Find the action and invoke it.
   *
   * @param aiActionsProvider
   * @param actionId
   * @throws IOException
   */
  private static void handleAsyncInvokeAIAction(AIActionsProvider aiActionsProvider, String actionId) throws IOException {
    // Find the action and invoke it
    if (aiActionsProvider instanceof PositronActionsProvider) {
      // Only a PositronActionsProvider can look up an action by ID; an unknown ID becomes an
      // IOException below.
      PositronAIActionBase action =
          ((PositronActionsProvider) aiActionsProvider).getPositronAIAction(actionId);
      if (action != null) {
        // The true argument is passed to the action's own handler, and no result is returned to
        // the caller.
        action.actionPerformed(true);
      } else {
        throw new IOException("Could not find action with ID " + actionId);
      }
    } else {
      // Any other provider type cannot run actions by ID, so the call fails with an IOException.
      throw new IOException("Could not locate action.");
    }
  }
}
