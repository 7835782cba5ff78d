package com.valtevik.positron.core.aiignore;

/**
 * Manages the checker for ai-ignore files.
 */
public class AiIgnoreManagerProvider {
  
  /**
   * The checker for ai-ignore files on the resources' urls.
   */
  private static AiIgnoreManager checker;

  private AiIgnoreManagerProvider() {
  }

  /**
   * @return the {@link AiIgnoreManager}, which should never be <code>null</code>.
   */
  public static AiIgnoreManager getAiIgnoreChecker() {
    // Null until setAiIgnoreChecker has been called.
    return checker;
  }

  /**
   * Set the ai-ignore checker.
   * 
   * @param checker The checker for ai-ignore files and operations.
   */
  public static void setAiIgnoreChecker(AiIgnoreManager checker) {
    // Static and unsynchronized; each call replaces the previous checker.
    AiIgnoreManagerProvider.checker = checker;
  }
}
