package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.internal.FilesValidator;
import com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the tools session, such as the changes manager.
 *
 */
public class ToolsSessionManager {
  /**
   * The tools changes manager.
   */
  private final AtomicReference<ToolsDocumentsChangesManager> changesManager = new AtomicReference<>();

  /**
   * Constructor.
   */
  public ToolsSessionManager() { }

  /**
   * Contains the singleton instance.
   */
  private static final class SingletonHelper {
    /**
     * The singleton instance.
     */
    static final ToolsSessionManager INSTANCE = new ToolsSessionManager();
  }

  /**
   * Returns singleton instance
   * @return Singleton instance
   */
  public static ToolsSessionManager getInstance() {
    // The holder class creates the instance on first call, and class initialization makes that
    // thread-safe.
    return SingletonHelper.INSTANCE;
  }

  /**
   * Set the current project tools changes manager
   * @param toolsChangesManager the tools changes manager
   */
  public void setToolsDocumentsChangesManager(ToolsDocumentsChangesManager toolsChangesManager) {
    // AtomicReference makes the latest value visible across threads; passing null clears it.
    changesManager.set(toolsChangesManager);
  }

  /**
   * Gets the current tools changes manager if it exists, null otherwise.
   * @return The changes manager.
   */
  public ToolsDocumentsChangesManager getToolsDocumentsChangesManager() {
    return changesManager.get();
  }

  /**
   * Checks if a document can be validated with either AI solicited content or not saved changes, in a deeper context.
   * @return true if it can, false otherwise
   */
  public boolean isToolsDocumentsChangesSupportAvailable() {
    // Requires both a registered changes manager and validator support for custom content.
    return changesManager.get() != null
        && FilesValidator.allowsValidationWithCustomContent();
  }
  
}
