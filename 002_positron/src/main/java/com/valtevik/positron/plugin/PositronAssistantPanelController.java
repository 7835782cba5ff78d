/*
 * Wires the assistant panel's controls and status line to a server authentication manager. Swing
 * actions are built on first request and then reused; they start connect, disconnect, cancel and
 * usage-report requests. Listener callbacks from those requests push status text and component
 * state back to the panel, mostly through SwingUtilities.invokeAndWait, which blocks the callback
 * thread until the panel has been updated. After a successful connect or token refresh, completion
 * actions are fetched only for a verified account, and a disconnect clears them. The constructor
 * also registers listeners on the authentication info manager, so a token or server URL change
 * refreshes the panel.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.connection.BrowserOpener;
import com.valtevik.positron.connection.ConnectionRequestInteractor;
import com.valtevik.positron.connection.DisconnectionRequestListener;
import com.valtevik.positron.connection.ReconnectionRequestListener;
import com.valtevik.positron.connection.ServerAuthenticationManager;
import com.valtevik.positron.connection.ServerAuthenticationManagerImpl;
import com.valtevik.positron.connection.requests.AuthenticationInfoManager;
import com.valtevik.positron.connection.requests.RefreshTokenChangedListener;
import com.valtevik.positron.connection.requests.ServerRequestListener;
import com.valtevik.positron.connection.requests.ServerUrlChangedListener;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.connection.requests.generic.usage.UsageReport;
import com.valtevik.positron.core.positron.actions.CompletionActionsManager;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Controller for the Positron assistant panel.
 */
public class PositronAssistantPanelController {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(PositronAssistantPanelController.class.getName());
  
  /**
   * Class in charge with authorization and calls to the Positron server.
   */
  private final ServerAuthenticationManager authenticationManager;
  
  /**
   * Manager for generated AI Action.
   */
  private final CompletionActionsManager aiActionsManager;
  
  /**
   * The Positron chat panel.
   */
  private PositronAssistantPanel positronAssistantPanel;
  
  /**
   * Action for disconnect from the Positron server.
   */
  private AbstractAction disconnectAction;
  
  /**
   * Action for connecting to the Positron server.
   */
  private AbstractAction connectAction;
  
  /**
   * Action for cancel connecting to the Positron server.
   */
  private AbstractAction cancelConnectionAction;
  
  /**
   * Action for showing the usage status.
   */
  private AbstractAction showRequestsUsageAction;
  
  /**
   * Resource bundle.
   */
  private PluginResourceBundle resourceBundle;
  
  /**
   * Manages access token to the server.
   */
  private AuthenticationInfoManager authenticationInfoManager;

  /**
   * Constructor.
   * 
   * @param resourceBundle             Resource bundle.
   * @param proxyProvider              Proxy provider used to access the network.
   * @param positronAssistantPanel     The Positron chat panel.
   * @param authenticationInfoManager  Manages access tokens to the server.
   * @param aiActionsManager           Manager for generated AI Action.
   */
  public PositronAssistantPanelController(
      PluginResourceBundle resourceBundle,
      ProxyDetailsProvider proxyProvider,
      PositronAssistantPanel positronAssistantPanel,
      AuthenticationInfoManager authenticationInfoManager,
      CompletionActionsManager aiActionsManager) {
    this.resourceBundle = resourceBundle;
    this.positronAssistantPanel = positronAssistantPanel;
    this.authenticationInfoManager = authenticationInfoManager;
    this.aiActionsManager = aiActionsManager;

    // The authentication manager is built here rather than injected, and it shares the same
    // authentication info manager, so tokens it stores are the ones the listeners registered below
    // react to.
    this.authenticationManager = new ServerAuthenticationManagerImpl(
        this.authenticationInfoManager,
        new BrowserOpener(),
        resourceBundle, 
        proxyProvider);
    
    // A refresh token change can alter whether the plugin counts as connected, so the panel
    // re-evaluates its connection components.
    this.authenticationInfoManager.setRefreshTokenListener(new RefreshTokenChangedListener() {
      @Override
      public void refreshTokenChanged() {
        positronAssistantPanel.updateConnectionComponentsStatus();
      }
    });
    
    this.authenticationInfoManager.setServerUrlChangedListener(new ServerUrlChangedListener() {
      @Override
      public void serverUrlChanged() {
        // A new server URL makes the current status text stale, so it is cleared with an empty
        // string before the components are refreshed.
        positronAssistantPanel.updateMessageStatus("");
        positronAssistantPanel.updateConnectionComponentsStatus();        
      }
    });
  }

  /**
   * @return Action for disconnecting from the Positron server.
   */
  public AbstractAction getDisconnectAction() {
    // Created on the first call and cached, so every caller shares one action instance and one
    // label.
    if (this.disconnectAction == null) {
      this.disconnectAction = new AbstractAction(resourceBundle.getMessage("Disconnect")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The listener passed here turns each stage of the disconnect request into a status
          // update; requestEnded hands off to connectOrDisconnectRequestEnded, which the connect
          // action also uses.
          authenticationManager.disconnect(new DisconnectionRequestListener() {
            @Override
            public void requestFailed(ServerRequestException ex) {
              try {
                // invokeAndWait blocks this callback until the panel shows the failure text; on
                // interruption the interrupt flag is set again so code further up the thread can
                // still see it.
                SwingUtilities.invokeAndWait(
                    () -> positronAssistantPanel.updateMessageStatus(resourceBundle.getMessage("Disconnection_failed")
                        + " " + ex.getMessage())
                    );
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }
            
            @Override
            public void requestEnded() {
              connectOrDisconnectRequestEnded();
            }
            
            @Override
            public void beforeRequestStarted() {
              try {
                SwingUtilities.invokeAndWait(
                    () -> positronAssistantPanel.updateMessageStatus(
                        MessageFormat.format(resourceBundle.getMessage("Disconnecting_from"), 
                            "Oxygen AI Positron")));
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
                Thread.currentThread().interrupt();
              }
            }
            
            @Override
            public void disconnected() {
              // Clear the generated actions.
              aiActionsManager.clearActions();
              try {
                SwingUtilities.invokeAndWait(
                    () -> positronAssistantPanel.updateMessageStatus(
                        MessageFormat.format(resourceBundle.getMessage("Disconnected_from"),
                            "Oxygen AI Positron")));
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }
          });
        }
      };
    }

    return this.disconnectAction;
  }
  
  /**
   * @return Action for connecting to the Positron server.
   */
  public AbstractAction getConnectAction() {
    if (this.connectAction == null) {
      // The localized label gets "..." appended.
      this.connectAction = new AbstractAction(resourceBundle.getMessage("Connect") + "...") {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
          authenticationManager.connect(new ConnectionRequestInteractor() {
            @Override
            public void requestFailed(ServerRequestException ex) {
              try {
               SwingUtilities.invokeAndWait(
                   () -> positronAssistantPanel.updateMessageStatus(resourceBundle.getMessage("Connection_failed") + 
                         ": " + ex.getMessage())
                   );
               // A blocker error triggers a second update with the flag set to true. For an
               // exception message X, the panel first gets the localized failure text followed by
               // ": X", then just X with the flag.
               if (ex.isBlockerError()) {
                 SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateMessageStatus(ex.getMessage(), true));
               }
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }
            
            @Override
            public void requestEnded() {
              connectOrDisconnectRequestEnded();
            }
            
            @Override
            public void beforeRequestStarted() {
              try {
                // Status text and in-progress state are set in one event-thread task, so both
                // change in the same UI update.
                SwingUtilities.invokeAndWait(
                    () -> {
                      positronAssistantPanel.updateMessageStatus(
                        MessageFormat.format(resourceBundle.getMessage("Connecting_to"), 
                            "Oxygen AI Positron"));
                      positronAssistantPanel.updateConnectionInProgressStatus();
                    });
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }
            
            @Override
            public void connected(String user) {
              try {
                SwingUtilities.invokeAndWait(
                    () -> 
                        positronAssistantPanel.updateMessageStatus(
                            MessageFormat.format(resourceBundle.getMessage("Connected_to"), 
                                "Oxygen AI Positron"))
                    );
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
              // Runs after invokeAndWait returns, still on the callback thread; requestAiActions
              // skips the request when the account is not verified.
              requestAiActions();
            }
            
            @Override
            public void showUserCode(String userCode) {
              // Unlike the other callbacks, this one calls the panel directly rather than through
              // invokeAndWait, and passes the user code to the in-progress view.
              positronAssistantPanel.updateConnectionInProgressStatus(userCode);
            }
          });
        }
      };
    }
    return this.connectAction;
  }
  
  /**
   * Called when the Positron request ended (connection or disconnection).
   */
  private void connectOrDisconnectRequestEnded() {
    try {
      // Shared end step for connect and disconnect; it only refreshes which connection components
      // the panel shows.
      SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateConnectionComponentsStatus());
    } catch (InvocationTargetException | InterruptedException e) {
      logger.debug(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * @return Action for canceling the connection to the Positron server.
   */
  public AbstractAction getCancelConnectionAction() {
    if (this.cancelConnectionAction == null) {
      this.cancelConnectionAction = new AbstractAction(resourceBundle.getMessage("Cancel")) {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
          if (logger.isDebugEnabled()) {
            logger.debug("Cancel connecting to server.");
          }
          // cancelConnection reports whether anything was cancelled. The panel is only changed
          // when it returns true, so pressing Cancel with no pending connection leaves the status
          // line as it is. Swing delivers action events on the event dispatch thread, so the panel
          // is called directly here.
          boolean canceled = authenticationManager.cancelConnection();
          if (canceled) {
            positronAssistantPanel.updateConnectionComponentsStatus();
            positronAssistantPanel.updateMessageStatus(resourceBundle.getMessage("Connection_cancelled"));
          }
        }
      };
    }
    
    return this.cancelConnectionAction;
  }
  
  /**
   * Refresh the connection with the Positron service.
   */
  public void refreshConnection() {
    // Reuses stored credentials when the manager finds that possible; each callback below maps one
    // outcome onto the panel.
    authenticationManager.refreshConnectionIfPossible(new ReconnectionRequestListener() {
      @Override
      public void requestFailed(ServerRequestException ex) {
        try {
          SwingUtilities.invokeAndWait(() -> positronAssistantPanel.updateMessageStatus(ex.getMessage()));
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          Thread.currentThread().interrupt();
        }
      }
      
      @Override
      public void requestEnded() {
        // The refresh icon is switched on and off directly on the callback thread, without
        // invokeAndWait.
        positronAssistantPanel.setRefreshConnectionInProgressIcon(false);
      }
      
      @Override
      public void beforeRequestStarted() {
        positronAssistantPanel.setRefreshConnectionInProgressIcon(true);
      }
      
      @Override
      public void reconnected(String user) {
        try {
          SwingUtilities.invokeAndWait(() -> {
            // On reconnect, components are refreshed first and the status line is then cleared, in
            // one event-thread task; completion actions are requested afterwards, as after a
            // connect.
            positronAssistantPanel.updateConnectionComponentsStatus();
            positronAssistantPanel.updateMessageStatus("");
          });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          Thread.currentThread().interrupt();
        }
        requestAiActions();
      }
      
      // With no stored token there is nothing to refresh, so the panel keeps its current state.
      @Override
      public void reconnectTokenNotAvailable() {
        // Nothing to do.
      }
      
      @Override
      public void reconnectTokenExpired() {
        try {
          SwingUtilities.invokeAndWait(
              () -> {
                // The message pattern receives two arguments: the fixed service name and the
                // localized assistant name.
                positronAssistantPanel.updateMessageStatus(
                    MessageFormat.format(resourceBundle.getMessage("exception_connection_data_not_valid"),
                    "Oxygen AI Positron",
                    resourceBundle.getMessage("AI_Assistant")));
                positronAssistantPanel.updateConnectionComponentsStatus();
              }
              );
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          Thread.currentThread().interrupt();
        }
      }
    }, 2000);
  }
  
  /**
   * Request the actions to apply to the oXygen editor.
   */
  private void requestAiActions() {
    // Only verified accounts request completion actions; otherwise the panel keeps whatever status
    // the caller set.
    if (this.authenticationInfoManager.isAccountVerified()) {
      requestAiActionsInternal();
    }
  }
  
  /**
   * Request the actions to apply to the oXygen editor.
   */
  private void requestAiActionsInternal() {
    // The listener holds on to a failure instead of showing it at once, so requestEnded can show a
    // single final message. A null field at the end means success, and the status line is cleared.
    aiActionsManager.requestCompletionActions(new ServerRequestListener() {
      // Each call creates a new listener, so a failure from one request never carries over into a
      // later one.
      ServerRequestException ex = null;
      @Override
      public void beforeRequestStarted() {
        try {
          SwingUtilities.invokeAndWait(
              () -> {
                positronAssistantPanel.setRefreshConnectionInProgressIcon(true);
                positronAssistantPanel.updateMessageStatus(resourceBundle.getMessage("Loading_ai_actions"));
              });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          Thread.currentThread().interrupt();
        }
      }
      
      @Override
      public void requestFailed(ServerRequestException ex) {
        this.ex = ex;
      }
      
      @Override
      public void requestEnded() {
        try {
          SwingUtilities.invokeAndWait(() -> {
            positronAssistantPanel.setRefreshConnectionInProgressIcon(false);
            if (this.ex != null) {
              logger.debug(this.ex.getMessage(), this.ex);
              String message = MessageFormat.format(
                  resourceBundle.getMessage("Cannot_load_actions_from_ai_service"),
                  "Oxygen AI Positron");
              positronAssistantPanel.updateMessageStatus(message);
              // For a blocker error the general message is shown again with the server's text
              // appended and the flag set to true, replacing the plain message set just above.
              if (this.ex.isBlockerError()) {
                positronAssistantPanel.updateMessageStatus(message + " " + this.ex.getMessage(), 
                    true);
              }
            } else {
              positronAssistantPanel.updateMessageStatus("");
            }
          });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          Thread.currentThread().interrupt();
        }
      }
    });
  }
  
  /**
   * Resend the verification email.
   */
  public void resendVerificationEmail() {
    try {
      // Runs on the caller's thread with no listener; on failure the exception's message replaces
      // the status text instead of the sent confirmation.
      this.authenticationManager.resendVerificationEmail();
      this.positronAssistantPanel.updateMessageStatus(this.resourceBundle.getMessage("Email_sent"));
    } catch (ServerRequestException e) {
      this.positronAssistantPanel.updateMessageStatus(e.getMessage());
    }
  }
  
  /**
   * @return Action that shows the request usage status.
   */
  public AbstractAction getShowRequestsUsageAction() {
    if (this.showRequestsUsageAction == null) {
      // The label is a fixed string rather than a bundle message; the action is cached like the
      // others.
      this.showRequestsUsageAction = new AbstractAction("Usage status") {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            UsageReport report = authenticationManager.getUsageReport();
            // A "request-based" report shows the server's message in an information dialog. Any
            // other usage type, including null, opens the report URL in a browser.
            if ("request-based".equals(report.getUsageType())) {
              PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(report.getMessage());
            } else {
              logger.debug("Unable to generate usage report from object: {}", report);
              new BrowserOpener().openWebpage(report.getReportURL());
            }
          } catch (ServerRequestException ex) {
            logger.debug(ex.getMessage(), ex);
            // If fetching the report fails, the configured server URL is opened instead.
            new BrowserOpener().openWebpage(authenticationInfoManager.getServerUrl());
          }
        }
      };
    }
    return this.showRequestsUsageAction;
  }
}
