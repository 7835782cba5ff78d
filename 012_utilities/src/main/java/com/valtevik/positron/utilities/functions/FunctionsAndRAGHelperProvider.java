package com.valtevik.positron.utilities.functions;

/**
 * Provides project RAG helper
 * 
 *
 */
public class FunctionsAndRAGHelperProvider {

  /**
   * Project RAG helper
   */
  private static FunctionsAndRAGHelper helper;

  /**
   * Private constructor 
   */
  private FunctionsAndRAGHelperProvider() {}

  /**
   * @return the project RAG helper, may be <code>null</code>
   */
  public static FunctionsAndRAGHelper getProjectRAGHelper() {
    // Returns null until setProjectRAGHelper is called. The isEnabled checks then either report
    // the function as disabled or skip their option checks.
    return helper;
  }

  /**
   * @param rh the project RAG helper
   */
  public static void setProjectRAGHelper(FunctionsAndRAGHelper rh) {
    // There is one static slot, so a later call replaces the helper for every caller.
    helper = rh;
  }
  
  
}
