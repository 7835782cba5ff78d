/*
 * Holds one ToolsExecutionHandler and forwards listener changes to it. Listener calls do nothing
 * while no handler is set, so set the handler first.
 */
package com.valtevik.positron.core.tools;

public class ToolsExecutionCapability implements IToolsExecutionCapability {
  
  /**
   * Tools executor handler.
   */
  private ToolsExecutionHandler toolExecutionHandler;

  @Override
  public void setToolsExecutionHandler(ToolsExecutionHandler toolExecutionHandler) {
    this.toolExecutionHandler = toolExecutionHandler;
  }
  
  @Override
  public ToolsExecutionHandler getToolsExecutionHandler() {
    return toolExecutionHandler;
  }

  @Override
  public void setToolsExecutorListener(ToolsExecutorListener listener) {
    if(toolExecutionHandler != null) {
      toolExecutionHandler.setToolsExecutorListener(listener);
    }
  }

  @Override
  public void removeToolsExecutorListener() {
    if(toolExecutionHandler != null) {
      toolExecutionHandler.removeToolsExecutorListeners();
    }
  }

}
