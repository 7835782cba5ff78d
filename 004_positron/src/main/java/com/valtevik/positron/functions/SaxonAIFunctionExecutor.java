package com.valtevik.positron.functions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.preferences.XPathFunctionsConstants;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;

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
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.security.Sandbox;

public class SaxonAIFunctionExecutor {
  
  public static final String AI_INSTRUCTION_PARAM = "aiInstruction";
  /**
   * Cache to save results
   */
  private static FunctionsPromptToResponsePO functionsCache = null;
  
  public static final String FUNCTIONS_DISABLED_WARNING_MESSAGE =
      "The AI XPath functions are disabled. You can enable them in: Options -> Preferences -> Plugins / Oxygen AI Positron Assistant.";
  
  /**
   * Execute an AI action with prompt text, parameters, content and history contexts.
   * 
   * @param context
   * @param actionId
   * @param parameters
   * @param content
   * @param historyContext Previous user prompts and/or LLM responses
   * @return
   * @throws XPathException
   */
  public String executeAIAction(
      XPathContext context, String actionId, Map<String, String> parameters, String content, String... historyContext) throws XPathException {
    // Order of checks: Positron enabled, then the aiignore rules, then the XPath functions option.
    if(!PositronOptionsUtil.isPositronEnabled()) {
      throw new XPathException("AI Positron is not enabled.");
    }
    
    // Check if the document is ignored using aiignore
    Item contextItem = context.getContextItem();
    // The aiignore check applies only when the context item is a node with a base URI. Other
    // contexts go straight to the option checks.
    if(contextItem instanceof NodeInfo) {
      String baseURI = ((NodeInfo) contextItem).getBaseURI();
      if(baseURI != null) {
        AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
        if(aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(baseURI))) {
          throw new XPathException(Translator.getInstance().getTranslation("File_ignored_based_on_ai_ignore_settings"));
        }
      }
    }
    
    // Check if enabling xpath ai functions option is enabled
    boolean isXPathSupportEnabled = 
        Boolean.parseBoolean(
              getOptionsStorage().getOption(
                  "oxygen.positron.plugin.enable.xpath.functions", 
                  String.valueOf(true)));
    // A missing option counts as enabled.
    if (isXPathSupportEnabled) {      
      
      boolean cacheFunctionsResponse = Boolean.parseBoolean(
          getOptionsStorage().getOption(
              "oxygen.positron.plugin.cache.functions.response", 
              String.valueOf(true)));
      
      String openaiCompletion = null;
      String functionPromptHash = null;

      FunctionsPromptToResponsePO localFunctionsCache = getFunctionsCache();
      // The key stays null when caching is off. The save below is guarded by the same condition,
      // so nothing is ever stored under a null key.
      if(cacheFunctionsResponse && localFunctionsCache != null) {
        ///////////// Get the prompt associated with the function: /////////////
        // This will help to know if the prompt has changed or is the same from a previous time
        String functionPrompt = actionId
             .concat(
                 parameters
                   .values()
                   .stream()
                   .collect(Collectors.joining()))
             .concat(content);
        functionPromptHash = localFunctionsCache.hash(functionPrompt);
        // The history is folded in by appending its deepHashCode digits to the hash. The same
        // prompt with different history therefore gets a different key.
        if(historyContext.length > 0) {
          // Keep history in account when checking the cache
          int historyHashCode = Arrays.deepHashCode(historyContext);
          functionPromptHash = functionPromptHash + historyHashCode;
        }
        // Get completion if present in cache
        openaiCompletion = localFunctionsCache.getCachedResponse(functionPromptHash);
      }
      // If the completion is not present in the cache
      if(openaiCompletion == null) {
        // A malformed limit option only skips the notification and the request still goes out. An
        // XPathException from a declined dialog still propagates.
        try {
          // Check if it's necessary to show the confirm dialog, based on the options
          checkRequestsNumberAndNotify();
        } catch(ro.sync.basic.util.NumberFormatException numFormatException) {
          // Don't throw the exception - just don't show the dialog 
        }
        // Build the final prompt
        List<Message> messages = createHistoryContextMessages(historyContext);
        // The current content always goes last as a user message, after the history.
        messages.add(new Message(RoleType.USER, new MessageTextContent(content)));

        // Get completion from LLM
        openaiCompletion = getSuggestionFromOpenAI(actionId, messages, parameters);
        
        // Store in cache
        if(cacheFunctionsResponse && localFunctionsCache != null) {
          // This only updates the in-memory cache. It is written to the options storage only by
          // saveCache.
          localFunctionsCache.save(functionPromptHash, openaiCompletion);
        }
      }

      return openaiCompletion;
    } else {
      throw new XPathException(FUNCTIONS_DISABLED_WARNING_MESSAGE);
    }
  }

  /**
   * Convert the provided messages to an instance of {@link Message}
   *  
   * @param historyContext
   * @return
   */
  private List<Message> createHistoryContextMessages(String... historyContext) {
    List<Message> messages = new ArrayList<Message>();
    if(historyContext != null) {
      for (int i = 0; i < historyContext.length; i++) {
        // History is read as alternating turns: even indexes are user messages and odd indexes are
        // assistant replies. Callers must therefore start with a user prompt.
        messages.add(new Message(i % 2 == 0 ? RoleType.USER : RoleType.ASSISTANT, new MessageTextContent(historyContext[i])));
      }
    }
    return messages;
  }
  
  /**
   * Panel for ai functions usage information confirm dialog
   * 
   * @param requestsNumberToNotify
   * 
   * @return Panel to show
   */
  private JPanel createPanelForConfirmDialog(int requestsNumberToNotify) {
    Translator translator = Translator.getInstance();
    JPanel innerPanel = new JPanel(new GridLayout(2, 1));
    // Add text area
    innerPanel.add(
        new JTextArea(
            MessageFormat.format(
                translator.getTranslation("XPath_functions_sent_requests"),
                requestsNumberToNotify)));
    // Add 'don't ask again' checkbox
    JCheckBox dontAskAgainCB = new JCheckBox(translator.getTranslation("Never_ask_me_again"));
    // The option is written as soon as the box is toggled, regardless of which dialog button is
    // pressed afterwards.
    dontAskAgainCB.addActionListener(e -> {
      JCheckBox cb = (JCheckBox) e.getSource();
      getOptionsStorage().setOption("oxygen.positron.plugin.never.ask.again.functions.requests", String.valueOf(cb.isSelected()));
    });
    innerPanel.add(dontAskAgainCB);
    return innerPanel;
  }
  
  /**
   * Get completions from OpenAI
   * 
   * @param actionId
   * @param messages
   * @param parameters 
   * 
   * @return
   * @throws XPathException
   */
  private String getSuggestionFromOpenAI(
      String actionId, List<Message> messages, Map<String, String> parameters) throws XPathException {
    try {
      // The LLM call runs with all permissions. A checked exception comes back wrapped in a
      // PrivilegedActionException, and its cause is rethrown below as an XPathException.
      return (String) Sandbox.runWithAllPerms(new PrivilegedExceptionAction<String>() {
        @Override
        public String run() throws Exception {
          return InvokeActionHelperProvider
            .getInvokeActionHelper()
            .invokeAction(actionId, messages, parameters);
        }
      });
    } catch (PrivilegedActionException ex) {
      throw new XPathException(ex.getException());
    }
  }

  /**
   * Lazily loaded from the encrypted option, with an empty cache as the default. The first load
   * also clears the older unencrypted option if one is still stored.
   */
  public static FunctionsPromptToResponsePO getFunctionsCache() {
    if(functionsCache == null) {
      functionsCache = (FunctionsPromptToResponsePO)
          getOptionsStorage().getPersistentObjectOption("oxygen.positron.plugin.functions.cache.encrypted", new FunctionsPromptToResponsePO());
      
      FunctionsPromptToResponsePO oldUnencryptedCache = (FunctionsPromptToResponsePO)
          getOptionsStorage().getPersistentObjectOption("oxygen.positron.plugin.functions.cache", null);
      // Remove the old functions cache not encrypted 
      if(oldUnencryptedCache != null) {
        getOptionsStorage().setPersistentObjectOption("oxygen.positron.plugin.functions.cache", null);
      }
    }
    return functionsCache;
  }
  
  /**
   * Reset the functions cache
   */
  public static void resetFunctionsCache() {
    // The next getFunctionsCache call reloads the cache from storage, so entries that were not
    // saved are dropped.
    functionsCache = null;
  }
  
  /**
   * Per-instance counter: each executor counts its own uncached requests.
   */
  private int functionsRequests;
  /**
   * @return Requests number
   */
  public int getCurrentRequestsNumber() {
    return functionsRequests;
  }
  
  /**
   * Save the cached response
   */
  public static void saveCache() {
    // Nothing is persisted while caching is disabled, even if the in-memory cache holds entries.
    boolean cacheFunctionsResponse = 
        Boolean.parseBoolean(
            getOptionsStorage().getOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(true)));
    FunctionsPromptToResponsePO functionsCache = getFunctionsCache();
    if(cacheFunctionsResponse && functionsCache != null) {
      getOptionsStorage().setPersistentObjectOption(
          "oxygen.positron.plugin.functions.cache.encrypted", functionsCache);
    }
  }
  
  /**
   * Check requests number and notify about it if the limit was reached
   * 
   * @throws XPathException If it should be stopped
   * @throws ro.sync.basic.util.NumberFormatException
   */
  private void checkRequestsNumberAndNotify() throws XPathException, ro.sync.basic.util.NumberFormatException {
    boolean dontAskAgainAboutRequests = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.never.ask.again.functions.requests", String.valueOf(false)));
    boolean notifyAboutRequestsNumber = Boolean.parseBoolean(
        getOptionsStorage().getOption("oxygen.positron.plugin.notify.about.requests.number", String.valueOf(true)));
    int requestsNumberToNotify = 
        NumberParserUtil.parseInt(
            getOptionsStorage().getOption("oxygen.positron.plugin.requests.number.to.notify", XPathFunctionsConstants.DEFAULT_REQUESTS_NUMBER_TO_NOTIFY));
    // The counter advances only when both flags allow notifying, and the old value is compared.
    // With the default limit of 100, the dialog appears on the 101st uncached request.
    if(!dontAskAgainAboutRequests && notifyAboutRequestsNumber && functionsRequests++ >= requestsNumberToNotify) {
      boolean confirm = showConfirmDialog(requestsNumberToNotify);
      if(!confirm) {
        // Declining writes the option that is checked in executeAIAction, so later calls fail with
        // the disabled message until the option is turned back on.
        getOptionsStorage().setOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(false));
        throw new XPathException(FUNCTIONS_DISABLED_WARNING_MESSAGE);
      } else {
        // After a confirmation the count starts over, so the next dialog comes after another limit
        // + 1 requests.
        functionsRequests = 0;
      }
    }
  }

  /**
   * Show the confirmation dialog
   * 
   * @param requestsNumberToNotify
   * 
   * @return <code>true</code> the user decided to continue
   */
  protected boolean showConfirmDialog(int requestsNumberToNotify) {
    // With no parent frame the dialog is skipped and the request is allowed.
    Object parentFrame = PluginWorkspaceProvider.getPluginWorkspace().getParentFrame();
    if(parentFrame != null) {
      // Only the first option (Yes) counts as consent. Closing the dialog returns -1, which counts
      // as declining.
      return (Integer) Sandbox.runWithAllPerms(
          (PrivilegedAction<Object>) () -> JOptionPane.showConfirmDialog(
            (Component)parentFrame,
            createPanelForConfirmDialog(requestsNumberToNotify), 
            Translator.getInstance().getTranslation("XPath_functions_usage_information"), 
            JOptionPane.YES_NO_OPTION)) == 0;
    }
    return true;
  }

  /**
   * @return Options storage
   */
  private static WSOptionsStorage getOptionsStorage() {
    return PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
  }
}
