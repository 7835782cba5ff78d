package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.ContextInfo;

/**
 * Simple session that can store the context information while Assistant is running.
 */
public interface ContextInfoSession {
  
  /**
   * Sets the last used context information.
   * @param ctx The context info.
   */
  void setPreviouslyUsedContext(ContextInfo ctx);
  
  /**
   * @return The last previously used context information.
   */
  ContextInfo getPreviouslyUsedContext();
  
  /**
   * Set the original user context.
   * @param ctx The original user context.
   */
  void setOriginalContext(ContextInfo ctx);
  
  /**
   * @return The original context.
   */
  ContextInfo getOriginalContext();
}
