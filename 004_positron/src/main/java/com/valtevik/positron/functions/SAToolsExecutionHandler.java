package com.valtevik.positron.functions;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.core.tools.ToolsExecutorBase;

/**
 * Standalone tools execution handler. This class extends the tools execution handler to handle standalone-specific tools.
 * It provides a SAToolsExecutor instance to execute these tools.
 * 
 */
public class SAToolsExecutionHandler extends ToolsExecutionHandler {

  /**
   * There is one executor per handler. The setters below configure this same instance, which
   * getToolsExecutor returns.
   */
  SAToolsExecutor toolsExecutor = new SAToolsExecutor();

  public void setDocumentContentExtractor(DocumentContentInteractor documentContentExtractor) {
    toolsExecutor.setDocumentContentExtractor(documentContentExtractor);
  }

  public void setCurrentContextInfoSession(ContextInfoSession contextInfoSession) {
    toolsExecutor.setCurrentContextInfoSession(contextInfoSession);
  }
  
  @Override
  public ToolsExecutorBase getToolsExecutor() {
    return toolsExecutor;
  }
}
