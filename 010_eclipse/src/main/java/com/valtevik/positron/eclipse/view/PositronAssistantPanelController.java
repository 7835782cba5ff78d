package com.valtevik.positron.eclipse.view;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.ServerRequestListener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.CustomActionsLoader;
import com.valtevik.positron.plugin.EnablePositronController;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.ui.SwingTimer;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import lombok.Generated;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;

/**
 * Controller for the Positron Assistant Panel.
 * Handles direct connection license.
 * 
 */
public class PositronAssistantPanelController implements CustomActionsLoader {
  /**
   * Logger.
   */
  @Generated
  private static final Logger log = LoggerFactory.getLogger(PositronAssistantPanelController.class);

  /**
   * Translations.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * AI actions manager.
   */
  private final CompletionActionsManager aiActionsManager;

  /**
   * UI to report status back to.
   */
  private PositronAssistantView positronAssistantPanel;

  /**
   * The register action.
   */
  private Action registerAction;

  /**
   * Timer that reload the custom actions.
   */
  private SwingTimer reloadLocalActionsTimer;

  /**
   * Direct connection license manager.
   */
  private final DirectConnectionLicenseManager licenseManager = DirectConnectionLicenseManager.getInstance();
    
  /**
   * Constructor.
   * 
   * @param pluginWS                  The plugin workspace.
   * @param positronAssistantPanel    The view to report status back to.
   * @param aiActionsManager                 Manager of completion actions.
   * @param enablePositronController  Enable Positron controller.
   */
  public PositronAssistantPanelController(PluginWorkspace pluginWS, PositronAssistantView positronAssistantPanel,
      CompletionActionsManager aiActionsManager, EnablePositronController enablePositronController) {
    this.positronAssistantPanel = positronAssistantPanel;
    this.aiActionsManager = aiActionsManager;

    createReloadCustomActionsTimer();
    
    licenseManager.addDirectConnectionLicenseListener(() -> {
      // The license changed, reset the status and reload all the actions.
      positronAssistantPanel.updateMessageStatus("");
      positronAssistantPanel.updateComponentsStatus();

      loadAiActions(false);
    });

    pluginWS.getOptionsStorage().addOptionListener(
        new WSOptionListener("oxygen.positron.plugin.actions.folder") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        reloadLocalActionsTimer.restart();
      }
    });

    pluginWS.getOptionsStorage().addOptionListener(
        new WSOptionListener("oxygen.positron.plugin.load.default.actions") {
          @Override
          public void optionValueChanged(WSOptionChangedEvent event) {
            reloadLocalActionsTimer.stop();

            loadAiActions(false);
          }
        });

    pluginWS.getOptionsStorage().addOptionListener(
        new WSOptionListener("oxygen.positron.plugin.ignore.actions") {
          @Override
          public void optionValueChanged(WSOptionChangedEvent event) {
            reloadLocalActionsTimer.stop();

            loadAiActions(false);
          }
        });

    pluginWS.getOptionsStorage().addOptionListener(
        new WSOptionListener("oxygen.positron.plugin.enable.positron") {
          @Override
          public void optionValueChanged(WSOptionChangedEvent event) {
            enablePositronController.reconfigurePositronUIComponents();
          }
        });

    this.loadAiActions(false);
  }

  /**
   * @return A SWT Action that let user to register the direct connection license key.
   */
  public Action getRegisterDirectConnectionLicenseAction() {
    if (registerAction == null) {
      String actionName = TRANSLATOR.getTranslation(
          DirectConnectionHelper.isLicenseForDirectConnectionValid() ? "Update_License_Key"
              : "Configure_License_Key") + "...";
      registerAction = new Action(actionName) {
        @Override
        public void run() {
          licenseManager.askForLicense();
        }
      };

      licenseManager.addDirectConnectionLicenseListener(() -> {
        String newActionName = TRANSLATOR.getTranslation(
            DirectConnectionHelper.isLicenseForDirectConnectionValid() ? "Update_License_Key"
                    : "Configure_License_Key") + "...";
          registerAction.setText(newActionName);
      });
    }

    return registerAction;
  }

  /**
   * Load the AI actions.
   * 
   * @param shouldRequestOnlyCustomAction <code>true</code> if only custom actions should be requested, <code>false</code> if all should be requested.
   */
  void loadAiActions(boolean shouldRequestOnlyCustomAction) {
    try {
      // The actions are loaded only if the direct connection license is valid.
      checkDirectConnectionLicense();
      
      loadAiActionsInternal(shouldRequestOnlyCustomAction);
    } catch (InvalidLicenseException ex) {
      // Automatic AI actions load, the user is not notified.
      
      log.debug(ex.getMessage(), ex);
    }
  }

  /**
   * Load the AI actions.
   * 
   * @param shouldRequestOnlyCustomAction <code>true</code> if only custom actions should be requested.
   */
  protected void loadAiActionsInternal(boolean shouldRequestOnlyCustomAction) {
    aiActionsManager.loadAiActions(
        new ServerRequestListener() {
          ServerRequestException ex = null;
          @Override
          public void beforeRequestStarted() {
            Display.getDefault().syncExec(() -> positronAssistantPanel.updateMessageStatus(TRANSLATOR.getTranslation("Loading_ai_actions")));
          }

          @Override
          public void requestFailed(ServerRequestException ex) {
            this.ex = ex;
          }

          @Override
          public void requestEnded() {
            Display.getDefault().syncExec(() -> {
              if(ex != null) {
                log.debug(ex.getMessage(), ex);
                String message = MessageFormat.format(TRANSLATOR.getTranslation("Cannot_load_actions_from_ai_service"), "Oxygen AI Positron");

                positronAssistantPanel.updateMessageStatus(message);
                if(ex.isBlockerError()) {
                  positronAssistantPanel.updateMessageStatus(message + " " + ex.getMessage(), true);
                }
              } else {
                positronAssistantPanel.updateMessageStatus("");
              }
            });
          }
        }, shouldRequestOnlyCustomAction);
  }

  /**
   * The local file was Saved.
   * @param fileURL
   */
  public void localFileSaved(URL fileURL) {
    try {
      if(aiActionsManager.isAdditionalActionsFile(URLUtil.getAbsoluteFileFromFileUrl(fileURL))) {
        reloadLocalActionsTimer.restart();
      }
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }
  
  /**
   * Creates the Timer for reloading the custom Actions.
   */
  void createReloadCustomActionsTimer() {
    reloadLocalActionsTimer = new SwingTimer(400);

    reloadLocalActionsTimer.setActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        loadAiActions(true);
      }
    });
  }

  /**
   * Check the License for direct connection.
   * 
   * @throws InvalidLicenseException When license is not valid.
   */
  public void checkDirectConnectionLicense() throws InvalidLicenseException {
    licenseManager.checkDirectConnectionLicense();
  }

  /**
   * Load the custom Actions.
   */
  @Override
  public void loadCustomActions() {
    // Only the custom actions are refreshed.
    loadAiActions(true);
  }

  /**
   * Force load all the actions, local or remote.
   */
  public void forceLoadAllAiActions() {
    loadAiActions(false);
  }
}
