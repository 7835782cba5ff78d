/*
 * Produces a serialized list of brief overviews of project resources related to the given
 * keywords. The keywords go to the project RAG helper, and its list of DocumentOverview entries is
 * written by the shared default object mapper into a string. Null arguments or null keywords give
 * null. RAG errors are translated and thrown, while serialization errors are only logged and the
 * text written so far is still returned.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.DocumentOverview;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.GetRelatedProjectResourcesOverviewFunctionSignature;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get a brief overview of related project resources (such as DITA topics or
 * DITA maps).
 *
 */
public class GetRelatedProjectResourcesOverviewFunctionExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetRelatedProjectResourcesOverviewFunctionExecutor.class);
  /**
   * The definition of the function.
   */
  private GetRelatedProjectResourcesOverviewFunctionSignature functionDef = new GetRelatedProjectResourcesOverviewFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Get overview of related project resources: " + arguments);
    }

    SearchKeywords kw = (SearchKeywords)arguments;
    if (kw != null) {
      String keywords = kw.keywords;
      
      if (log.isDebugEnabled()) {
        log.debug("Key words: " + keywords);
      }
      
      if (keywords != null) {
        // Collects the mapper's output. It is returned even after an IOException, holding whatever
        // was written before the failure, possibly nothing.
        StringWriter sw = new StringWriter();
        
        try {
          // The list comes straight from the helper and is not filtered or sorted here.
          List<DocumentOverview> docs = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedProjectResourcesOverview(keywords);

          // The output format depends entirely on the default mapper's configuration.
          AIRequestUtil.defaultObjectMapper().writeValue(sw, docs);
        } catch (RAGException e) {
          // Thrown as the translated exception, so the partially filled writer is discarded.
          throw RAGFunctionExecutorUtil.translateProjectRAGException(e);
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
        
        if (log.isDebugEnabled()) {
          log.debug("Expand to: " + sw);
        }
        
        return sw.toString();
      }
    }

    // Reached only when the argument object or its keywords are null.
    return null;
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
