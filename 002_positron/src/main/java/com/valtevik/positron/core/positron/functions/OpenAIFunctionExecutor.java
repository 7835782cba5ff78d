package com.valtevik.positron.core.positron.functions;

import com.valtevik.positron.core.Completion;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.positron.UserAgentInfo;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.openai.OpenAIFacade;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.Parameters;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.trans.XPathException;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.security.Sandbox;

/**
 * Does the job of resolving the AI function and returns the result provided by AI.
 * 
 */
public class OpenAIFunctionExecutor {

  /**
   * The OpenAI facade.
   */
  private OpenAIFacade openAIFacade;

  /**
   * The proxy details provider.
   */
  private ProxyDetailsProvider proxyDetailsProvider;

  /**
   * Constructor.
   * 
   * @param openAIFacade The OpenAI facade.
   * @param proxyDetailsProvider The proxy details provider.
   */
  public OpenAIFunctionExecutor(OpenAIFacade openAIFacade, ProxyDetailsProvider proxyDetailsProvider) {
    this.openAIFacade = openAIFacade;
    this.proxyDetailsProvider = proxyDetailsProvider;
  }
  
  /**
   * Builds the context messages of the details with the instruction appended to their context.
   * The instruction is appended to the context of the details object passed in only while the
   * messages are built, and the original context is restored afterwards.
   * 
   * @param details The OpenAI action configuration details.
   * @param content The document content.
   * @param aiInstruction The AI instruction.
   * 
   * @return The context messages.
   */
  private static List<Message> getContextMessages(AIActionComplexDetails details, String content, String aiInstruction) {
    synchronized (details) {
      String originalContext = details.getContext();
      details.setContext(originalContext.concat(aiInstruction));
      try {
        return AIRequestUtil.getAggregatedContext(
            content, 
            details, 
            new HashMap<>());
      } finally {
        details.setContext(originalContext);
      }
    }
  }

  /**
   * Do the transformation of the provided content by the provided OpenAI action details.
   * 
   * @param details The OpenAI action configuration details.
   * @param content The content to be transformed. 
   * @param aiInstruction The transformation instructions.
   * 
   * @return The transformed content.
   * 
   * @throws XPathException
   */
  public String transformContentWithOpenAI(AIActionComplexDetails details, String content, String aiInstruction) throws XPathException {
    // An empty instruction returns the content unchanged, without contacting the model.
    if (aiInstruction.isEmpty()) {
      return content;
    }

    // Build the context messages.
    List<Message> contextMessages = getContextMessages(details, content, aiInstruction);

    // Call the OpenAI model and get a suggestion.
    Completion suggestion = getSuggestionFromOpenAI(contextMessages,
        details.getParameters(),
        openAIFacade,
        proxyDetailsProvider);

    // With no completion, for example when there is no facade, the original content is returned.
    return suggestion != null ? suggestion.toString() : content;
  }

  /**
   * Checks the correctness of the provided document content.
   * 
   * @param details The OpenAI action configuration details.
   * @param content The document content
   * @param aiInstruction The AI instruction.
   * 
   * @return {@code true} either if the document is correct according to the AI model associated to the 
   * given details or false otherwise.
   * 
   * @throws XPathException
   */
  public boolean checkContentWithOpenAI(AIActionComplexDetails details, String content, String aiInstruction) throws XPathException {
    // An empty instruction counts as "not correct" and no request is made.
    if (aiInstruction.isEmpty()) {
      return false;
    }

    boolean toReturn = false;

    //Build the context messages.
    List<Message> contextMessages = getContextMessages(details, content, aiInstruction);

    // Call the OpenAI model and get a suggestion.
    Completion suggestion = getSuggestionFromOpenAI(contextMessages,
        details.getParameters(),
        openAIFacade,
        proxyDetailsProvider);

    if (suggestion != null) {
      String response = suggestion.toString();
      // Only the text before the first dot is parsed. Boolean.valueOf ignores case and yields
      // false for anything but "true". So "True. Looks fine" gives true, while "Yes." or " true"
      // give false.
      int dotIdx = response.indexOf('.');

      if (dotIdx != -1) {
        response = response.substring(0, dotIdx);
      }

      toReturn = Boolean.valueOf(response);
    }

    return toReturn;
  }

  /**
   * Get the user agent info.
   *
   * @return the user agent info.
   */
  protected UserAgentInfo getUserAgentInfo() {
    // Identifies both this plugin (name and version) and the host application (name and version)
    // in requests.
    PluginDescriptor pluginDescriptor = PositronPlugin.getInstance().getDescriptor();
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();

    UserAgentInfo userAgentInfo = new UserAgentInfo(pluginDescriptor.getName(), pluginDescriptor.getVersion(),
        pluginWorkspace.getApplicationName(),
        pluginWorkspace.getVersion());
    return userAgentInfo;
  }

  /**
   * Get the OpenAI auto complete details provider.
   *
   * @param openAIFacade The OpenAI facade.
   * @param proxyDetailsProvider The proxy details provider.
   * @param userAgentInfo The user agent.
   *
   * @return The OpenAI auto complete details provider.
   */
  protected PositronAICompletionDetailsProvider getOpenAICompletionDetailsProvider(
      OpenAIFacade openAIFacade,
      ProxyDetailsProvider proxyDetailsProvider,
      UserAgentInfo userAgentInfo) {
    // This is protected so that subclasses can supply a different provider.
    return new PositronAICompletionDetailsProvider(openAIFacade, proxyDetailsProvider, userAgentInfo);
  }

  /**
   * Obtain a completion request to the OpenAI model provided by the given facade.
   *
   * @param messages The context Completion messages.
   * @param parameters The parameters used by the AI model.
   * @param openAIFacade The OpenAI facade.
   * @param proxyDetailsProvider The proxy details provider.
   *
   * @return A {@link Completion} response containing the received suggestion from the model.
   *
   * @throws XPathException If an error occurs during the request.
   */
  private Completion getSuggestionFromOpenAI(List<Message> messages, Parameters parameters,
      OpenAIFacade openAIFacade, ProxyDetailsProvider proxyDetailsProvider)
          throws XPathException {
    Completion completion;
    try {
      // Without a facade no request is made. Callers then fall back to the unchanged content or to
      // false.
      if (openAIFacade == null) {
        return null;
      }

      UserAgentInfo userAgentInfo = getUserAgentInfo();
      final PositronAICompletionDetailsProvider openAICompletionDetailsProvider =
          getOpenAICompletionDetailsProvider(openAIFacade, proxyDetailsProvider,
              userAgentInfo);

      // The request runs with all permissions granted through Sandbox, so the network call is not
      // limited by the permissions of the calling code.
      completion = Sandbox.runWithAllPerms(new PrivilegedExceptionAction<Completion>() {
        @Override
        public Completion run() throws Exception {
          return openAICompletionDetailsProvider.getCompletion(messages, parameters);
        }
      });
    } catch (PrivilegedActionException ex) {
      // The underlying failure is wrapped, so the XPath evaluation fails instead of yielding a
      // value.
      throw new XPathException(ex.getException());
    }
    return completion;
  }
}
