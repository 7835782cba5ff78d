package com.valtevik.positron.plugin;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.auth.ConnectionRequestInteractor;
import com.valtevik.positron.core.auth.DisconnectionRequestListener;
import com.valtevik.positron.core.auth.ReconnectionRequestListener;
import com.valtevik.positron.core.auth.ServerAuthenticationManager;
import com.valtevik.positron.core.auth.ServerAuthenticationManagerImpl;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.auth.requests.RefreshTokenChangedListener;
import com.valtevik.positron.core.auth.requests.ServerRequestListener;
import com.valtevik.positron.core.auth.requests.ServerUrlChangedListener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.ui.SwingTimer;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectChangeListener;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.standalone.ui.Menu;

/**
 * Defines all the actions that can be executed in the Positron Assistant side panel.
 */
public class PositronAssistantPanelController implements CustomActionsLoader {
  /**
   * Logging facility
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PositronAssistantPanelController.class.getName());
  
  /**
   * Translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * The authentication manager.
   */
  private final ServerAuthenticationManager authenticationManager;

  /**
   * The AI actions manager.
   */
  private final CompletionActionsManager aiActionsManager;

  /**
   * Positron Assistant UI.
   */
  private PositronAssistantPanel positronAssistantPanel;
  
  /**
   * Action triggered for server disconnection.
   */
  private AbstractAction disconnectAction;
  
  /**
   * Action triggered to connect to the Ai Assistant Server.
   */
  private AbstractAction connectAction;
  
  /**
   * Action triggered to canceling the connect op.
   */
  private AbstractAction cancelConnectionAction;
  
  /**
   * Action for registering the direct connection license key.
   */
  private AbstractAction registerAction;

  

  /**
   * Action for accessing My Account URL.
   */
  private AbstractAction myAccountAction;
  
  /**
   * Authentication details storage.
   */
  private AuthenticationInfoManager authenticationInfoManager;
  
  /**
   * The timer used to delay the task of reloading custom actions from disk.
   */
  private SwingTimer reloadLocalActionsTimer;

  /**
   * License manager for direct connection.
   */
  private final DirectConnectionLicenseManager licenseManager;

  /**
   * The project change listener.
   */
  private ProjectChangeListener projectChangeListener;
  
  /**
   * The toolbar menu from Positron Assistant, used to populate the Positron Assistant toolbar menu.
   */
  private Menu aiActionsMenu;
  
  /**
   * Enable Positron controller.
   */
  private final EnablePositronController enablePositronController;
  
  /**
   * Ai Completion providers manager.
   */
  private AICompletionProvidersManager aiCompletionProvidersManager;
  
  /**
   *  User input interactor for chat.
   */
  private ChatUserInputInteractor chatInteractor;

  
  /**
   * Constructor.
   * 
   * @param pluginWS Plugin workspace.
   * @param proxyProvider Proxy details provider.
   * @param assistantPanel Chat panel UI.
   * @param authenticationInfoManager Authentication details manager.
   * @param aiCompletionProvidersManager Ai Completion providers manager.
   * @param aiActionsManager The Positron actions manager.
   * @param enablePositronController Enable Positron controller.
   * @param chatInteractor  User input interactor for Positron chat.
   */
  public PositronAssistantPanelController(
      StandalonePluginWorkspace pluginWS, 
      ProxyDetailsProvider proxyProvider,
      PositronAssistantPanel assistantPanel,
      AuthenticationInfoManager authenticationInfoManager,
      AICompletionProvidersManager aiCompletionProvidersManager,
      CompletionActionsManager aiActionsManager,
      EnablePositronController enablePositronController,
      ChatUserInputInteractor chatInteractor) {
    // The license manager is shared, so the listener added below stays registered on that single
    // instance.
    this.licenseManager = DirectConnectionLicenseManager.getInstance();
    this.positronAssistantPanel = assistantPanel;
    this.authenticationInfoManager = authenticationInfoManager;
    this.aiActionsManager = aiActionsManager;
    this.enablePositronController = enablePositronController;
    this.aiCompletionProvidersManager = aiCompletionProvidersManager;
    this.chatInteractor = chatInteractor;
    
    // Init the authentication manager
    authenticationManager = new ServerAuthenticationManagerImpl(
        authenticationInfoManager, new BrowserOpener(), proxyProvider);

    // Add listeners required when authentication details change
    authenticationInfoManager.setRefreshTokenListener(new RefreshTokenChangedListener() {
      
      @Override
      public void refreshTokenChanged() {
        // A refresh token change affects only the connection state, so only the component status
        // is refreshed.
        assistantPanel.updateComponentsStatus();
      }
    });
    
    // The timer must exist before the option and project listeners below are registered, because
    // their callbacks call restart or stop on it without a null check.
    createReloadCustomActionsTimer();
    // On server URL changed.
    authenticationInfoManager.addServerUrlChangedListener(new ServerUrlChangedListener() {
      @Override
      public void serverUrlChanged() {
        // The status message is cleared because it described the previous server.
        assistantPanel.updateMessageStatus("");
        assistantPanel.updateComponentsStatus();
      }
    });
    
    licenseManager.addDirectConnectionLicenseListener(() -> {
      assistantPanel.updateMessageStatus("");
      assistantPanel.updateComponentsStatus();

      // A license change can enable or disable direct connection, so all actions are reloaded, not
      // only the custom ones.
      loadAiActions(false);
    });

    pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.actions.folder") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // A folder change reloads through the timer, so the load is deferred and runs with only
        // the custom actions requested.
        reloadLocalActionsTimer.restart();
      }
    });
    
    pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.load.default.actions") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // A full load also covers custom actions, so any pending delayed custom-only reload is
        // stopped first to avoid a second, redundant load right after.
        reloadLocalActionsTimer.stop();
        loadAiActions(false);
      }
    });
     
    pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.ignore.actions") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        reloadLocalActionsTimer.stop();
        loadAiActions(false);
      }
    });
    
    pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.enable.positron") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // Toggling Positron only reconfigures the UI; it does not reload actions.
        enablePositronController.reconfigurePositronUIComponents();
      }
    });
    
    pluginWS.getProjectManager().addProjectChangeListener(getProjectChangeListener());
    

  }

  /**
   * @return The action used for server disconnection.
   */
  public AbstractAction getDisconnectAction() {
    // The action is created lazily once; later calls return the same instance.
    if (disconnectAction == null) {
      disconnectAction = new AbstractAction(TRANSLATOR.getTranslation("Disconnect")) {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          // The disconnect callbacks each post their UI work with invokeAndWait, which throws an
          // Error on the event dispatch thread, so they must be invoked from another thread.
          authenticationManager.disconnect(new DisconnectionRequestListener() {          
            @Override
            public void requestFailed(ServerRequestException ex){
              try {
                SwingUtilities.invokeAndWait(() -> positronAssistantPanel
                    .updateMessageStatus(TRANSLATOR.getTranslation("Disconnection_failed") + " " + ex.getMessage()));
              } catch (InvocationTargetException | InterruptedException e1) {
                // The interrupted status is restored so that code further up the calling thread
                // can still see the interruption.
                LOGGER.debug(e1.getMessage(), e1);
                // Restore the interrupted status
                Thread.currentThread().interrupt();
              }
            }
            
            @Override
            public void requestEnded() {
              // The panel state is refreshed whether the disconnect succeeded or failed.
              connectOrDisconnectRequestEnded();
            }
            
            @Override
            public void beforeRequestStarted() {
              try {
                SwingUtilities.invokeAndWait(
                    () -> positronAssistantPanel
                        .updateMessageStatus(MessageFormat.format(TRANSLATOR.getTranslation("Disconnecting_from"),
                            "Oxygen AI Positron")));
              } catch (InvocationTargetException | InterruptedException e1) {
                LOGGER.debug(e1.getMessage(), e1);
                // Restore the interrupted status
                Thread.currentThread().interrupt();
              
                // Restore the interrupted status
                Thread.currentThread().interrupt();
              }
            }

            @Override
            public void disconnected() {
              // Actions are cleared before the disconnected message is posted.
              aiActionsManager.clearActions();
              try {
                SwingUtilities.invokeAndWait(() -> positronAssistantPanel
                    .updateMessageStatus(MessageFormat.format(TRANSLATOR.getTranslation("Disconnected_from"),
                        "Oxygen AI Positron")));
              } catch (InvocationTargetException | InterruptedException e1) {
                LOGGER.debug(e1.getMessage(), e1);
                // Restore the interrupted status
                Thread.currentThread().interrupt();
              }
            }
          });
        }
      };
    }
    
    return disconnectAction;
  }
  
  /**
   * @return  The action used for server connection.
   */
  public AbstractAction getConnectAction() {
    if (connectAction == null) {
      connectAction = new AbstractAction(TRANSLATOR.getTranslation("Connect") + "...") {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          // Authenticate
          authenticationManager.connect(
              new ConnectionRequestInteractor() {
                @Override
                public void requestFailed(ServerRequestException ex){
                  try {
                    SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateMessageStatus(
                        TRANSLATOR.getTranslation("Connection_failed") + ": " + ex.getMessage()));
                    // For blocker errors the message is shown again, flagged as blocking, after
                    // the plain failure text.
                    if (ex.isBlockerError()) {
                      SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateMessageStatus(ex.getMessage(), true));
                    }
                  } catch (InvocationTargetException | InterruptedException e1) {
                    LOGGER.debug(e1.getMessage(), e1);
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                  }
                }
                
                @Override
                public void requestEnded() {
                  // The panel state is refreshed whether the connection succeeded, failed or was
                  // cancelled.
                  connectOrDisconnectRequestEnded();
                }
                
                @Override
                public void beforeRequestStarted() {
                  try {
                    SwingUtilities.invokeAndWait(() -> {
                      positronAssistantPanel
                      .updateMessageStatus(MessageFormat.format(TRANSLATOR.getTranslation("Connecting_to"),  
                          "Oxygen AI Positron"));
                      // Both updates run in one event-thread task, so the connecting message and
                      // the in-progress state appear together.
                      positronAssistantPanel.updateConnectionInProgressStatus();
                    });
                  } catch (InvocationTargetException | InterruptedException e1) {
                    LOGGER.debug(e1.getMessage(), e1);
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                  }
                }

                @Override
                public void connected(String userEmail) {
                  try {
                    SwingUtilities.invokeAndWait(
                        () -> positronAssistantPanel
                            .updateMessageStatus(MessageFormat.format(TRANSLATOR.getTranslation("Connected_to"),
                                "Oxygen AI Positron")));
                  } catch (InvocationTargetException | InterruptedException e1) {
                    LOGGER.debug(e1.getMessage(), e1);
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                  }     
                  // Load actions
                  loadAiActions(false);
                }
                
                @Override
                public void showUserCode(String userCode) {
                  positronAssistantPanel.updateConnectionInProgressStatus(userCode);
                }
              }
            );
        }
      };
    }
    
    return connectAction;
  }
  
  /**
   * @return  The action used to register the license key for direct connection.
   */
  public AbstractAction getRegisterDirectConnectionLicenseAction() {
    if (registerAction == null) {
      // The initial name reflects the license state when the action is first requested.
      String actionName =  TRANSLATOR.getTranslation(DirectConnectionHelper.isLicenseForDirectConnectionValid() ? "Update_License_Key" : "Configure_License_Key") + "...";
      registerAction = new AbstractAction(actionName) {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          licenseManager.askForLicense();
        }
      };
      
      // Update the action name on license events
      licenseManager.addDirectConnectionLicenseListener(
          () -> {
            // This listener is registered once, inside the lazy initialization, so the name
            // follows later license changes without adding more listeners.
            String newActionName = TRANSLATOR.getTranslation(
                DirectConnectionHelper.isLicenseForDirectConnectionValid() ? "Update_License_Key"
                    : "Configure_License_Key") + "...";
            registerAction.putValue(Action.NAME, newActionName);
          });
    }
    return registerAction;
  }

 
  /**
   * Common workflow for after the signIn/signOut requests ended.
   * The requests were already executed and now we just have to update the UI.
   */
  private void connectOrDisconnectRequestEnded() {
    // The caller blocks until the panel has refreshed its components, so the UI reflects the
    // finished request before the manager goes on.
    try {
      SwingUtilities.invokeAndWait(
          () -> positronAssistantPanel.updateComponentsStatus());
    } catch (InvocationTargetException | InterruptedException e) {
      LOGGER.debug(e.getMessage(), e);
      // Restore the interrupted status
      Thread.currentThread().interrupt();
    }   
  }
  
  /**
   * @return  The action used for canceling the connect op.
   */
  public AbstractAction getCancelConnectionAction() {
    if (cancelConnectionAction == null) {
      cancelConnectionAction = new AbstractAction(TRANSLATOR.getTranslation("Cancel")) {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cancel connecting to server.");
          }
          // The UI is updated only when a connection attempt was actually cancelled; a false
          // result leaves the status untouched.
          boolean canceled = authenticationManager.cancelConnection();
          if(canceled) {
            positronAssistantPanel.updateComponentsStatus();
            positronAssistantPanel.updateMessageStatus(TRANSLATOR.getTranslation("Connection_cancelled"));
          }

        }
      };
    }
    
    return cancelConnectionAction;
  }
  
  /**
   * Refresh the connection to server.
   */
  public void refreshConnection() {
    authenticationManager.refreshConnectionIfPossible(new ReconnectionRequestListener() {

      @Override
      public void requestFailed(ServerRequestException ex) {
        try {
          SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateMessageStatus(ex.getMessage()));
        } catch (InvocationTargetException | InterruptedException e) {
            LOGGER.debug(e.getMessage(), e);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
      }

      @Override
      public void requestEnded() {
        positronAssistantPanel.setRefreshConnectionInProgressIcon(false);
      }

      @Override
      public void beforeRequestStarted() {
        positronAssistantPanel.setRefreshConnectionInProgressIcon(true);
      }

      @Override
      public void reconnected(String userEmail) {
        try {
          // The components are refreshed and the status is cleared in one event-thread task,
          // before the actions are loaded.
          SwingUtilities.invokeAndWait(() -> {
            positronAssistantPanel.updateComponentsStatus();
            positronAssistantPanel.updateMessageStatus("");
          });
        } catch (InvocationTargetException | InterruptedException e) {
          LOGGER.debug(e.getMessage(), e);
          // Restore the interrupted status
          Thread.currentThread().interrupt();
        }
        
        // Load AI actions.
        loadAiActions(false);
      }

      @Override
      public void reconnectTokenExpired() {
        // An expired reconnect token leaves the user disconnected; the message names the service
        // and the product, and the components are refreshed to match.
        try {
          SwingUtilities.invokeAndWait(() -> {
            positronAssistantPanel.updateMessageStatus(MessageFormat.format(
                TRANSLATOR.getTranslation("exception_connection_data_not_valid"),
                "Oxygen AI Positron",
                AIPositronInfoProvider.getInstance().getInfo().getProductName()));
            positronAssistantPanel.updateComponentsStatus();
          });
        } catch (InvocationTargetException | InterruptedException e) {
            LOGGER.debug(e.getMessage(), e);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
      }

      // Without a stored token there is nothing to refresh, so the panel keeps its current state.
      @Override
      public void reconnectTokenNotAvailable() {
        // Nothing to do.
      }
    }, 2000);
  }
  
  /**
   * Load AI actions on reconnection or on the configured custom actions folder update.
   * 
   * @param shouldRequestOnlyCustomAction <code>true</code> to request to load only the custom AI actions.
   */
  @VisibleForTesting
  void loadAiActions(boolean shouldRequestOnlyCustomAction) {
    try {
      // With a direct connection the license is checked first; an invalid license throws and falls
      // to the catch below, so no actions are loaded from the service.
      if (DirectConnectionHelper.isDirectConnection()) {
        checkDirectConnectionLicense();
        loadAiActionsInternal(shouldRequestOnlyCustomAction);
      } else if (authenticationInfoManager.isAccountVerified()) {
        loadAiActionsInternal(shouldRequestOnlyCustomAction);
      } else {
        // Without a verified account, or with an invalid license, the menu is still rebuilt with
        // an empty action map rather than keeping the previous actions.
        MenusActionsManager.populateAiMenu(aiActionsMenu, Collections.emptyMap(), aiCompletionProvidersManager,
            aiActionsManager, chatInteractor);
      }
    } catch (InvalidLicenseException ex) {
      MenusActionsManager.populateAiMenu(aiActionsMenu, Collections.emptyMap(), aiCompletionProvidersManager,
          aiActionsManager, chatInteractor);
      LOGGER.debug(ex.getMessage(), ex);
    }
  }
  
  /**
   * Load AI actions on reconnection or on the configured custom actions folder update.
   * 
   * @param shouldRequestOnlyCustomAction <code>true</code> to request to load only the custom AI actions.
   */
  protected void loadAiActionsInternal(boolean shouldRequestOnlyCustomAction) {
    aiActionsManager.loadAiActions(new ServerRequestListener() {
      // The failure is held per listener instance and reported only in requestEnded. A null value
      // at the end means the load succeeded.
      ServerRequestException ex = null;
      @Override
      public void beforeRequestStarted() {
        try {
          SwingUtilities.invokeAndWait(() -> {
            positronAssistantPanel.setRefreshConnectionInProgressIcon(true);
            positronAssistantPanel.updateMessageStatus(TRANSLATOR.getTranslation("Loading_ai_actions"));
          });
        } catch (InvocationTargetException | InterruptedException e) {
            LOGGER.debug(e.getMessage(), e);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
      }

      @Override
      public void requestFailed(ServerRequestException exception) {
        // Show the exception status only when the request ended.
        ex = exception;
      }

      @Override
      public void requestEnded() {
        try {
          SwingUtilities.invokeAndWait(() -> {
            positronAssistantPanel.setRefreshConnectionInProgressIcon(false);
            if (ex != null) {
              LOGGER.debug(ex.getMessage(), ex);
              String message = MessageFormat.format(TRANSLATOR.getTranslation("Cannot_load_actions_from_ai_service"),           
                  "Oxygen AI Positron");
              positronAssistantPanel.updateMessageStatus(message);
              // For blocker errors the message is shown a second time, flagged as blocking and
              // with the error text appended.
              if (ex.isBlockerError()) {
                positronAssistantPanel.updateMessageStatus(message + " " + ex.getMessage(), true);
              }
            } else {
              // On success the status is cleared, which removes the loading message set in
              // beforeRequestStarted.
              positronAssistantPanel.updateMessageStatus("");
            }
          });
        } catch (InvocationTargetException | InterruptedException e) {
            LOGGER.debug(e.getMessage(), e);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
      }
    }, shouldRequestOnlyCustomAction);
  }
  
  /**
   * Resend verification email.
   */
  public void resendVerificationEmail() {
    try {
      authenticationManager.resendVerificationEmail();
      positronAssistantPanel.updateMessageStatus(TRANSLATOR.getTranslation("Email_sent"));
    } catch (ServerRequestException e) {
      positronAssistantPanel.updateMessageStatus(e.getMessage());
    }
  }
  
  /**
   * @return  The action used for navigating to My Account page from the Ai Assistant Server.
   */
  public AbstractAction getMyAccountAction() {
    if (myAccountAction == null) {
      myAccountAction = new AbstractAction(TRANSLATOR.getTranslation("My_account")) {
        
        @Override
        public void actionPerformed(ActionEvent e) {
          // The page URL is built by appending the subscriptions path to the server URL as it is
          // stored.
          new BrowserOpener().openWebpage(authenticationInfoManager.getServerUrl() + "/subscriptions");
        }
      };

      myAccountAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("My_account"));
    }
    
    return myAccountAction;
  }


  /**
   * Positron Assistant listens to the save event for local files. In case where the saved file is an
   * additional AI action we just trigger a reload of local actions.
   * 
   * @param fileURL The saved file URL.
   */
  public void localFileSaved(URL fileURL) {
    try {
      // Only saves of files that the actions manager recognizes as additional actions trigger a
      // reload. A URL that cannot be turned into a file is logged and ignored.
      if (aiActionsManager.isAdditionalActionsFile(URLUtil.getAbsoluteFileFromFileUrl(fileURL))) {
        // Reload the local actions.
        reloadLocalActionsTimer.restart();
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * @return a listener for the change of a project path.
   */
  @VisibleForTesting
  ProjectChangeListener getProjectChangeListener() {
    if (projectChangeListener == null) {
      projectChangeListener = (oldProjURL, newProjURL) -> {
        // Actions are reloaded only while Positron is enabled, but the UI components are
        // reconfigured on every project change.
        if (PositronOptionsUtil.isPositronEnabled()) {
          String actionsFolder = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
              .getOption("oxygen.positron.plugin.actions.folder", "${pd}/positron-ai-actions");
          // The reload happens only when the folder option contains ${pd} and the project URL
          // actually changed; a fixed folder is not affected by switching projects.
          if (actionsFolder.contains("${pd}")
              && !Equaler.verifyEquals(oldProjURL, newProjURL)) {
            // The actions folder depends on the project, which has changed, so reload the actions.
            reloadLocalActionsTimer.restart();
          }
        }

        enablePositronController.reconfigurePositronUIComponents();
      };
    }
    return projectChangeListener;
  }
  
  /**
   * Create the timer used to delay the load of local custom actions.
   */
  @VisibleForTesting
  void createReloadCustomActionsTimer() {
    // Changes to the actions folder and saves of action files restart this timer instead of
    // loading at once, so the disk reload is delayed.
    reloadLocalActionsTimer = new SwingTimer(400);

    reloadLocalActionsTimer
        .setActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The timer is only restarted by changes to local action files or folders, so it
            // always requests only the custom actions.
            loadAiActions(true);
          }
        }
      );   
  }
  
  /**
   * Check if the direct connection license is valid.
   * 
   * @throws InvalidLicenseException If the direct connection license is not valid.
   */
  public void checkDirectConnectionLicense() throws InvalidLicenseException {
    licenseManager.checkDirectConnectionLicense();
  }
  
  @Override
  public void loadCustomActions() {
    // Loading custom actions requests only the custom ones, leaving the service actions untouched.
    loadAiActions(true);
    
  }
  
  /**
   * Force to load all the Ai actions.
   */
  public void forceLoadAllAiActions() {
    // Requests every action, both from the service and custom.
    loadAiActions(false);
  }
  
  /**
   * loadAiActions passes this menu to populateAiMenu, so it should be set before any load runs.
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    this.aiActionsMenu = aiActionsMenu;
  }

public void addDisabledPositronPluginToolMenu() {
	// Fills the same menu that the action loading populates.
	MenusActionsManager.populateDisabledPositronMenu(this.aiActionsMenu);
}
}
