/*
 * Resolves a document ID argument to that document's stored content through the project RAG
 * helper. execute first calls isEnabled, which gets the helper from ProjectRAGHelperProvider and
 * checks that RAG is available, then gets the helper again to read the content. The signature
 * object is created once per executor and returned unchanged.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.DocumentID;
import com.valtevik.positron.utilities.functions.GetContentForDocumentIDFunctionSignature;
import com.valtevik.positron.utilities.functions.ProjectRAGHelper;
import com.valtevik.positron.utilities.functions.ProjectRAGHelperProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get content for document ID function executor. Needs project RAG structure in order to operate.
 *
 */
public class GetContentForDocumentIDFunctionExecutor implements FunctionExecutor {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GetContentForDocumentIDFunctionExecutor.class);

  /**
   * Interface for the function.
   */
  private GetContentForDocumentIDFunctionSignature functionDef = new GetContentForDocumentIDFunctionSignature();

  /**
   * @see com.valtevik.positron.core.tools.FunctionExecutor#execute(java.lang.String, java.lang.Object)
   */
  @Override
  public Object execute(String toolId, Object arguments) {
    if (log.isDebugEnabled()) {
      log.debug("Retrieve doc content " + arguments);
    }
    
    String toRet = null;
    
    if (isEnabled()) {
      // The cast requires callers to pass a DocumentID; any other non-null argument type throws
      // ClassCastException here.
      DocumentID docIdArg = (DocumentID) arguments;
      if (docIdArg != null) {
        String docId = docIdArg.docId;
        if (log.isDebugEnabled()) {
          log.debug("Doc ID " + docId);
        }
        
        if (docId != null) {
          // This runs only after isEnabled has found a helper reporting RAG as available.
          toRet = ProjectRAGHelperProvider.getProjectRAGHelper().getDocumentContent(docId);
          if (log.isDebugEnabled()) {
            log.debug("Expanded to " + toRet);
          }
        }
        
      }
    }
    
    // Null covers three cases alike: RAG unavailable, null argument, or null ID.
    return toRet;
  }
  
  /**
   * @return The function signature.
   */
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }
  
  /**
   * @see com.valtevik.positron.core.tools.FunctionExecutor#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    ProjectRAGHelper projectRAGHelper = ProjectRAGHelperProvider.getProjectRAGHelper();
    // The null check comes first so isRagAvailable is never called on a missing helper.
    return projectRAGHelper != null && projectRAGHelper.isRagAvailable();
  }
}
