package com.valtevik.positron.core.positron.functions;

import com.valtevik.positron.core.Completion;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.core.positron.actions.CompletionActionsManager;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import ro.sync.security.Sandbox;

/**
 * Runs AI actions for the XPath extension functions and turns failures into XPathException, so
 * they surface as XPath errors.
 */
public class AIFunctionExecutor {

  /**
   * AI instruction parameter name.
   */
  private static final String AI_INSTRUCTION_PARAM = "aiInstruction";

  /**
   * The AI function completion provider.
   */
  private final CompletionDetailsProvider aiCompletionDetailsProvider;

  /**
   * Action manager.
   */
  private final CompletionActionsManager actionsManager;

  /**
   * Constructor.
   *
   * @param completionDetailsProvider Completions provider.
   * @param actionsManager Actions manager.
   */
  public AIFunctionExecutor(final CompletionDetailsProvider completionDetailsProvider,
      final CompletionActionsManager actionsManager) {
    this.aiCompletionDetailsProvider = completionDetailsProvider;
    this.actionsManager = actionsManager;
  }

  /**
   * Executes an AI Assistant action.
   * 
   * @param aiAction      The AI Assistant action to be executed.
   * @param aiInstruction The AI instruction.
   * @param content       The content used to execute the AI Assistant action with the given name.
   * @return The result of the action.
   * 
   * @throws XPathException If the actions fails.
   */
  public Completion executeAIAction(final String aiAction, final String aiInstruction, final String content)
      throws XPathException {
    // The instruction travels as the single aiInstruction parameter, while the content is sent as
    // one user message.
    Map<String, String> parameters = new HashMap<>(1);
    parameters.put(AI_INSTRUCTION_PARAM, aiInstruction);

    List<Message> messages = new ArrayList<>();
    messages.add(new Message(RoleType.USER, content));

    return getSuggestionFromOpenAI(aiAction, messages, parameters);
  }

  /**
   * Executes the AI action and retrieves the suggestion.
   * @param actionId  the ID of the action to execute.
   * @param messages the messages from the conversation.
   * @param parameters the action's parameters.
   * @return the suggestion from AI Assistant.
   * @throws XPathException thrown when the execution failed.
   */
  private Completion getSuggestionFromOpenAI(final String actionId, final List<Message> messages,
      final Map<String, String> parameters) throws XPathException {
    // Both the action lookup and the request run inside Sandbox.runWithAllPerms. Checked
    // exceptions from run() arrive wrapped in PrivilegedActionException.
    try {
      return Sandbox.runWithAllPerms(new PrivilegedExceptionAction<Completion>() {
        @Override
        public Completion run() throws Exception {
          // Complex details are executed locally from their own definition. Any other result,
          // including null, is sent by ID to executeAction.
          AIActionDetails actionDetails = actionsManager.getPseudoActionDetailsByID(actionId);
          return actionDetails instanceof AIActionComplexDetails
              ? aiCompletionDetailsProvider.executeLocalAction((AIActionComplexDetails) actionDetails, messages, parameters)
              : aiCompletionDetailsProvider.executeAction(actionId, messages, parameters);
    }});
    } catch (PrivilegedActionException ex) {
      // The wrapper is removed so the XPathException carries the original failure as its cause.
      throw new XPathException(ex.getException());
    }
  }
}
