/*
 * Hands the tools framework a single ECToolsExecutor, created with the handler and returned by
 * every getToolsExecutor call, and passes the document content extractor on to it.
 */
package com.valtevik.positron.eclipse.functions;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.core.tools.ToolsExecutorBase;

public class ECToolsExecutionHandler extends ToolsExecutionHandler {
  
  /**
   * Tool executor.
   */
  private ECToolsExecutor toolsExecutor = new ECToolsExecutor();
  
  /**
   * @param documentContentExtractor  Document content extractor.
   */
  public void setDocumentContentExtractor(DocumentContentInteractor documentContentExtractor) {
    // This reaches the same executor instance that getToolsExecutor returns.
    toolsExecutor.setDocumentContentExtractor(documentContentExtractor);
  }
  
  @Override
  public ToolsExecutorBase getToolsExecutor() {
    return toolsExecutor;
  }

}
