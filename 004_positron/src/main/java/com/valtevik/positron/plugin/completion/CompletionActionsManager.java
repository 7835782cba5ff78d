package com.valtevik.positron.plugin.completion;

import com.valtevik.positron.actions.RecentlyUsedActionsOptionsStorageUtil;
import com.valtevik.positron.actions.TranslationActionCustomizer;
import com.valtevik.positron.core.AIActionsProvider;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.PositronActionsProvider;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.actions.types.ActionInteractorFactory;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.actions.types.CreateTopicsAction;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.actions.types.PositronAICreateDocumentAction;
import com.valtevik.positron.core.actions.types.PositronAIFixAction;
import com.valtevik.positron.core.actions.types.PositronAIGenerateContentFromContextAction;
import com.valtevik.positron.core.actions.types.PositronAIInsertCommentAction;
import com.valtevik.positron.core.actions.types.PositronAIInsertFragmentForLeftSuggestionAction;
import com.valtevik.positron.core.actions.types.PositronAIPromptUserAction;
import com.valtevik.positron.core.actions.types.PositronCopilotProcessContentBasedOnUserInstructionsAction;
import com.valtevik.positron.core.actions.types.PositronDocumentationDraftAction;
import com.valtevik.positron.core.actions.types.PositronResolveCommentsAction;
import com.valtevik.positron.core.actions.types.PositronUpdateDocumentBasedOnImagesAction;
import com.valtevik.positron.core.actions.types.PreActionListener;
import com.valtevik.positron.core.actions.validation.AIContentAppliedListener;
import com.valtevik.positron.core.auth.requests.ServerRequestListener;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.ActionMatcherUtil;
import com.valtevik.positron.plugin.AIActionsInfoProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.concurrent.Semaphore;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Manages the completion actions.
 */
public class CompletionActionsManager 
    implements 
      OperationSemaphoreHandler, 
      DefaultActionInteractorProvider, 
      AIActionsProvider,
      PositronActionsProvider {
  
  /**
   *  Provider for the internal AI information.
   */
  private static final AIActionsInfoProvider aiActionsInfoProvider = AIActionsInfoProvider.getInstance();
  /**
   * Logger for debugging.
   */
  private static final Logger logger = LoggerFactory.getLogger(CompletionActionsManager.class.getName());
  
  /**
   * Flag for an currently processed command.
   */
  private final Semaphore operationInProgress = new Semaphore(1);
  
  /**
   * Last list of loaded actions from AI server.
   */
  private List<AIActionDetails> lastBuiltInActions = new ArrayList<>();
  /**
   * Actions to be loaded when side-view is opened.
   */
  private List<AIActionDetails> visibleFromSideViewCompletionActionsDetails = new ArrayList<>();
  /**
   * Actions to be loaded when side-view is opened.
   */
  private List<PositronAIActionBase> visibleFromSideViewCompletionActions = new ArrayList<>();
  /**
   * Pseudo-actions that help grouping other actions 
   */
  private List<AIActionDetails> pseudoActionsDetails = new ArrayList<>();
  /**
   * List of pseudo actions
   */
  private List<PositronAIActionBase> pseudoActions = new ArrayList<>();
  /**
   * List of actions to be executed even if the side-view is not opened
   */
  private List<PositronAIActionBase> hiddenFromSideViewCompletionActions = new ArrayList<>();
  /**
   * Message presenter.
   */
  private MessagePresenter messagePresenter;
  /**
   * The storage used for options. 
   */
  private final WSOptionsStorage optionsStorage;
  /**
   * Loader for additional AI actions.
   */
  private final AdditionalActionsProvider additionalActionsProvider;
  /**
   * Delegate used for AI request.
   */
  private AICompletionDetailsProvider aiCompletionProvider;
  /**
   * AI Operation progress presenter.
   */
  private OperationProgressPresenter operationsStatusPresenter;
  /**
   * List containing listeners of actions reloading
   */
  private List<ReloadActionsListener> reloadActionListeners = new ArrayList<>();
  /**
   * Last ContentInserter used for complete action.
   */
  private ContentInserter lastContentInserter;
  /**
   * The last Prefix extractor used.
   */
  private DocumentContentInteractor lastPrefixExtractor;
  /**
   * Chat Interactor
   */
  private ChatInteractor chatInteractor;
  /**
   * Default document insertion action interactor.
   */
  private DefaultActionInteractor defaultActionInteractor;
  /**
   * Lock used to synchronise operations.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * User Input provider.
   */
  private final IUserInputProvider userInputProvider;
  /**
   * Document creator.
   */
  private final IDocumentCreator documentCreator;
  /**
   * Content applied listener.
   */
  private AIContentAppliedListener aiContentAppliedListener;

  /**
   * Constructor.
   * 
   * @param pluginWorkspace            Plugin workspace.
   * @param messagePresenter           Message presenter.
   * @param chatInteractor             Chat interactor.
   * @param aiCompletionProvider       Completion details provider.
   * @param operationsStatusPresenter  Operation progress presenter.
   * @param additionalActionsProvider  Additional actions provider.
   * @param userInputProvider          The user input provider.
   * @param documentCreator            The document creator.
   * @param contentAppliedListener     The content applied listener.
   */
  public CompletionActionsManager(
      PluginWorkspace pluginWorkspace,
      MessagePresenter messagePresenter, 
      ChatInteractor chatInteractor, 
      AICompletionDetailsProvider aiCompletionProvider,
      OperationProgressPresenter operationsStatusPresenter,
      AdditionalActionsProvider additionalActionsProvider,
      IUserInputProvider userInputProvider,
      IDocumentCreator documentCreator,
      AIContentAppliedListener contentAppliedListener) {
    this.additionalActionsProvider = additionalActionsProvider;
    this.optionsStorage = pluginWorkspace.getOptionsStorage();
    this.messagePresenter = messagePresenter;
    this.chatInteractor = chatInteractor;
    this.aiCompletionProvider = aiCompletionProvider;
    this.operationsStatusPresenter = operationsStatusPresenter;
    this.userInputProvider = userInputProvider;
    this.documentCreator = documentCreator;
    this.aiContentAppliedListener = contentAppliedListener;

    // At construction the details lists are still empty, so no actions are built. The call still
    // matters because it creates the default interactor that getDefaultActionInteractor and
    // setCompletionImplementation expect to be non-null.
    loadActions(null, null);
    loadPseudoActions(null, null);
  }
  
  /**
   * @return The completion details provider.
   */
  public AICompletionDetailsProvider getCompletionDetailsProvider() {
    return aiCompletionProvider;
  }
  
  /**
   * Updates completion details provider object.
   * 
   * @param completionDetailsProvider The completion details provider.
   */
  public void updateCompletionDetailsProvider(AICompletionDetailsProvider completionDetailsProvider) {
    aiCompletionProvider = completionDetailsProvider;
    // Visible, pseudo and hidden actions receive the new provider, and actions built afterwards
    // use the new one.
    for (PositronAIActionBase action : visibleFromSideViewCompletionActions) {
      action.updateCompletionDetailsProvider(aiCompletionProvider);
    }
    for (PositronAIActionBase action : pseudoActions) {
      action.updateCompletionDetailsProvider(aiCompletionProvider);
    }
    for (PositronAIActionBase action : hiddenFromSideViewCompletionActions) {
      action.updateCompletionDetailsProvider(aiCompletionProvider);
    }
  }

  /**
   * @return The resolve comments action.
   */
  public Optional<PositronResolveCommentsAction> getHiddenFromSideViewResolveCommentsAction() {
    // A cached hidden action with this id is reused. Otherwise one is built from the loaded
    // details and cached until the next reload clears the hidden list.
    Optional<PositronAIActionBase> currentResolveCommentsAction = hiddenFromSideViewCompletionActions.stream().filter(act -> "action.resolve.comments".equals(act.getActionDetails().getId()))
        .findAny();
    PositronResolveCommentsAction resolveCommentsAction = null;
    if (currentResolveCommentsAction.isPresent()) {
      resolveCommentsAction = (PositronResolveCommentsAction) currentResolveCommentsAction.get();
    } else {
      // Pseudo details are searched before the visible ones. The visible list already drops
      // preference-excluded entries, so an excluded resolve-comments action yields an empty
      // Optional here.
      AIActionDetails actionDetails = retrieveAIAction("action.resolve.comments", Collections.emptyMap());
      if (actionDetails != null) {
        BaseActionInteractor actionInteractor = ActionInteractorFactory.createActionInteractor(actionDetails, documentCreator);
        actionInteractor.setContentChangedListener(aiContentAppliedListener);
        // The cast relies on createAction mapping this id to PositronResolveCommentsAction, which
        // happens only when the computed type matches none of the earlier type branches.
        resolveCommentsAction = (PositronResolveCommentsAction) createAction(actionInteractor);
        // The new action uses the inserter and extractor remembered by the last loadActions call,
        // which may still be null before setCompletionImplementation runs.
        resolveCommentsAction.setCompletionImplementation(lastContentInserter, lastPrefixExtractor, userInputProvider);
        hiddenFromSideViewCompletionActions.add(resolveCommentsAction);
      }
    }

    return Optional.ofNullable(resolveCommentsAction);
  }

  /**
   * Add a listener to notify about the reloading of the actions
   * 
   * @param reloadActionListener The listener to add
   */
  public void addReloadActionListener(ReloadActionsListener reloadActionListener) {
    this.reloadActionListeners.add(reloadActionListener);
  }
  
  /**
   * Load actions.
   * @param contentInserter   The component that tells how to insert content in Oxygen.
   * @param prefixExtractor   Extracts the prefix to complete.
   */
  private void loadActions(ContentInserter contentInserter, DocumentContentInteractor prefixExtractor) {
    // These are remembered so that background reloads and lazily built hidden actions reuse the
    // current editor binding.
    lastContentInserter = contentInserter;
    lastPrefixExtractor = prefixExtractor;
    logger.debug("Load actions internal.");
    visibleFromSideViewCompletionActions.clear();
    for (AIActionDetails detail : visibleFromSideViewCompletionActionsDetails) {
      BaseActionInteractor actionInteractor = ActionInteractorFactory.createActionInteractor(detail, documentCreator);
      actionInteractor.setContentChangedListener(aiContentAppliedListener);
      PositronAIActionBase completionAction = createAction(actionInteractor);
          
      // Set the "Translate" action customizer.
      if ("action.translate.to.lang".equals(detail.getId())) {
        completionAction.setActionCustomizer(new TranslationActionCustomizer());
      }
      // Set the action's completion implementation.
      completionAction.setCompletionImplementation(contentInserter, prefixExtractor, userInputProvider);
      // Default interactors also need the extractor set on the interactor itself, not just on the
      // action.
      if (actionInteractor instanceof DefaultActionInteractor) {
        DefaultActionInteractor defaultInteractor = (DefaultActionInteractor) actionInteractor;
        defaultInteractor.setDocumentExtractor(prefixExtractor);
      }
      
      // Every detail is turned into an action, but only those that ActionMatcherUtil accepts for
      // this inserter are kept for the side view.
      if (ActionMatcherUtil.shouldAddAction(contentInserter, detail)) {
        visibleFromSideViewCompletionActions.add(completionAction);
      }
    }
    
    // A fresh default interactor replaces the previous one on every load. References held from
    // before keep the old instance.
    defaultActionInteractor = new DefaultActionInteractor(null);
    defaultActionInteractor.setCompletionInserter(contentInserter);
    defaultActionInteractor.setDocumentExtractor(prefixExtractor);
    defaultActionInteractor.setContentChangedListener(aiContentAppliedListener);
  }

  /**
   * Creates an action based on the interactor.
   * @param actionInteractor The action interactor.
   * @return The action corresponding to the interactor.
   */
  private PositronAIActionBase createAction(BaseActionInteractor actionInteractor) {
    AIActionDetails detail = actionInteractor.getActionDetails();
    PositronAIActionBase completionAction = null;

    ActionType actionType = detail.getComputedType();
    // Branch order decides the class and the first match wins. PROMPT_USER with id
    // "action.create.ai.topics" becomes CreateTopicsAction. INSERT_SCHEMA_AWARE gets the comment
    // action only for "action.document.code". Resolve-comments is matched by id only after all
    // type checks fail. Anything else becomes the base class.
    if (actionType == ActionType.GENERATE_DOCUMENTATION_DRAFT) {
     // Only this action type receives the document creator.
     completionAction = new PositronDocumentationDraftAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter, documentCreator);
    } else if (actionType == ActionType.UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES) {
     completionAction = new PositronUpdateDocumentBasedOnImagesAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    } else if (actionType == ActionType.CREATE_NEW_DOCUMENT_FROM_TEXT) {
      completionAction = new PositronAICreateDocumentAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    } else if (actionType == ActionType.PROMPT_USER) {
      if ("action.create.ai.topics".equals(detail.getId())) {
        completionAction = new CreateTopicsAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
      } else {
        completionAction = new PositronAIPromptUserAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
      }
    } else if (actionType == ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT) {
      completionAction = new PositronAIInsertFragmentForLeftSuggestionAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);    
    } else if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == actionType) {
      completionAction = new PositronAIGenerateContentFromContextAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    } else if (ActionType.INSERT_SCHEMA_AWARE == actionType && "action.document.code".equals(detail.getId())) {
      completionAction = new PositronAIInsertCommentAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    } else if ("action.resolve.comments".equals(detail.getId())) {
      completionAction = new PositronResolveCommentsAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    } else {
      completionAction = new PositronAIActionBase(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
    }
    
    completionAction.setPreActionListener(new PreActionListener() {
      @Override
      public void actionAboutToBeExecuted(PositronAIActionBase action) {
        // Actions without details are never recorded as recently used.
        if (action.getActionDetails() != null) {
          // "Translate" submenu is handled as a special case.
          if (!action.getActionDetails().getId().equals("action.translate.to.lang")) {
            RecentlyUsedActionsOptionsStorageUtil.addToRecentlyUsedTheIdOfImmediatelyExecutingAction(action);
          }
        }
      }
    });
    
    return completionAction;
  }

  /**
   * @return the list of loaded completion actions.
   */
  public List<PositronAIActionBase> getCompletionActions() {
    // This returns a copy, so callers cannot change the internal list. The action objects
    // themselves are shared.
    return new ArrayList<>(visibleFromSideViewCompletionActions);
  }
  
  /**
   * Tells each action how to do async operations.
   * @param completionInserter Item that will apply completion.
   * @param prefixExtractor Item that will extract the document prefix.
   */
  public void setCompletionImplementation(
      ContentInserter completionInserter,
      DocumentContentInteractor prefixExtractor) {
    lock.lock();
    try {
      // These updates reach the current instances, but the reload below replaces visible and pseudo
      // actions with new ones built from the same inserter and extractor.
      visibleFromSideViewCompletionActions.forEach(updateCompletionImplementation(completionInserter, prefixExtractor));
    
      pseudoActions.forEach(updateCompletionImplementation(completionInserter, prefixExtractor));
    
      hiddenFromSideViewCompletionActions.forEach(updateCompletionImplementation(completionInserter, prefixExtractor));
    
      // The default interactor is also replaced by loadActions. This call only affects the instance
      // that callers may already hold.
      defaultActionInteractor.setCompletionInserter(completionInserter);
    
      // Now that the completion implementation is provided, the actions can be loaded.
    
      // Build the action using the interactors.
      loadActions(completionInserter, prefixExtractor);
      // Build the pseudo actions using the interactors.
      loadPseudoActions(completionInserter, prefixExtractor);
    
      // Hidden actions still point at the previous inserter. Dropping them makes
      // getHiddenFromSideViewResolveCommentsAction rebuild them with the new one.
      hiddenFromSideViewCompletionActions.clear();

      // Notify about actions reloading
      this.reloadActionListeners.stream().forEach(ReloadActionsListener::actionsReloaded);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Method that returns the lambda that updates completion implementation for
   * a specific action.
   * @param completionInserter Provider for the completion feature.
   * @param prefixExtractor Extracts the prefix.
   * @return Lambda that updates the completion implementation for an action.
   */
  private Consumer<? super PositronAIActionBase> updateCompletionImplementation(
      ContentInserter completionInserter,
      DocumentContentInteractor prefixExtractor) {
    return action -> action.setCompletionImplementation(completionInserter, prefixExtractor, userInputProvider);
  }

  public Semaphore getOperationInProgressSemaphore() {
    return this.operationInProgress;
  }

  /**
   * Loads the AI actions on a separate thread.
   * 
   * @param requestListener         Request ending listener.
   * @param loadOnlyCustomActions   <code>true</code> to load custom actions
   *                                only.
   */
  public void loadAiActions(ServerRequestListener requestListener, boolean loadOnlyCustomActions) {
    
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        // This is called before the lock is taken, because it may wait on the AWT thread while
        // that thread waits for the lock in setCompletionImplementation.
        requestListener.beforeRequestStarted();
        // The lock makes overlapping loadAiActions, setCompletionImplementation and clearActions
        // calls run one after another instead of interleaving their list replacements.
        lock.lock();
        try {
          List<AIActionDetails> builtInActions;
          
          // The cached server list is reused. Before the first full load it is empty, so only the
          // additional actions appear.
          if (loadOnlyCustomActions) {
            // If we only load the custom actions then use the last builtin actions from AI endpoint.
            builtInActions = lastBuiltInActions;
          } else {
            builtInActions = new ArrayList<>(
                removeDuplicatedOrInvalidActions(aiCompletionProvider.loadBuiltInActions()));
            lastBuiltInActions = builtInActions;
          }
          
          List<AIActionDetails> additionalActions = additionalActionsProvider.getActions()
              .stream().map(AIActionDetails.class::cast).collect(Collectors.toList());
          List<AIActionDetails> finalAdditionalActions = new ArrayList<>(removeDuplicatedOrInvalidActions(additionalActions));
          
          // The info provider receives every non-pseudo action, ignoring preference exclusions.
          // The side-view list below applies those exclusions.
          aiActionsInfoProvider.setAllCompletionActionsDetails(
              computeCompletionActionsDetails(builtInActions, finalAdditionalActions, false));
          visibleFromSideViewCompletionActionsDetails = 
              computeCompletionActionsDetails(builtInActions, finalAdditionalActions, true);
          pseudoActionsDetails = computePseudoActionsDetails(builtInActions, finalAdditionalActions);
          
          // The inserter and extractor come from the last setCompletionImplementation call, so a
          // reload keeps the editor binding. Before that call both are null.
          loadActions(lastContentInserter, lastPrefixExtractor);
          loadPseudoActions(lastContentInserter, lastPrefixExtractor);
          hiddenFromSideViewCompletionActions.clear();
          
          // Notify about actions reloading
          CompletionActionsManager.this.reloadActionListeners.stream().forEach(ReloadActionsListener::actionsReloaded);
        } finally {
          lock.unlock();
          // The lock is released before listeners hear the request ended, and this step runs
          // whether or not loading succeeded.
          requestListener.requestEnded();
        }
      }

    });
    
    thread.start();
  }
  
  /**
   * <p>Keep only the allowed actions.</p>
   * <p>Also, take into consideration the preferences of the user.</p>
   * 
   * @param serverActions  Returned actions.
   * @param additionalActions Actions obtained from the additional AI actions provider.
   * @param isExcludeActionsFilteredFromPreferences TRUE if the default actions should be filtered using 
   *                                                the preferences page from Options.
   * @return
   *      Returned list of actions.
   */
  List<AIActionDetails> computeCompletionActionsDetails(
      List<AIActionDetails> serverActions, 
      List<AIActionDetails> additionalActions,
      boolean isExcludeActionsFilteredFromPreferences) {
    
    List<AIActionDetails> toReturnActions = new ArrayList<>();
    
    Predicate<? super AIActionDetails> filterPseudoPredicate = actionDetails -> actionDetails.getComputedType() != ActionType.PSEUDO;
    Predicate<? super AIActionDetails> filterExcludedFromPreferencesPredicate = 
        actionDetails -> !aiActionsInfoProvider.getExcludedActions().isExcludedAction(actionDetails.getId());

    // Load the default actions only if it is allowed by the user.
    if (Boolean.parseBoolean(optionsStorage.getOption(
        "oxygen.positron.plugin.load.default.actions",
        String.valueOf(Boolean.TRUE)))) {
      // Add the actions from the server, except for the Pseudo actions
      Stream<AIActionDetails> stream = serverActions.stream().filter(filterPseudoPredicate);
      if (isExcludeActionsFilteredFromPreferences) {
        stream = stream.filter(filterExcludedFromPreferencesPredicate);
      }
      toReturnActions.addAll(stream.collect(Collectors.toList()));
    }
    
    // Remove the overridden actions
    additionalActions.forEach(action -> toReturnActions.removeIf(actionDetails -> Objects.equals(action.getId(), actionDetails.getId())));
    // Add the additional actions, except for the Pseudo actions.
    Stream<AIActionDetails> stream = additionalActions.stream().filter(filterPseudoPredicate);
    if (isExcludeActionsFilteredFromPreferences) {
      stream = stream.filter(filterExcludedFromPreferencesPredicate);
    }
    stream.forEach(toReturnActions::add);
    
    return toReturnActions;
  }
  
  /**
   * <p>Keep only the Pseudo & overridden actions.</p>
   * <p>There is no need to filter the actions using the preferences from Options since the Pseudo actions are not in the Preferences Page.</p>
   * 
   * @param serverActions  Returned actions.
   * @param additionalActions Actions obtained from the additional AI actions provider.
   * 
   * @return
   *      Returned list of actions.
   */
  List<AIActionDetails> computePseudoActionsDetails(
      List<AIActionDetails> serverActions, 
      List<AIActionDetails> additionalActions) {
    
    List<AIActionDetails> toReturnActions = new ArrayList<>();
    
    // Add the pseudo actions from the server
    toReturnActions.addAll(serverActions.stream().filter(actionDetails -> actionDetails.getComputedType() == ActionType.PSEUDO).collect(Collectors.toList()));
    // Remove the overridden actions
    additionalActions.forEach(action -> toReturnActions.removeIf(actionDetails -> Objects.equals(action.getId(), actionDetails.getId())));
    // Add the pseudo additional actions
    additionalActions.stream().filter(actionDetails -> actionDetails.getComputedType() == ActionType.PSEUDO).forEach(toReturnActions::add);
    
    return toReturnActions;
  }
  
  /**
   * Remove duplicated & invalid entries.
   * 
   * @param completionActionsDetails  Actions from AI server and additional actions (could be models or imported actions).
   * @return A collection of unique actions.
   */
  Collection<AIActionDetails> removeDuplicatedOrInvalidActions(List<AIActionDetails> completionActionsDetails) {
    Set<String> addedActions = new HashSet<>();
    List<AIActionDetails> uniqueActions = new ArrayList<>();
    // The first occurrence of an id wins and list order is kept. Entries with a null id are
    // dropped. A missing prompt is only logged, and the action is still kept.
    completionActionsDetails.forEach(actionDetails -> {
      // Checking for null first keeps null out of the id set and keeps later id comparisons
      // meaningful.
      if (actionDetails.getId() == null) {
        logger.error("Skipping action with null ID.");
      } else if (addedActions.contains(actionDetails.getId())) {
        logger.error("Duplicated action ID: {}", actionDetails.getId());
      } else {
        if (actionDetails.getPrompt() == null) {
          logger.error("Action with no prompt: {}", actionDetails.getId());
        }
        uniqueActions.add(actionDetails);
        addedActions.add(actionDetails.getId());
      }
    });
    return uniqueActions;
  }

  /**
   * Clears the list of AI actions.
   */
  public void clearActions() {
    lock.lock();
    try {
      visibleFromSideViewCompletionActionsDetails.clear();
      visibleFromSideViewCompletionActions.clear();
      pseudoActionsDetails.clear();
      pseudoActions.clear();
      hiddenFromSideViewCompletionActions.clear();
      // Publishes the now-empty list. lastBuiltInActions is kept, so a later custom-only load still
      // restores the server actions.
      aiActionsInfoProvider.setAllCompletionActionsDetails(visibleFromSideViewCompletionActionsDetails);
      // Notify about actions reloading
      this.reloadActionListeners.stream().forEach(ReloadActionsListener::actionsReloaded);
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * @return The default implementation.
   */
  @Override
  public DefaultActionInteractor getDefaultActionInteractor() {
    return defaultActionInteractor;
  }

  /**
   * @return the list of loaded pseudo actions 
   */
  public List<PositronAIActionBase> getPseudoActions() {
    // This returns the live list. It is cleared and refilled in place on every reload, so holders
    // see the changes.
    return pseudoActions;
  }
  
  /**
   * Find a pseudo action by its id. 
   * 
   * @param actionId The ID of the action.
   * @return details of the pseudo action 
   */
  public AIActionDetails getPseudoActionDetailsByID(String actionId) {
    return pseudoActionsDetails.stream().filter(action -> Objects.equals(action.getId(), actionId)).findFirst().orElse(null);
  }
  
  /**
   * Find an action by its id.
   * 
   * @param actionId The ID of the action.
   * @return The PositronAIActionBase
   */
  public PositronAIActionBase getPositronAIActionBaseByID(String actionId) {
    return  visibleFromSideViewCompletionActions.stream().filter(action -> Objects.equals(action.getActionDetails().getId(), actionId)).findFirst().orElse(null);
  }
  
  public PositronAIActionBase getPositronAIAction(String actionId) {
    return getPositronAIActionBaseByID(actionId);
  }

  /**
   * 
   * @return the completion action details from server + additional or default
   * actions.
   */
  public List<AIActionDetails> getCompletionActionsDetails() {
    // This returns the live list. Reloads replace it with a new list, while clearActions empties
    // it in place.
    return visibleFromSideViewCompletionActionsDetails;
  }
  
  /**
   * Create the pseudo actions.
   * @param contentInserter   The component that tells how to insert content in Oxygen.
   * @param prefixExtractor   Extracts the prefix to complete.
   */
  private void loadPseudoActions(ContentInserter contentInserter, DocumentContentInteractor prefixExtractor) {
    pseudoActions.clear();
    // Only the inserter is remembered here. The prefix extractor recorded by loadActions is left
    // as it was.
    lastContentInserter = contentInserter;
    for (AIActionDetails detail : pseudoActionsDetails) {
      PositronAIActionBase completionAction = null;
      BaseActionInteractor actionInteractor = ActionInteractorFactory.createActionInteractor(detail, documentCreator);
      actionInteractor.setContentChangedListener(aiContentAppliedListener);
            
      // Details whose id matches none of these three cases produce no pseudo action and are
      // skipped.
      if ("pseudoaction.quick.fix".equals(detail.getId())) {
        completionAction = new PositronAIFixAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
      } else if (detail.getId() != null && detail.getId().startsWith("pseudoaction.chat.message")) {
        completionAction = new PositronAIActionBase(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
      } else if ("pseudoaction.copilot.rewrite.content.based.on.instructions".equals(detail.getId())) {
        completionAction = new PositronCopilotProcessContentBasedOnUserInstructionsAction(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, this, operationsStatusPresenter);
      }

      if (completionAction != null) {
        completionAction.setCompletionImplementation(contentInserter, prefixExtractor, userInputProvider);
        pseudoActions.add(completionAction);
      }
    }
  }
  
  /**
   * The provided file is inside the folder that stores the addition AI actions.
   * 
   * @param file             File to check.

   * @return <code>true</code> if the provided file is a additional AI actions file.
   * @throws IOException     If the additional actions folder cannot be computed.
   */
  public boolean isAdditionalActionsFile(File file) throws IOException {
    return additionalActionsProvider.isFileFromAdditionalActionsFolder(file);
  }

  public AIActionDetails retrieveAIAction(String id, Map<String, Object> parameters) {
    Predicate<? super AIActionDetails> actionIdFilter = action -> Objects.equals(action.getId(), id);
    // If an id appears in both lists, the pseudo details win.
    return pseudoActionsDetails.stream().filter(actionIdFilter).findFirst()
                  .orElse(visibleFromSideViewCompletionActionsDetails.stream().filter(actionIdFilter).findFirst().orElse(null));
  }
}
