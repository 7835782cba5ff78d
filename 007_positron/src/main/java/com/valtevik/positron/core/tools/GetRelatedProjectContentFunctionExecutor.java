/*
 * Returns project content related to the given keywords by passing them to the project RAG
 * helper's project search. Missing input is not treated as an error: a null argument object or
 * null keywords simply give a null result. RAG failures are converted by the shared translation
 * helper and thrown as CannotExecuteFunctionException.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.GetRelatedProjectContentFunctionSignature;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get related content for main project.
 *
 */
public class GetRelatedProjectContentFunctionExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetRelatedProjectContentFunctionExecutor.class);
  /**
   * The definition of the function.
   */
  private GetRelatedProjectContentFunctionSignature functionDef = new GetRelatedProjectContentFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Get related project content: " + arguments);
    }

    // Stays null when the argument object or its keywords are null. Empty keywords are still sent
    // to the helper.
    String toRet = null;
    
    // A wrong argument type fails here with ClassCastException, which is not translated.
    SearchKeywords kw = (SearchKeywords)arguments;
    if (kw != null) {
      String keywords = kw.keywords;
      
      if (log.isDebugEnabled()) {
        log.debug("Keywords: " + keywords);
      }
      
      if (keywords != null) {
        try {
          toRet = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedProjectContent(keywords);
        } catch (RAGException e) {
          if (log.isDebugEnabled()) {
            log.debug(e.getMessage(), e);
          }
          
          // Only RAG failures are translated. The debug log above keeps the original cause, which
          // the thrown exception is built from.
          throw RAGFunctionExecutorUtil.translateProjectRAGException(e);
        }
        
        if (log.isDebugEnabled()) {
          log.debug("Expand to: " + toRet);
        }
      }
    }

    // May be null either because input was missing or because the helper itself returned null.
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
