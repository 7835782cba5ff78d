package com.valtevik.positron.core.tools;

/**
 * Provides the tools executor and the tools executor listener.
 *
 */
public interface IToolExecutorProvider {

  /**
   * Set the tool executor to use.
   * 
   * @param toolsExecutor Tool executor.
   */
  public void setToolsExecutor(ToolsExecutor toolsExecutor);
  
  /**
   * @return The tool executor to use.
   */
  public ToolsExecutor getToolsExecutor();
  
  /**
   * Set the tool calls listener to use.
   *  
   * @param toolsExecutorListener Tool call listener.
   */
  public void setToolsExecutorListener(ToolsExecutorListener toolsExecutorListener);
  
  /**
   * Remove the tool calls listener. 
   */
  public void removeToolsExecutorListener();
}
