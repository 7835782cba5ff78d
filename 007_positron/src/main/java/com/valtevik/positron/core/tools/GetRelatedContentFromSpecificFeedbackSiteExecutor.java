/*
 * Looks up content related to keywords within one feedback site, identified by a site token, by
 * delegating the search to the project RAG helper. The arguments must be a keyword and site-token
 * object. A null object, a null token or null keywords each throw CannotExecuteFunctionException
 * with a distinct message, checked in that order. RAG failures are translated into the executor's
 * exception type and thrown. On success the helper's string is returned unchanged.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.GetRelatedContentFromSpecificFeedbackSiteSignature;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.parameters.OxygenFeedbackSpecificSiteSearchKeywords;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get related content from a specific Oxygen feedback site.
 *
 */
public class GetRelatedContentFromSpecificFeedbackSiteExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetRelatedContentFromSpecificFeedbackSiteExecutor.class);
  /**
   * The definition of the function.
   */
  private GetRelatedContentFromSpecificFeedbackSiteSignature functionDef = new GetRelatedContentFromSpecificFeedbackSiteSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Get related project content: " + arguments);
    }

    // Assigned only on the success path, because every other branch throws.
    String toRet = null;
    
    OxygenFeedbackSpecificSiteSearchKeywords kw = (OxygenFeedbackSpecificSiteSearchKeywords)arguments;
    if (kw != null) {
      String keywords = kw.keywords;
      String siteToken = kw.oxygenFeedbackSiteToken;
      
      if (log.isDebugEnabled()) {
        log.debug("Keywords: " + keywords);
      }
      
      // The token is checked before the keywords, so when both are missing the caller gets the
      // site-token message. Empty strings are not rejected and are passed on as is.
      if (siteToken != null) {
        if (keywords != null) {
          try {
            toRet = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedWebHelpContent(siteToken, keywords);
          } catch (RAGException e) {
            if (log.isDebugEnabled()) {
              log.debug(e.getMessage(), e);
            }
            
            // The cause is logged only at debug level; the caller receives the translated
            // exception.
            throw RAGFunctionExecutorUtil.translateProjectRAGException(e);
          }
          
          if (log.isDebugEnabled()) {
            log.debug("Expand to: " + toRet);
          }
        } else {
          throw new CannotExecuteFunctionException("No keywords are specified");
        }
      } else {
        throw new CannotExecuteFunctionException("No site token is specified");
      }
    } else {
      throw new CannotExecuteFunctionException("No webhelp search parameters specified");
    }

    return toRet;
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
