package com.valtevik.positron.plugin;

import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.List;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Provider for information about AI actions.
 */
public class AIActionsInfoProvider {

  /**
   * Created on the first getInstance call and then kept for the rest of the process.
   */
  private static AIActionsInfoProvider instance;
  
  /**
   *  Auth info manager.
   */
  private AuthenticationInfoManager authInfoManager;
  
  
  /**
   * The details of the completion actions.
   */
  private List<AIActionDetails> allCompletionActionsDetails;

  /**
   * Lazy initialization.
   * 
   * @return instance of this class.
   */
  public static AIActionsInfoProvider getInstance() {
    if (instance == null) {
      instance = new AIActionsInfoProvider();
    }
    return instance;
  }

  /**
   * @return The excluded Positron actions.
   */
  public ExcludedPositronActions getExcludedActions() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // The option is read on every call, so edits to the ignore list apply to the next caller
    // without recreating anything.
    String ignoredActionIds = optionsStorage.getOption("oxygen.positron.plugin.ignore.actions", "");

    return new ExcludedPositronActions(ignoredActionIds, true, null);
  }  
  
  /**
   * @return <code>true</code> if the user is connected to Positron.
   */
  public boolean isUserConnectedToPositron() {
    // setAuthInfoManager must run first. The auth manager is checked before the direct-connection
    // test, so a null manager throws even when a direct connection is configured.
    return authInfoManager.isConnected() || DirectConnectionHelper.isDirectConnection();
  }
  
  /**
   * Set the auth info manager.
   * 
   * @param authInfoManager The auth info manager.
   */
  public void setAuthInfoManager(AuthenticationInfoManager authInfoManager) {
    this.authInfoManager = authInfoManager;
  }
  
  /**
   * @return the completionActionsDetails
   */
  public List<AIActionDetails> getAllCompletionActionsDetails() {
    // Null until setAllCompletionActionsDetails is called. Returns the stored list itself.
    return allCompletionActionsDetails;
  }
  
  /**
   * @param completionActionsDetails the completionActionsDetails to set
   */
  public void setAllCompletionActionsDetails(List<AIActionDetails> completionActionsDetails) {
    this.allCompletionActionsDetails = completionActionsDetails;
  }
}
