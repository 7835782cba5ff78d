/*
 * Answers the findSimilarReusableComponents tool call. It casts the arguments to search keywords,
 * asks the project RAG helper for related reusable components and returns them as a JSON string
 * written by the shared object mapper. When the signature reports the function disabled, or no
 * keywords arrive, the result is null, while an empty result is reported by throwing instead.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FindSimilarReusableComponentsFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.RelatedReusableComponent;
import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor for the function "findSimilarReusableComponents".
 */
public class FindSimilarReusableComponentsFunctionExecutor implements FunctionExecutor{

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(FindSimilarReusableComponentsFunctionExecutor.class);
  
  /**
   * Function definition.
   */
  private FindSimilarReusableComponentsFunctionSignature functionDef;
  
  /**
   * The reusable components could not be obtained for some known reasons and an error message will be shown.
   */
  private static final String NO_SIMILAR_REUSABLE_COMPONENTS_FOUND = "No similar reusable components found";
  
  /**
   * Constructor.
   */
  public FindSimilarReusableComponentsFunctionExecutor() {
    functionDef = new FindSimilarReusableComponentsFunctionSignature();
  }
  
  /**
   * The result is null when the function is disabled, the arguments are null, the keywords are
   * null, or serialization raises an IOException, which is only logged. Arguments that are not
   * SearchKeywords fail the cast with a ClassCastException.
   */
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Get reusable components from project: " + arguments);
    }
    
    // Stays null unless serialization of a non-empty list succeeds.
    String toRet = null;
    if (functionDef.isEnabled()) {
      SearchKeywords kw = (SearchKeywords) arguments;
      if (kw != null) {
        String keywords = kw.keywords;
        if (log.isDebugEnabled()) {
          log.debug("Keywords: " + keywords);
        }
        
        if(keywords != null) {
          try {
            // Get related components.
            List<RelatedReusableComponent> comps = 
                FunctionsAndRAGHelperProvider.getProjectRAGHelper().
                  getRelatedReusableComponents(keywords);
            // A null list and an empty list are handled alike, so the model gets an error rather
            // than an empty JSON array.
            if (comps == null || comps.isEmpty()) {
              throw new CannotExecuteFunctionException(NO_SIMILAR_REUSABLE_COMPONENTS_FOUND);
            } else {
              StringWriter sw = new StringWriter();
              AIRequestUtil.defaultObjectMapper().writeValue(sw, comps);
              toRet = sw.toString();
            } 
          } catch (RAGException e) {
            if (log.isDebugEnabled()) {
              log.debug(e.getMessage(), e);
            }
            // The RAG failure is not passed on as is; the exception built by
            // RAGFunctionExecutorUtil is thrown in its place.
            throw RAGFunctionExecutorUtil.translateProjectRAGException(e);
          } catch (IOException e) {
            log.error(e.getMessage(),e);
          }
          if (log.isDebugEnabled()) {
            log.debug("Return reusable components serialized JSON list: " + toRet);
          }
        }
      }
    }
    
    return toRet;
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  /**
   * Every pending call is kept, unlike the current-document readers, which keep only the last one.
   */
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
