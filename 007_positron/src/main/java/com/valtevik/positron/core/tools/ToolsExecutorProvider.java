package com.valtevik.positron.core.tools;

/**
 * Provider for the tools executor needed for interactions.
 * 
 *
 */
public class ToolsExecutorProvider implements IToolExecutorProvider {
  
  /**
   * The tools executor.
   */
  private ToolsExecutor toolsExecutor;
  
  @Override
  public void setToolsExecutor(ToolsExecutor toolsExecutor) {
    // The listener of a previous executor is not carried over to the new one.
    this.toolsExecutor = toolsExecutor;
  }
  
  @Override
  public ToolsExecutor getToolsExecutor() {
    return toolsExecutor;
  }
  
  /**
   * Set listener for tools executor.
   * 
   * @param listener the listener.
   */
  @Override
  public void setToolsExecutorListener(ToolsExecutorListener listener) {
    // The listener is not stored here, so one set before an executor exists is lost.
    if (toolsExecutor != null) {
      toolsExecutor.setToolsExecutorListener(listener);
    }
  }
  
  @Override
  public void removeToolsExecutorListener() {
    if (toolsExecutor != null) {
      toolsExecutor.removeToolsExecutorListeners();
    }
  }

}
