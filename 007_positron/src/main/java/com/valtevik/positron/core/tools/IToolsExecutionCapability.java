package com.valtevik.positron.core.tools;

/**
 * Describes a view capability of executing tools.
 *
 */
public interface IToolsExecutionCapability {
  
  /**
   * Set the tools execution handler.
   * @param toolsExecutionHandler The handler.
   */
  void setToolsExecutionHandler(ToolsExecutionHandler toolsExecutionHandler);
  
  /**
   * Get the tools execution handler.
   * 
   * @return The tools execution handler.
   */
  ToolsExecutionHandler getToolsExecutionHandler();
  
  /**
   * Set the tools executor listener.
   * 
   * @param executorListener The listener.
   */
  public void setToolsExecutorListener(ToolsExecutorListener executorListener);
  
  /**
   * Remove the tools executor listener.
   */
  public void removeToolsExecutorListener();
}
