package com.valtevik.positron.functions;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionResponse;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.preferences.XPathFunctionsConstants;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.MessageTextContent;
import com.valtevik.positron.utilities.json.RoleType;

import java.awt.Component;
import java.awt.GridLayout;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.sf.saxon.trans.XPathException;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.security.Sandbox;

/**
 * Executor of the ai_action XPath function.
 *
 */
public class AIFunctionExecutor {

  private static final String AI_INSTRUCTION_PARAM = "aiInstruction";

  /**
   * The provider of completion details.
   */
  private AICompletionDetailsProvider aiCompletionDetailsProvider;

  /**
   * The actions manager where all completion actions are registered.
   */
  private final CompletionActionsManager actionsManager;

  /**
   * The functions cache.
   */
  private static FunctionsPromptToResponsePO functionsCache = null;

  /**
   * The message for warning displayed when the functions from the ai namespace are disabled.
   */
  public static final String FUNCTIONS_DISABLED_WARNING_MESSAGE = 
      "The AI XPath functions are disabled. You can enable them in: Options -> Preferences -> Plugins / Oxygen AI Positron Assistant.";

  /**
   * Number of requests to the completion server.
   */
  private int functionsRequests;

  /**
   * Constructor.
   *
   * @param completionDetailsProvider The provider of completion details.
   */
  public AIFunctionExecutor(AICompletionDetailsProvider completionDetailsProvider, CompletionActionsManager actionsManager) {
    this.aiCompletionDetailsProvider = completionDetailsProvider;
    this.actionsManager = actionsManager;
  }

  /**
   * Updates the completion details provider.
   * 
   * @param completionDetailsProvider The new completion details provider.
   */
  public void updateCompletionDetailsProvider(AICompletionDetailsProvider completionDetailsProvider) {
    // Later requests use the new provider. Requests already running keep whichever provider they
    // read.
    this.aiCompletionDetailsProvider = completionDetailsProvider;
  }

  /**
   * Executes the given AI action.
   * 
   * @param actionId        TheAI action.
   * @param aiInstruction   The user prompt.
   * @param content         The content on which the instruction will be applied.
   * @param historyContext  Conversation history for the action
   * 
   * @return The response from the completion server.
   * 
   * @throws XPathException In case enableXPathSupport is false.
   */
  public String executeAIAction(
      String actionId, 
      String aiInstruction, 
      String content, 
      String... historyContext) throws XPathException  {
    // Check whether the XPath functions are enabled.
    boolean isXPathSupportEnabled = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(Boolean.TRUE)));
    // A missing option counts as enabled.
    if (isXPathSupportEnabled) {
      // Save action id and user instruction in the params.
      Map<String, String> params = ParamsExpander.expandParams(actionId, null, null);
      // The user instruction is passed to the action under the aiInstruction key.
      params.put(AI_INSTRUCTION_PARAM, aiInstruction);

      // Caching is on unless the option is explicitly set to false.
      boolean cacheFunctionsResponse = Boolean.parseBoolean(
          getOptionsStorage().getOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(Boolean.TRUE)));
      
      String openaiCompletion = null;
      String functionPromptHash = null;
      // This reads the static cache once, so a resetFunctionsCache call during the request cannot
      // turn the later save into a call on null.
      FunctionsPromptToResponsePO localFunctionsCache = getFunctionsCache();
      if (cacheFunctionsResponse && localFunctionsCache != null) {
        // If getCachedResponse doesn't find any anwer for the current actionID+aiInstruction+content, 
        // it will hash the given prompt and it will return  a hashcode that will be stored and used
        // to save the response for the given key.
        // We add the hashcode of messages aswell.
        int deepHashCode = Arrays.deepHashCode(historyContext);
        // String.concat requires actionId, aiInstruction and content to be non-null.
        String functionPrompt = actionId.concat(aiInstruction).concat(content);
        // hash returns a String here, so the history hash is appended as digits rather than added
        // arithmetically.
        functionPromptHash = localFunctionsCache.hash(functionPrompt) + deepHashCode;
        openaiCompletion = localFunctionsCache.getCachedResponse(functionPromptHash);
      }
      
      // Only a cache miss, or disabled caching, reaches the server and counts toward the
      // notification threshold.
      if (openaiCompletion == null) {
        // An unparsable threshold option skips the notification and the request still goes out. An
        // XPathException from the user choosing No is not caught and aborts the call.
        try {
          checkRequestsNumberAndNotify();
        } catch (ro.sync.basic.util.NumberFormatException e) {
          // nothing to do
        }
        List<Message> messages = new ArrayList<>(); 
        createHistoryContextMesaages(messages, historyContext);
        
        MessageTextContent contentMessage = new MessageTextContent(content);
        // Add the user message to history.
        messages.add(new Message(RoleType.USER, contentMessage));
        openaiCompletion = getSuggestionFromOpenAI(actionId, messages, params);
        if (cacheFunctionsResponse && localFunctionsCache != null) {
          localFunctionsCache.save(functionPromptHash, openaiCompletion);
        }
      }
      return openaiCompletion;
    }
    // Reached only when the functions are disabled in options.
    throw new XPathException(FUNCTIONS_DISABLED_WARNING_MESSAGE);
  }

  /**
   * Create messages from history context.
   * @param messages 
   * @param historyContext
   */
  private void createHistoryContextMesaages(List<Message> messages, String... historyContext) {
    //historyContext[0] - user prompt, historyContext[1] - assinstant response
    if (historyContext != null) {
      // Even indexes become user messages and odd indexes assistant messages. A null array adds
      // nothing.
      for (int i = 0; i < historyContext.length; i++) {
        messages.add(new Message(i % 2 == 0 ? RoleType.USER:  RoleType.ASSISTANT,
        new MessageTextContent(historyContext[i])));
      }
    }
  }

  /**
   * Create JPanel to be displayed in the confirm dialog.
   *
   * @return The panel.
   */
  private JPanel createPanelForConfirmDialog(int requestsNumberToNotify) {
    // Create a confirm dialog.
    Translator translator = Translator.getInstance();
    // Two rows: the usage message above the checkbox.
    final JPanel innerPanel = new JPanel(new GridLayout(2, 1));
    innerPanel.add(
        new JTextArea(MessageFormat.format(
            translator.getTranslation("XPath_functions_sent_requests"),
            requestsNumberToNotify)));
    final JCheckBox dontAskAgainCB = new JCheckBox(
        translator.getTranslation("Never_ask_me_again"));
    // The option is written as soon as the box is toggled, whatever button then closes the dialog.
    dontAskAgainCB.addActionListener((e) -> {
      JCheckBox cb = (JCheckBox) e.getSource();
      getOptionsStorage().setOption(
          "oxygen.positron.plugin.never.ask.again.functions.requests", String.valueOf(cb.isSelected()));

    });
    innerPanel.add(dontAskAgainCB);
    return innerPanel;
  }

  /**
   * Get the suggestion from AI for the given action.
   *
   * @param actionId          The ID of the AI action to execute
   * @param messages          Conversation history for the action
   * @param params            The parameters required for action execution.
   * @return The AI response content.
   * @throws XPathException In case of bad parameters.
   */
  private String getSuggestionFromOpenAI(
      String actionId,
      List<Message> messages,
      Map<String, String> params) throws XPathException {
    try {
      return (String) Sandbox.runWithAllPerms(new PrivilegedExceptionAction<String>() {
        @Override
        public String run() throws Exception {
          AIActionDetails actionDetails = actionsManager.getPseudoActionDetailsByID(actionId);
          AICompletionResponse r;
          // Complex action details go through the local execution path. All others use the regular
          // action execution.
          if(actionDetails instanceof AIActionComplexDetails) {
            r = aiCompletionDetailsProvider.executeLocalAction((AIActionComplexDetails) actionDetails, messages, params);
          } else {
            r = aiCompletionDetailsProvider.executeAction(actionDetails, messages, params);
          }
          return r.getResponseContent();
        }
      });
    } catch (PrivilegedActionException ex) {
      // Wraps the checked exception thrown inside run, so callers see only XPathException.
      throw new XPathException(ex.getException());
    } 
  }

  /**
   * @return The functions cache.
   */
  public static FunctionsPromptToResponsePO getFunctionsCache() {
    // The cache is loaded lazily from the encrypted option and then kept in memory for all
    // executors.
    if (functionsCache == null) {
      functionsCache = (FunctionsPromptToResponsePO) getOptionsStorage().getPersistentObjectOption(
          "oxygen.positron.plugin.functions.cache.encrypted",
          new FunctionsPromptToResponsePO());
      FunctionsPromptToResponsePO oldUnencryptedCache = (FunctionsPromptToResponsePO) getOptionsStorage().getPersistentObjectOption(
          "oxygen.positron.plugin.functions.cache", 
          null);
      // Remove the old unencrypted cache.
      if (oldUnencryptedCache != null) {
        // The old unencrypted entry is only cleared. Its responses are not copied into the
        // encrypted cache.
        getOptionsStorage().setPersistentObjectOption("oxygen.positron.plugin.functions.cache", null);
      }
    }
    return functionsCache;
  }

  /**
   * Resets the functions cache.
   */
  public static void resetFunctionsCache() {
    // The next getFunctionsCache call reloads from the stored encrypted option. Entries added
    // since the last saveCache are lost.
    functionsCache = null;
  }

  /**
   * @return The current number of requests send by the function to the server.
   */
  public int getCurrentRequestsNumber() {
    return functionsRequests;
  }

  /**
   * Saves the cache of AI functions in options.
   */
  public static void saveCache() {
    boolean cacheFunctionsResponse = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(Boolean.TRUE)));
    // This may load the cache from storage just to store it back. Nothing is written while caching
    // is disabled.
    FunctionsPromptToResponsePO functionsCache = getFunctionsCache();
    if (cacheFunctionsResponse && functionsCache != null) {
      getOptionsStorage().setPersistentObjectOption(
          "oxygen.positron.plugin.functions.cache.encrypted",
          functionsCache);
    }
  }

  /**
   * Checks the number of functions requests and notify the user is needed.
   * 
   * @throws XPathException When the user chooses to disable the functions.
   * @throws ro.sync.basic.util.NumberFormatException
   */
  private void checkRequestsNumberAndNotify() throws XPathException, ro.sync.basic.util.NumberFormatException {
    // Should display the message or not.
    boolean dontAskAgainAboutRequests = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.never.ask.again.functions.requests", String.valueOf(Boolean.FALSE)));
    boolean notifyAboutRequestsNumber = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.notify.about.requests.number", String.valueOf(Boolean.TRUE)));
    int requestsNumberToNotify = NumberParserUtil.parseInt(
        getOptionsStorage().getOption("oxygen.positron.plugin.requests.number.to.notify", XPathFunctionsConstants.DEFAULT_REQUESTS_NUMBER_TO_NOTIFY));
    if (!dontAskAgainAboutRequests && 
        notifyAboutRequestsNumber && 
        (functionsRequests++) >= requestsNumberToNotify) {
      Object parentFrame = PluginWorkspaceProvider.getPluginWorkspace().getParentFrame();
      // Without a parent frame no dialog is shown, but the counter is still reset below.
      if (parentFrame != null) {
        // The dialog runs with all permissions. The returned Object is unboxed to the chosen
        // option.
        int confirm = (Integer)Sandbox.runWithAllPerms((PrivilegedAction<Object>) () -> JOptionPane.showConfirmDialog(
          (Component)parentFrame,
          createPanelForConfirmDialog(requestsNumberToNotify),
          Translator.getInstance().getTranslation("XPath_functions_usage_information"),
          JOptionPane.YES_NO_OPTION));
        // Only an explicit No disables the functions. Yes or closing the dialog continues and
        // resets the counter.
        if (confirm == JOptionPane.NO_OPTION) {
          // Disable.
          getOptionsStorage().setOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(false));
          throw new XPathException(FUNCTIONS_DISABLED_WARNING_MESSAGE);
        }
      }
      // Reset.
      functionsRequests = 0;
    }
  }
  
  private static WSOptionsStorage getOptionsStorage() {
    return PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
  }

}
