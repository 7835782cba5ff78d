package com.valtevik.positron.core.actions.loader;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.StatusPresenter;
import com.valtevik.positron.core.actions.types.ActionInteractorFactory;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.actions.types.PositronAICreateDocumentAction;
import com.valtevik.positron.core.actions.types.PositronAIFixAction;
import com.valtevik.positron.core.actions.types.PositronAIGenerateContentFromContextAction;
import com.valtevik.positron.core.actions.types.PositronAIInsertFragmentForLeftSuggestionAction;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.ServerRequestListener;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.interactions.DocumentContentExtractor;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.DocumentMatcherUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.concurrent.Semaphore;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Manages the loading and initialization of completion actions.
 * This class is responsible for retrieving actions from the server, processing them,
 * and preparing them for use in the editor.
 */
public class CompletionActionsManager implements OperationSemaphoreHandler, DefaultActionInteractorProvider {
  /**
   * Logger
   */
  private static final Logger logger = LoggerFactory.getLogger(CompletionActionsManager.class.getName());
  /**
   * Disallows multiple AI Assistant operations to run concurrently.
   */
  private final Semaphore operationInProgress = new Semaphore(1);
  
  /**
   * Keep the last loaded predefined actions.
   */
  private List<AIActionDetails> lastServerActions = new ArrayList<>();
  
  /**
   * The list with the completion action details we received from server (predefined actions)
   * and the additional actions.
   */
  private List<AIActionDetails> completionActionsDetails = new ArrayList<>();
  
  /**
   * List with completion actions loaded for the current active editor
   */
  private List<PositronAIActionBase> completionActions = new ArrayList<>();
  
  
  /**
   * The list with the pseudo-action details we provided (pseudo-actions)
   */
  private List<AIActionDetails> pseudoActionsDetails = new ArrayList<>();
  
  /**
   * The pseudo-actions which must be shown in the default context menu.
   */
  private List<PositronAIActionBase> pseudoActions = new ArrayList<>();
  
  /**
   * Presenter to handle messages sent by an action
   */
  private StatusPresenter messagePresenter;
  
  /**
   * Options storage to store/load options for and from.
   */
  private final WSOptionsStorage optionsStorage;
  
  /**
   * Additional actions provider.
   */
  private final AdditionalActionsProvider additionalActionsProvider;
  
  /**
   * Provides AI chat completion capabilities.
   */
  private PositronAICompletionDetailsProvider aiCompletionProvider;
  
  /**
   * Presenter that communicates the running operations status.
   */
  private OperationProgressPresenter operationsStatusPresenter;
  
  /**
   * Listener for reload event.
   */
  private ReloadActionsListener reloadActionListener;

  /**
   * Used for immediate loading.
   */
  private ContentInserter lastContentInserter;
  /**
   * Remembered together with lastContentInserter, so a background reload in loadAiActions binds
   * the new actions to the current editor.
   */
  private DocumentContentExtractor lastPrefixExtractor;

  /**
   * Used for launching chat interactions
   */
  private ChatInteractor chatInteractor;
  
  /**
   * Provides access to some default action.
   */
  private DefaultActionInteractor defaultActionInteractor;

  /**
   * Lock to prevent multiple updates to actions and pseudo-actions lists.
   */
  private final Lock lock = new ReentrantLock();
  
  /**
   *  Provides user input.
   **/
  private final IUserInputProvider userInputProvider;
  
  /**
   * Provides document creation capabilities.
   */
  private final IDocumentCreator documentCreator;
  /**
   * Prompts a credits check system.
   */
  private final CreditsUsageNotifier creditsNotifier;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspace             Plugin workspace access.
   * @param messagePresenter            Sends messages to users.
   * @param chatInteractor              Used to interact with chat.
   * @param aiCompletionProvider        Provides chat completion capabilities.
   * @param operationsStatusPresenter   Presenter that communicates the running operations status
   * @param additionalActionsProvider   Loads additional actions.
   * @param userInputProvider           Offers user inputs.
   * @param documentCreator             Provides document creation capabilities.
   * @param creditsNotifier             Prompts a credits check system.
   */
  public CompletionActionsManager(
     StandalonePluginWorkspace pluginWorkspace,
     StatusPresenter messagePresenter,
     ChatInteractor chatInteractor,
     PositronAICompletionDetailsProvider aiCompletionProvider,
     OperationProgressPresenter operationsStatusPresenter,
     AdditionalActionsProvider additionalActionsProvider,
     IUserInputProvider userInputProvider, 
     IDocumentCreator documentCreator, 
     CreditsUsageNotifier creditsNotifier)
  {
    this.additionalActionsProvider = additionalActionsProvider;
    this.optionsStorage = pluginWorkspace.getOptionsStorage();
    this.messagePresenter = messagePresenter;
    this.chatInteractor = chatInteractor;
    this.aiCompletionProvider = aiCompletionProvider;
    this.operationsStatusPresenter = operationsStatusPresenter;
    this.userInputProvider = userInputProvider;
    this.documentCreator = documentCreator;
    this.creditsNotifier = creditsNotifier;
    
    // Create actions on startup.
    loadActions(null, null);
    // On startup the details lists are still empty, so no actions are created here. The call still
    // matters because loadActions creates defaultActionInteractor, which
    // setCompletionImplementation dereferences without a null check.
    loadPseudoActions(null, null);
  }
  
  /**
   * Set the reload actions listener.
   * 
   * @param reloadActionListener The listener.
   */
  public void setReloadActionListener(ReloadActionsListener reloadActionListener) {
    this.reloadActionListener = reloadActionListener;
  }
  
  /**
   * Load the actions from the completion action details for the given editor implementations.
   * 
   * @param completionInserter     Completion inserter.
   * @param prefixExtractor        Prefix extractor.
   */
  private void loadActions(
      ContentInserter completionInserter, 
      DocumentContentExtractor prefixExtractor) 
  {
    lastContentInserter = completionInserter;
    lastPrefixExtractor = prefixExtractor;
    logger.debug("Load actions internal.");
    completionActions.clear();
    for (AIActionDetails actionDetails : this.completionActionsDetails) {

      // Each action gets its own interactor built from its details.
      PositronAIActionBase completionAction = createAction(ActionInteractorFactory.createActionInteractor(actionDetails, documentCreator));
      
      completionAction.setCompletionImplementation(
          completionInserter, 
          prefixExtractor, 
          userInputProvider);
      
      String actionFramework = actionDetails.getFramework();
      // The action is created and bound even when the framework check rejects it. It is simply not
      // kept for this editor.
      if (DocumentMatcherUtil.shouldAddAction(completionInserter, actionFramework)) {
        completionActions.add(completionAction);
      }
    }
    
    // A new default interactor is created on every load. Callers that kept the previous instance
    // from getDefaultActionInteractor hold a different object, bound to the old inserter.
    defaultActionInteractor = new DefaultActionInteractor(null);
    defaultActionInteractor.setCompletionInserter(completionInserter);
    defaultActionInteractor.setDocumentExtractor(prefixExtractor);
  }

  private PositronAIActionBase createAction(BaseActionInteractor actionInteractor) {
    AIActionDetails actionDetails = actionInteractor.getActionDetails();
    PositronAIActionBase completionAction = null; 
    // The order of these checks decides the type when several flags hold. Creating a new document
    // wins over inserting a fragment for a left suggestion, which wins over
    // GENERATE_CONTENT_FROM_CONTEXT. Anything else becomes a plain action. Passing this as the
    // semaphore handler makes every action share the single-permit operationInProgress semaphore.
    if (actionDetails.shouldCreateNewDocument()) {
      completionAction = 
          new PositronAICreateDocumentAction(
              actionInteractor, 
              this.aiCompletionProvider, 
              messagePresenter, 
              chatInteractor, 
              this, 
              operationsStatusPresenter,
              documentCreator,
              creditsNotifier);
    } else if (actionDetails.isInsertingFragmentForLeftSuggestion()) {
      completionAction = 
          new PositronAIInsertFragmentForLeftSuggestionAction(
              actionInteractor,
              this.aiCompletionProvider, 
              messagePresenter, 
              chatInteractor, 
              this, 
              operationsStatusPresenter,
              creditsNotifier);
    } else if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == actionDetails.getType()) {
      completionAction = 
          new PositronAIGenerateContentFromContextAction(
              actionInteractor,
              this.aiCompletionProvider, 
              messagePresenter, 
              chatInteractor, 
              this, 
              operationsStatusPresenter,
              creditsNotifier);
    } else {
      completionAction = 
          new PositronAIActionBase(
              actionInteractor,
              this.aiCompletionProvider, 
              messagePresenter, 
              chatInteractor, 
              this, 
              operationsStatusPresenter,
              creditsNotifier);
    }
    return completionAction;
  }
  
  /**
   * @return All currently loaded actions. 
   */
  public List<PositronAIActionBase> getCompletionActions(){
    // Returns a copy. Later reloads do not change it, and changes made by the caller do not reach
    // the internal list.
    return new ArrayList<>(this.completionActions);
  }
  
  /**
   * Set the completion implementations for all actions.
   * 
   * @param completionInserter     Completion inserter.
   * @param prefixExtractor        Prefix extractor.
   */
  public void setCompletionImplementation(
      ContentInserter completionInserter, 
      DocumentContentExtractor prefixExtractor) 
  {
    lock.lock();
    try {
      for(PositronAIActionBase action : this.completionActions) {
        action.setCompletionImplementation(
            completionInserter, 
            prefixExtractor,
            userInputProvider);
      }
      for(PositronAIActionBase action : this.pseudoActions) {
        action.setCompletionImplementation(
            completionInserter, 
            prefixExtractor,
            userInputProvider);
      }
      this.defaultActionInteractor.setCompletionInserter(completionInserter);
      // Only a complete inserter and extractor pair rebuilds the lists, since the framework filter
      // in loadActions depends on the inserter. With either one null, the existing actions are only
      // rebound above: the list is not refiltered and the listener is not told.
      if (null != completionInserter && null != prefixExtractor) {
        loadActions(completionInserter, prefixExtractor);
        loadPseudoActions(completionInserter, prefixExtractor);
        //inform subscribers that we reloaded actions.
        Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
      }
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public Semaphore getOperationInProgressSemaphore() {
    // The single-permit semaphore shared by every action this manager creates.
    return this.operationInProgress;
  }
  
  /**
   * Load AI actions from the server.
   * 
   * @param requestListener               Listener that notifies when the request starts and when it ends.
   * @param shouldRequestOnlyLocalAction  Decides if we should request the loading of predefined actions from server
   */
  public void loadAiActions(
      final ServerRequestListener requestListener,
      final boolean shouldRequestOnlyLocalAction) 
  {
    // Runs on its own thread and returns at once. The lock keeps two reloads from replacing the
    // details and action lists at the same time. beforeRequestStarted is called only once the lock
    // is held.
    new Thread(new Runnable() {
      @Override
      public void run() {
        lock.lock();
        try {
          // Request loading started
          requestListener.beforeRequestStarted();
          List<AIActionDetails> serverActions; 
          // A local-only reload reuses the server list from the last server load instead of
          // calling the server. Before any server load that list is empty, so only the additional
          // actions remain.
          if (shouldRequestOnlyLocalAction) {
            serverActions = lastServerActions;
          } else {
            serverActions = new ArrayList<>(
                removeDuplicatedActions(
                    aiCompletionProvider.requestActions()));
            // Keeps the deduplicated copy so later local-only reloads can reuse it.
            lastServerActions = serverActions;
          }
          
          // Additional actions are deduplicated separately from the server ones. Duplicates across
          // the two lists are resolved later by the override rule.
          List<AIActionDetails> additionalActions = 
              new ArrayList<>(
                  removeDuplicatedActions(
                      additionalActionsProvider.getActions().stream()
                      .map(AIActionDetails.class::cast)
                      .collect(Collectors.toList())));
          
          // Compute action details from server actions and additional actions
          completionActionsDetails = 
              computeCompletionActionsDetails(
                  serverActions, 
                  additionalActions);
          pseudoActionsDetails = 
              computePseudoActionsDetails(
                  serverActions, 
                  additionalActions);
          
          
          // Load actions for the current editor.
          loadActions(lastContentInserter, lastPrefixExtractor);
          loadPseudoActions(lastContentInserter, lastPrefixExtractor);
          //inform subscribers that we reloaded actions.
          Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
        } catch(StoppedByUserException ex) {
          // Stopped by the user.
          // - leave silent.
        } catch (CannotComputeCompletionDetailsException e) {
          // Only a failure to compute details is reported. A stop by the user ends silently, and
          // requestEnded still runs in the finally block in both cases.
          requestListener.requestFailed(new ServerRequestException(e.getMessage(), true));
        } finally {
          lock.unlock();
          // Request loading finished (with success, or with errors, but finished at least).
          requestListener.requestEnded();
        }
      }
    }).start();
  }
  
  /**
   * Compute the action details from the server actions and the additional actions based on preferences.
   * 
   * @param serverActions                   Server actions details
   * @param additionalActions               Additional actions details
   * @return The completion actions details list.
   */
  List<AIActionDetails> computeCompletionActionsDetails(
      List<AIActionDetails> serverActions,
      List<AIActionDetails> additionalActions) 
  {
    List<AIActionDetails> toReturnActions = new ArrayList<>();
    
    // When the option is absent it defaults to "true". When it is false, server actions are
    // dropped and only additional non-pseudo actions remain.
    if (Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.load.default.actions", 
        String.valueOf(Boolean.TRUE)))) {
      toReturnActions.addAll(
          serverActions.stream()
            .filter(actionDetails -> !actionDetails.isPseudoAction())
            .collect(Collectors.toList()));
    }
    
    // Filter actions that have the same ID as those in the additional list
    additionalActions.forEach(action -> 
        toReturnActions.removeIf(actionDetails -> Objects.equals(action.getId(), actionDetails.getId())));
    
    // Add all additional actions to the final list
    additionalActions.stream()
      .filter(actionDetails -> !actionDetails.isPseudoAction())
      .forEach(toReturnActions::add);
    
    return toReturnActions;
  }
  
  /**
   * Compute the pseudo-action details from the server actions and the additional actions.
   * 
   * @param serverActions                   Server actions details
   * @param additionalActions               Additional actions details
   * @return The pseudo-actions details list.
   */
  List<AIActionDetails> computePseudoActionsDetails(List<AIActionDetails> serverActions,List<AIActionDetails> additionalActions) {
    List<AIActionDetails> toReturnActions = new ArrayList<>();
    
    // Pseudo-actions received from the server.
    toReturnActions.addAll(
        serverActions.stream()
          .filter(AIActionDetails::isPseudoAction)
          .collect(Collectors.toList()));
    
    // Filter actions that have the same ID as those in the additional list
    additionalActions.forEach(action -> 
        toReturnActions.removeIf(actionDetails -> 
        Objects.equals(action.getId(), actionDetails.getId())));
    
    // Add all additional pseudo-actions to the final list
    additionalActions.stream()
      .filter(AIActionDetails::isPseudoAction)
      .forEach(toReturnActions::add);
    
    return  toReturnActions;
  }
  
  /**
   * Remove duplicated actions by ID.
   * 
   * @param completionActionsDetails     actions details, possible with duplicates
   * @return The actions details without duplicates.
   */
  Collection<AIActionDetails> removeDuplicatedActions(List<AIActionDetails> completionActionsDetails) {
    // The first occurrence of an ID wins, and later ones are logged and dropped. For example, [x,
    // y, x] gives [x, y]. The HashSet also accepts a null ID, so a second null-ID entry counts as
    // a duplicate.
    Set<String> addedActions = new HashSet<>();
    List<AIActionDetails> uniqueActions = new ArrayList<>();
    completionActionsDetails.forEach(actionDetails -> {
      if (addedActions.contains(actionDetails.getId())) {
        logger.error("Duplicated action ID: {}", actionDetails.getId());
      } else {
        uniqueActions.add(actionDetails);
        addedActions.add(actionDetails.getId());
      }
    });
    return uniqueActions;
  }

  /**
   * Clear all actions and pseudo-actions.
   */
  public void clearActions() {
    // The details are cleared too, so a later loadActions creates nothing until loadAiActions
    // recomputes them. lastServerActions is kept, so a local-only reload can bring the server
    // actions back.
    completionActionsDetails.clear();
    completionActions.clear();
    pseudoActionsDetails.clear();
    pseudoActions.clear();
    
    // Reload actions to update UI.
    Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
  }

  /**
   * @return {@link DefaultActionInteractor} that can be customized externally, for arbitrary prompts.
   */
  @Override
  public DefaultActionInteractor getDefaultActionInteractor() {
    return defaultActionInteractor;
  }
  
  /**
   * @return the list of loaded pseudoActions.
   */
  public List<PositronAIActionBase> getPseudoActions() {
    return pseudoActions;
  }
  
  /**
   * @param actionId the ID of the wanted pseudo-action.
   * @return the loaded {@link AIActionDetails} corresponding to the provided actionId or {@code null}.
   */
  public AIActionDetails getPseudoActionDetailsByID(String actionId) {
    // Returns the first match, or null when none matches. A null actionId matches details whose ID
    // is null.
    return pseudoActionsDetails.stream()
        .filter(action -> Objects.equals(action.getId(), actionId))
        .findFirst()
        .orElse(null);
  }
  
  /**
   * @return the list of loaded actionsDetails.
   */
  public List<AIActionDetails> getCompletionActionsDetails(){
    return completionActionsDetails;
  }
  
  /**
   * Load the pseudo-actions contained in the pseudoActionsDetails list
   * 
   * @param completionInserter     Completion inserter.
   * @param prefixExtractor        Prefix extractor.
   */
  private void loadPseudoActions(
      ContentInserter completionInserter, 
      DocumentContentExtractor prefixExtractor) 
  {
    this.pseudoActions.clear();
    lastContentInserter = completionInserter;
    for (AIActionDetails actionDetails : this.pseudoActionsDetails) {
      PositronAIActionBase completionAction = null;
      BaseActionInteractor actionInteractor = ActionInteractorFactory.createActionInteractor(actionDetails, documentCreator);
      
      // Only these two pseudo-action IDs get an action object. Any other pseudo-action details
      // stay in pseudoActionsDetails and can still be found through getPseudoActionDetailsByID.
      if ("pseudoaction.quick.fix".equals(actionDetails.getId())) {
        completionAction = 
            new PositronAIFixAction(
                actionInteractor,
                aiCompletionProvider, 
                messagePresenter, 
                chatInteractor, 
                this, 
                operationsStatusPresenter,
                creditsNotifier);
      } else if ("pseudoaction.chat.message".equals(actionDetails.getId())) {
        completionAction = 
            new PositronAIActionBase(
                actionInteractor,
                this.aiCompletionProvider, 
                messagePresenter, 
                chatInteractor, 
                this, 
                operationsStatusPresenter,
                creditsNotifier);
      }
      
      if (completionAction != null) {
        // If the action was created, init it and save it.
        completionAction.setCompletionImplementation(
            completionInserter, 
            prefixExtractor, 
            userInputProvider);
        pseudoActions.add(completionAction);
      }
    }
  }
  
  /**
   * @param jsonFile  File to test if it is found in additional actions locations
   * @return {@code true} if the JSON file is found in an additional actions location.
   */
  public boolean isAdditionalActionsFile(File jsonFile) {
    return additionalActionsProvider.isFileFromAdditionalActionsFolder(jsonFile);
  }
}
