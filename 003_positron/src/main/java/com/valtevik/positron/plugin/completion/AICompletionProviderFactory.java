package com.valtevik.positron.plugin.completion;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.actions.WebPositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.functions.WebFunctionSignaturesRepository;
import com.valtevik.positron.plugin.util.ReflectionUtil;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for auto completion provider.
 */
public class AICompletionProviderFactory {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(AICompletionProviderFactory.class);
  
  /**
   * Shared by every Web provider this factory creates. It is built once, when the class loads.
   */
  private static IFunctionSignaturesRepository functionDefitionsRepository = new WebFunctionSignaturesRepository();
  
  /**
   * Instantiate an AI completion (text prediction, etc) details provider.
   * 
   * @return The Enterprise provider when running as the Enterprise plugin and it can be created,
   * otherwise a default Web implementation.
   */
  public static AICompletionDetailsProvider createAICompletionDetailsProvider(String sessionId, String currentWebAuthorUser) {
    if (isEnterprise()) {
      try {
        // Loaded by name so that this class needs no compile-time dependency on the Enterprise
        // classes.
        Class<?> creatorClass = Class.forName("com.valtevik.positron.enterprise.completion.WebEnterpriseExternalAiCompletionProviderCreator");
        // The creator takes the user first and then the session ID, which is the reverse of this
        // method's parameter order.
        return (AICompletionDetailsProvider) ReflectionUtil.callStatic(
            creatorClass, 
            "newWebEnterpriseExternalAiCompletionDetailsProvider", 
            new Class<?>[]{String.class, String.class}, 
            new String[]{currentWebAuthorUser, sessionId});
      } catch (Exception e) {
        // Any failure to load or invoke the creator is only logged, and the code falls through to
        // the default Web provider.
        log.error(e.getMessage(), e);
      }
    } 
      
    WebPositronAICompletionDetailsProvider webPositronAICompletionDetailsProvider = new WebPositronAICompletionDetailsProvider(sessionId);
    webPositronAICompletionDetailsProvider.setFunctionDefinitionRepository(functionDefitionsRepository);
    return  webPositronAICompletionDetailsProvider;
  };
  
  /**
   * @return <code>true</code> if this is the Enterprise Plugin implementation
   */
  private static boolean isEnterprise() {
    // The edition is decided only by the plugin descriptor ID, so a changed ID disables the
    // Enterprise path.
    return "web-author-ai-positron-enterprise-plugin".equals(PositronPlugin.getInstance().getDescriptor().getID());
  }

}
