/*
 * Builds and caches the Swing actions behind the connect, cancel and disconnect controls, and
 * drives the view from authentication callbacks. Each action hands a listener to the
 * authentication manager created in the constructor, and most callbacks wrap their view updates in
 * SwingUtilities.invokeAndWait so the status text and component states change on the event
 * dispatch thread while the calling thread waits. refreshConnection follows the same pattern for
 * reconnection. A refresh token listener registered at construction keeps the connection
 * components in step with token changes. The view reference is the only state shared between the
 * controller and its callbacks.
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
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Controller for panel for operations regarding the plugin.
 * 
 *
 */
public class AIOperationsPanelController {
  /**
   * Logger.
   */
  private static final Logger logger =
      LoggerFactory.getLogger(AIOperationsPanelController.class.getName());

  /**
   * Used for authentication.
   */
  private final ServerAuthenticationManager authenticationManager;

  /**
   * The disconnect action.
   */
  private AbstractAction disconnectAction;
  /**
   * Connect action, created on the first call to getConnectAction and reused after that.
   */
  private AbstractAction connectAction;
  /**
   * Cancel action, created on the first call to getCancelConnectionAction and reused after that.
   */
  private AbstractAction cancelConnectionAction;
  /**
   * Plugin message bundle.
   */
  private PluginResourceBundle resourceBundle;
  /**
   * View updated by the callbacks; set once in the constructor and used by all three actions and
   * by refreshConnection.
   */
  private ProposalsPanel view;

  /**
   * Constructor.
   * @param resourceBundle Plugin message bundle.
   * @param proxyProvider Proxy details provider.
   * @param viewAccess the view access for the controller
   * @param authenticationInfoManager Authentication info manager.
   */
  public AIOperationsPanelController(
      PluginResourceBundle resourceBundle, ProxyDetailsProvider proxyProvider,
      ProposalsPanel viewAccess, AuthenticationInfoManager authenticationInfoManager) {
    this.resourceBundle = resourceBundle;
    this.view = viewAccess;
    // The manager is created here, so each controller owns its own manager; it gets the shared
    // authentication info manager, a new browser opener, the message bundle and the proxy
    // provider.
    this.authenticationManager = new ServerAuthenticationManagerImpl(
        authenticationInfoManager,
        new BrowserOpener(), resourceBundle, proxyProvider);
    
    // Registered on the info manager so that any refresh token change makes the view update its
    // connection components; this listener calls the view directly, without invokeAndWait.
    authenticationInfoManager.setRefreshTokenListener(new RefreshTokenChangedListener() {
      @Override
      public void refreshTokenChanged() {
        view.updateConnectionComponentsStatus();
      }
    });
  }

  /**
   * 
   * @return The disconnect action.
   */
  public AbstractAction getDisconnectAction() {
    // Created on the first request and cached, so later calls return the same action object.
    if (disconnectAction == null) {
      disconnectAction =
          new AbstractAction(resourceBundle.getMessage("Disconnect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
              // The listener turns each callback from the manager into a view update.
              authenticationManager.disconnect(new DisconnectionRequestListener() {
                @Override
                public void requestFailed(ServerRequestException ex) {
                  try {
                    // invokeAndWait runs the update on the event dispatch thread and blocks the
                    // caller until it finishes; the shown text is the localized prefix, a space,
                    // then the exception message.
                    SwingUtilities.invokeAndWait(new Runnable() {
                      @Override
                      public void run() {
                        view.updateMessageStatus(
                            resourceBundle.getMessage("Disconnection_failed") + " "
                                + ex.getMessage());
                      }
                    });
                  } catch (InvocationTargetException | InterruptedException e) {
                    // A failed or interrupted wait is only logged at debug level, so the status
                    // line may stay unchanged; the interrupt flag is then set on the current
                    // thread.
                    logger.debug(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                  }

                }

                @Override
                public void requestEnded() {
                  try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                      @Override
                      public void run() {
                        // Once the request ends, the view updates its connection components.
                        view.updateConnectionComponentsStatus();
                      }
                    });
                  } catch (InvocationTargetException | InterruptedException e) {
                    logger.debug(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                  }
                }

                @Override
                public void beforeRequestStarted() {
                  try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                      @Override
                      public void run() {
                        // MessageFormat fills the placeholders of the localized pattern with the
                        // service name given here.
                        view.updateMessageStatus(MessageFormat.format(
                            resourceBundle.getMessage("Disconnecting_from"),
                            "Oxygen AI Positron"));
                      }
                    });
                  } catch (InvocationTargetException | InterruptedException e) {
                    logger.debug(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                    Thread.currentThread().interrupt();
                  }
                }

                @Override
                public void disconnected() {
                  try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                      @Override
                      public void run() {
                        view.updateMessageStatus(MessageFormat.format(
                            resourceBundle.getMessage("Disconnected_from"),
                            "Oxygen AI Positron"));
                      }
                    });
                  } catch (InvocationTargetException | InterruptedException e) {
                    logger.debug(e.getMessage(), e);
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
   * @return The action performed for the connect button.
   */
  public AbstractAction getConnectAction() {
    if (connectAction == null) {
      // The label is the localized Connect text followed by three dots.
      connectAction = new AbstractAction(
          resourceBundle.getMessage("Connect") + "...") {

        @Override
        public void actionPerformed(ActionEvent e) {
          authenticationManager.connect(new ConnectionRequestInteractor() {
            @Override
            public void requestFailed(ServerRequestException ex) {
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                    // Unlike the disconnect failure text, a colon and a space separate the
                    // localized prefix from the exception message.
                    view.updateMessageStatus(
                        resourceBundle.getMessage("Connection_failed") + ": "
                            + ex.getMessage());
                  }
                });
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }

            @Override
            public void requestEnded() {
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                    view.updateConnectionComponentsStatus();
                  }
                });
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }

            @Override
            public void beforeRequestStarted() {
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                    view.updateMessageStatus(MessageFormat.format(
                        resourceBundle.getMessage("Connecting_to"),
                        "Oxygen AI Positron"));
                    // The status text is set first, then the view switches to its in-progress
                    // state, both inside the same event dispatch task.
                    view.updateConnectionInProgressStatus();
                  }
                });

              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }

            @Override
            public void connected(String user) {
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                  @Override
                  public void run() {
                    // The user name passed by the manager is not used; only the generic connected
                    // message is shown.
                    view.updateMessageStatus(MessageFormat.format(
                        resourceBundle.getMessage("Connected_to"),
                        "Oxygen AI Positron"));

                  }
                });
              } catch (InvocationTargetException | InterruptedException e) {
                logger.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
              }
            }

            @Override
            public void showUserCode(String userCode, String verificationURL) {
              // The user code and verification URL go straight to the view, without the
              // invokeAndWait wrapping used by the other callbacks.
              view.updateConnectionInProgressStatus(userCode, verificationURL);
            }
          });
        }
      };
    }
    return connectAction;
  }

  /**
   * Lazily creates the cancel action, whose effect on the view depends on what the manager
   * reports.
   */
  public AbstractAction getCancelConnectionAction() {
    if (cancelConnectionAction == null) {
      cancelConnectionAction =
          new AbstractAction(resourceBundle.getMessage("Cancel")) {

            @Override
            public void actionPerformed(ActionEvent e) {
              // The isDebugEnabled guard skips the logging call when debug output is off.
              if (logger.isDebugEnabled()) {
                logger.debug("Cancel connecting to server.");
              }
              boolean canceled = authenticationManager.cancelConnection();
              // Only a cancel that the manager reports as done resets the components and shows the
              // cancelled message; a false result leaves the view as it is.
              if (canceled) {
                view.updateConnectionComponentsStatus();
                view.updateMessageStatus(
                    resourceBundle.getMessage("Connection_cancelled"));
              }
            }
          };
    }
    return cancelConnectionAction;
  }

  /**
   * Refresh the connection associated with the plugin.
   */
  public void refreshConnection() {
    // The manager decides whether a refresh can happen; the listener maps each outcome to the
    // view.
    authenticationManager.refreshConnectionIfPossible(new ReconnectionRequestListener() {

      @Override
      public void requestFailed(ServerRequestException ex) {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              // Here the exception message is shown alone, with no localized prefix.
              view.updateMessageStatus(
                      ex.getMessage());
            }
          });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);

          Thread.currentThread().interrupt();
        }
      }

      @Override
      public void requestEnded() {
        // The in-progress icon is switched off here and on in beforeRequestStarted, both by
        // calling the view directly.
        view.setRefreshConnectionInProgressIcon(false);
      }

      @Override
      public void beforeRequestStarted() {
        view.setRefreshConnectionInProgressIcon(true);
      }

      @Override
      public void reconnected(String user) {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              // A successful reconnection updates the components, then replaces any earlier status
              // text with an empty message.
              view.updateConnectionComponentsStatus();
              view.updateMessageStatus("");
            }
          });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          
          Thread.currentThread().interrupt();
        }
      }
      
      @Override
      public void reconnectTokenExpired() {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              // An expired reconnect token is reported with the localized message for connection
              // data that is not valid.
              view.updateMessageStatus(
                  resourceBundle.getMessage("exception_connection_data_not_valid"));
            }
          });
        } catch (InvocationTargetException | InterruptedException e) {
          logger.debug(e.getMessage(), e);
          
          Thread.currentThread().interrupt();
        }
      }
      
      // When no token is available for reconnecting, the view is left unchanged.
      @Override
      public void reconnectTokenNotAvailable() {
        // NOP
      }
    }, 2000);
  }
}
