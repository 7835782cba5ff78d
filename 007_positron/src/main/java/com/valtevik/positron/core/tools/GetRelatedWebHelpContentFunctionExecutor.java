/*
 * Searches web help content for keywords with no site token. It calls the same RAG helper method
 * as the specific-site executor, passing null where that executor passes the caller's token. A
 * null argument object or null keywords throw CannotExecuteFunctionException with distinct
 * messages, and RAG failures are translated and thrown. On success the helper's string is returned
 * unchanged.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.GetRelatedWebHelpContentFunctionSignature;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get related contents from Oxygen User Manuals.
 * 
 *
 */
public class GetRelatedWebHelpContentFunctionExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetRelatedWebHelpContentFunctionExecutor.class);
  /**
   * The function definition.
   */
  private GetRelatedWebHelpContentFunctionSignature functionDef = new GetRelatedWebHelpContentFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {    
    if (log.isDebugEnabled()) {
      log.debug("Get related project content: " + arguments);
    }

    // Assigned only on the success path; the other branches throw.
    String toRet = null;
    
    SearchKeywords kw = (SearchKeywords)arguments;
    if (kw != null) {
      String keywords = kw.keywords;
      
      if (log.isDebugEnabled()) {
        log.debug("Keywords: " + keywords);
      }
      
      if (keywords != null) {
        try {
          // The null first argument selects the search without a specific site token.
          toRet = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedWebHelpContent(null, keywords);
        } catch (RAGException e) {
          if (log.isDebugEnabled()) {
            log.debug(e.getMessage(), e);
          }
          
          // The original cause is logged only at debug level before the translated exception
          // replaces it.
          throw RAGFunctionExecutorUtil.translateProjectRAGException(e);
        }
        
        if (log.isDebugEnabled()) {
          log.debug("Expand to: " + toRet);
        }
      } else {
        // Only null keywords are rejected; an empty string still reaches the helper.
        throw new CannotExecuteFunctionException("No keywords are specified");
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
