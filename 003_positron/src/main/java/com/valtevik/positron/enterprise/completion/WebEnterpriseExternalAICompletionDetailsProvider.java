package com.valtevik.positron.enterprise.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.core.AICompletionResponse;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.ExternalAICompletionDetailsProvider;
import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;
import com.valtevik.positron.enterprise.EnterpriseInfoProvider;
import com.valtevik.positron.enterprise.licenseserver.LicenseServerChecker;
import com.valtevik.positron.enterprise.licenseserver.PositronLicenseServerResponseCode;
import com.valtevik.positron.enterprise.options.OptionsUtil;
import com.valtevik.positron.plugin.actions.WebAdditionalActionsProvider;
import com.valtevik.positron.plugin.util.ActionsUtil;
import com.valtevik.positron.plugin.util.WebSessionIdSetter;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * A version of {@link ExternalAICompletionDetailsProvider} that also checks on every request
 * that the current instance has Positron Assistant access.
 * 
 */
public class WebEnterpriseExternalAICompletionDetailsProvider extends ExternalAICompletionDetailsProvider {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(WebEnterpriseExternalAICompletionDetailsProvider.class);
  
  /**
   * Provider of additional actions.
   */
  private AdditionalActionsProvider additionalActionsProvider = new WebAdditionalActionsProvider();
  
  /**
   * Current WA user.
   */
  private String currentWebAuthorUser;
  
  /**
   * Current WA session ID.
   */
  private String sessionID;
  
  /**
   * Constructor.
   * 
   * @param connector               The AI connector.
   * @param proxyDetailsProvider    The proxy details provider.
   * @param currentWebAuthorUser    The current logged WA user.
   * @param sessionID               The WA session ID.
   */
  public WebEnterpriseExternalAICompletionDetailsProvider(
      AIConnector connector,
      ProxyDetailsProvider proxyDetailsProvider,
      String currentWebAuthorUser,
      String sessionID) {
    super(connector, proxyDetailsProvider);
    this.currentWebAuthorUser = currentWebAuthorUser;
    this.sessionID = sessionID;
  }
  
  @Override
  public AICompletionResponse executeAction(AIActionDetails action, List<Message> messages,
      Map<String, String> params)
      throws CannotComputeCompletionDetailsException, StoppedByUserException, InvalidMessageException {
    // Each entry point checks the license before delegating, so a request without access fails
    // before reaching the connector.
    checkLicense();
    return super.executeAction(action, messages, params);
  }

  @Override
  public AICompletionStreamResponse executeActionIncremental(AIActionDetails action,
      List<Message> messages, Map<String, String> params)
      throws CannotComputeCompletionDetailsException, InvalidMessageException {
    checkLicense();
    return super.executeActionIncremental(action, messages, params);
  }

  /**
   * No error links are offered in this context.
   */
  public Map<String, String> computeErrorLink(Throwable t) {
    return Collections.emptyMap();
  }

  protected String getConfigurationErrorMessageHintTag() {
    // Translation key for the hint shown with configuration errors.
    return "Unable_to_connect_ai_service_reason_Contact_admin";
  }
  
  /**
   * Check whether we have Positron Assistant enabled at the moment, if not, exceptions will
   * be thrown.
   * 
   * @throws CannotComputeCompletionDetailsException thrown if this instance does not have permissions for Positron Assistant.
   */
  private void checkLicense() throws CannotComputeCompletionDetailsException {
    // The license server is queried on every request for the current user, so a revoked allocation
    // takes effect on the next call.
    PositronLicenseServerResponseCode lsResponse = LicenseServerChecker.checkLicenseNow(currentWebAuthorUser);
    
    // If the license server is not used, the product license is checked
    if (lsResponse == PositronLicenseServerResponseCode.LICENSE_SERVER_VALIDATION_NOT_USED) {
      // Without a license server, access falls back to the components of the product license.
      boolean licensedThroughoutWebAuthorLicense = EnterpriseInfoProvider.isLicensed();
      if (!licensedThroughoutWebAuthorLicense) {
        throw new CannotComputeCompletionDetailsException("Oxygen AI Positron Assistant Enterprise is not supported by your current license.");
      }
    } else if (lsResponse != PositronLicenseServerResponseCode.GRANTED) {
      String message = null;
      
      // GRANTED never reaches this switch. Known failures get a translated message; any other code
      // is reported by its toString text.
      switch (lsResponse) {
      case REJECTED:
        message = Translator.getInstance().getTranslation("Could_not_allocate_license_for_user");
        break;
        case UNABLE_TO_CONNECT_LS:
          message = Translator.getInstance().getTranslation("Could_not_connect_to_positron_license_server");
          break;
          case INVALID_LICENSE:
            message = Translator.getInstance().getTranslation("Could_not_obtain_suitable_license");
            break;
        default:
          message = lsResponse.toString();
          break;
      }
      
      throw new CannotComputeCompletionDetailsException(message);
    }
  }

  public List<Message> expandEditorVariables(List<Message> originalMessages, String actionId)
      throws CannotComputeCompletionDetailsException {
    // Attachments are resolved in the context of this session's ID.
    return MessageAttachmentUtils.expandAttachments(originalMessages, new WebSessionIdSetter(sessionID), null);
  }

  @Override
  public List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException {
    // Order matters: user exclusions are applied before duplicates are merged, and every action
    // with an excluded ID is removed.
    List<AIActionDetails> actions = collectAllActions(false);
    
    removeActionsExcludedByUser(actions);
    return promoteByFilteringUserActionsOverBuiltinActionWithSameId(actions);
  }
  
  /**
   * For the options UI: user exclusions are kept so excluded actions can still be listed, and
   * PSEUDO actions are dropped.
   */
  public List<AIActionDetails> requestSupportedActionsForFiltering(boolean forceLoadDefaultActions) {
    try {
      List<AIActionDetails> actions = new ArrayList<>();
      actions.addAll(collectAllActions(forceLoadDefaultActions));
      actions.removeIf(t -> t.getComputedType() == ActionType.PSEUDO);
      return promoteByFilteringUserActionsOverBuiltinActionWithSameId(actions);
    } catch (CannotComputeCompletionDetailsException | StoppedByUserException e) {
      // Loading failures are logged only at debug level; the UI then gets an empty list.
      if (log.isDebugEnabled()) {
        log.debug("Cannot load all actios to present in UI.", e);
      }
      return Collections.emptyList();
    }
  }

  /**
   * Collects all the actions for options purposes.
   * 
   * @param forceDefaultActions if <code>true</code> default actions will always be loaded
   * 
   * @return The list of actions.
   * 
   * @throws CannotComputeCompletionDetailsException When a problem occurs.
   * @throws StoppedByUserException When the user stopped the operation.
   */
  private List<AIActionDetails> collectAllActions(boolean forceDefaultActions) throws CannotComputeCompletionDetailsException, StoppedByUserException {
    // Copied into a new list because the result is modified below.
    List<AIActionDetails> actions = new ArrayList<>(super.requestActions());
    if (!shouldLoadDefaultActions() && !forceDefaultActions) {
      // With default actions disabled, only the PSEUDO entries from the base provider are kept.
      actions.removeIf(a -> !ActionType.PSEUDO.equals(a.getComputedType()));
    }
    List<AIActionDetails> supportedActions = ActionsUtil.excludeNotSupportedActions(actions);
    // Additional actions are appended after the built-in filtering, so excludeNotSupportedActions
    // does not apply to them. Being last also gives them priority when IDs are merged.
    supportedActions.addAll(additionalActionsProvider.getActions());
    
    return supportedActions;
  }
  
  /**
   * Given a list of actions, removes the ones marked to be ignored by the current Positron Assistant preferences. 
   * 
   * @param actions Actions including ignored ones.
   */
  private static void removeActionsExcludedByUser(List<AIActionDetails> actions) {
    ExcludedPositronActions filteredActions = new ExcludedPositronActions(
        PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption("oxygen.positron.plugin.ignore.actions", ""));
    // Removing through the iterator avoids ConcurrentModificationException while looping.
    for (Iterator<AIActionDetails> iterator = actions.iterator(); iterator.hasNext(); ) {
      AIActionDetails action = iterator.next();
      if (filteredActions.isExcludedAction(action.getId())) {
        iterator.remove();
      }
    }
  }

  /**
   * If the framework loaded alternative actions, put user definitions instead
   * 
   * @param actions Positron actions.
   * 
   * @return Actions adjusted by priority.
   */
  private static List<AIActionDetails> promoteByFilteringUserActionsOverBuiltinActionWithSameId(List<AIActionDetails> actions) {
    // The last action with a given ID wins but keeps the position of the first one. For example,
    // [A(built-in), B, A(user)] becomes [A(user), B].
    return actions
        .stream()
        .collect(Collectors.toMap(
            AIActionDetails::getId,
            action -> action,
            (existing, replacement) -> replacement, LinkedHashMap::new))
        .values()
        .stream()
        .collect(Collectors.toList());
  }
  
  /**
   * @return <code>true</code> When the default actions should be loaded.
   */
  private static boolean shouldLoadDefaultActions() {
    // Default actions load when the option is unset.
    return OptionsUtil.parseBooleanOption(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.load.default.actions", Boolean.toString(true)));
  }
}
