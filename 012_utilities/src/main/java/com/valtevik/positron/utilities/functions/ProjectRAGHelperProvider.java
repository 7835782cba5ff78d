/*
 * Keeps one ProjectRAGHelper in a static field; getProjectRAGHelper returns null until
 * setProjectRAGHelper is called, and each later set replaces the earlier helper.
 */
package com.valtevik.positron.utilities.functions;

public class ProjectRAGHelperProvider {
  
  private static ProjectRAGHelper helper;
  
  private ProjectRAGHelperProvider() {
    // Prevent instantiation
  }
  
  public static ProjectRAGHelper getProjectRAGHelper() {
    return helper;
  }
  
  public static void setProjectRAGHelper(ProjectRAGHelper helper) {
    ProjectRAGHelperProvider.helper = helper;
  }

}
