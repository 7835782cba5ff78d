/*
 * Brings the AI assistant up inside the editor workspace when the application starts, and tears
 * part of it down when the application closes. applicationStarted first registers implementations
 * in global holders. It then builds one set of shared objects (authentication info, completion
 * providers, chat panel, actions manager, assistant panel), wires them into each other and adds
 * menu and view customizers. The inner editor listener attaches completion, quick-fix and
 * selection tracking to whichever author or text page is hooked, and detaches them on unhook. The
 * enabled or disabled state follows an option: reconfigurePositronUIComponents compares it with
 * the last applied state and switches the UI only when they differ.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.actions.ParamExpanderUIProvider;
import com.valtevik.positron.actions.ParamExpanderUi;
import com.valtevik.positron.actions.dialog.impl.SwingUiComponentsInteractor;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.auth.OAuthCodeFlowEnabled;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionDetailsProviderFactory;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.actions.validation.AutoValidationManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.aiignore.StandaloneAiIgnoreManager;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.internal.FilesValidator;
import com.valtevik.positron.core.tools.internal.SATreeAccess;
import com.valtevik.positron.core.tools.internal.TreeAccessProvider;
import com.valtevik.positron.core.tools.internal.ValidateContentHelperImpl;
import com.valtevik.positron.core.util.AIApplicationInstaller;
import com.valtevik.positron.core.util.InvokeActionHelperImpl;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.functions.AIFunctionBase;
import com.valtevik.positron.functions.SAToolsExecutionHandler;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.positron.functions.ToolsDocumentsChangesManager;
import com.valtevik.positron.plugin.assist.EmbeddedAssistantInstaller;
import com.valtevik.positron.plugin.assist.ReviewCommentsResolverInstallerListener;
import com.valtevik.positron.plugin.chat.ChatPanel;
import com.valtevik.positron.plugin.chat.favorites.FavoritesManager;
import com.valtevik.positron.plugin.chat.favorites.NewChatStarter;
import com.valtevik.positron.plugin.chat.project.SAProjectHelper;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.completion.author.CompletionImplementationProviderForAuthorPage;
import com.valtevik.positron.plugin.completion.text.CompletionImplementationProviderForTextPage;
import com.valtevik.positron.plugin.credits.CreditsNotifierImpl;
import com.valtevik.positron.plugin.customizer.PositronMenuBarCustomizer;
import com.valtevik.positron.plugin.customizer.PositronPopupMenuCustomizer;
import com.valtevik.positron.plugin.customizer.PositronViewComponentCustomizer;
import com.valtevik.positron.plugin.customizer.ProjectMenuCustomizer;
import com.valtevik.positron.plugin.engine.EnterpriseEnginesManager;
import com.valtevik.positron.plugin.engine.SaasEnginesManager;
import com.valtevik.positron.plugin.fix.AIFixProvider;
import com.valtevik.positron.plugin.fix.QuickFixInstaller;
import com.valtevik.positron.plugin.framework.CatalogUtils;
import com.valtevik.positron.plugin.license.AskForLicenseDialog;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.oauth.DesktopOAuthAuthorizationCodeProvider;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.plugin.recordexamples.StartRecordingDialog;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;
import com.valtevik.positron.utilities.functions.ValidateContentHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorListener;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.standalone.ui.Menu;

/**
 * Positron plugin extension.
 */
public class PositronPluginExtension implements WorkspaceAccessPluginExtension {
	
	/**
	 * Created late in applicationStarted. The editor hooks and the option listener read this field
	 * when they run, to pass it the page's completion provider and the current selection state.
	 */
	private PositronAssistantPanel positronAssistantPanel;
	
	/**
	 * Built in applicationStarted. The chat panel and the actions manager receive its current
	 * provider once, while the completion details factory asks it again on every call.
	 */
	private AICompletionProvidersManager aiCompletionProviderManager;
	
	/**
	 * Shared by the quick-fix installer, the embedded assistant panels, the AI fix provider, the
	 * review-comments installer and the customizers.
	 */
	private CompletionActionsManager completionActionsManager;

	/**
	 * Each hook points this handler's document content extractor at the hooked page's prefix
	 * extractor, and each unhook sets the extractor back to null.
	 */
	private SAToolsExecutionHandler toolsExecutor;
	
	// Instance responsible for handling the embedded assistant panels.
	private final EmbeddedAssistantInstaller embeddedAssistantInstaller = new EmbeddedAssistantInstaller();

	/**
	 * Holds three states: null until the first reconfigure, so that call applies enable or disable
	 * whatever the option says; after that, the option value that was last applied.
	 */
	private Boolean positronEnabledCurrentState;

	private Menu aiMenu;

	/**
	 * Stays null until applicationStarted creates it, which is why enable and disable check it
	 * before use.
	 */
	private ReviewCommentsResolverInstallerListener reviewCommentsResolverListener = null;

	/**
	 * Registered with AiIgnoreManagerProvider at startup, so code that reads the provider gets
	 * this instance.
	 */
	private final StandaloneAiIgnoreManager aiIgnoreChecker = new StandaloneAiIgnoreManager();
	
	/**
	 * Auto-validation manager.
	 */
	private AutoValidationManager autoValidationManager;

	/**
	 * Keeps per-page state for the author and text pages. Hooks install the completion provider
	 * and, when Positron is enabled, quick assist and caret tracking; unhooks clean these up. It
	 * also watches saves of local JSON, plain-text and markdown files.
	 */
	private class EditorChangeListener extends EditorChangeListenerBase {
	
		/**
		 * A single installer serves every page; pages are added and removed by passing the page
		 * itself.
		 */
		private final QuickFixInstaller quickFixInstaller;
		/**
		 * Provider for the currently hooked author page, or null once it is unhooked. hasSelection
		 * checks it before the text-page provider.
		 */
		private CompletionImplementationProviderForAuthorPage authorCompletionImplProvider;
		private CompletionImplementationProviderForTextPage textPageCompletionImplProvider;
		/**
		 * Keyed by the editor URL's external form; editorAboutToBeClosed removes the entry with
		 * the same key.
		 */
		private Map<String, WSEditorListener> addedEditorListeners = new HashMap<>();

		/**
		 * Caret listener used to enable / disable the actions buttons when the selection changes.
		 */
		private AuthorCaretListener authorCaretListener;
		/**
		 * Created only if Positron was enabled when a text page was hooked; unhook removes it from
		 * that page's text area.
		 */
		private CaretListener textCaretListener;

		/**
		 * Constructor.
		 * @param pluginWorkspaceAccess
		 */
		private EditorChangeListener(StandalonePluginWorkspace pluginWorkspaceAccess) {
			super(pluginWorkspaceAccess);
			quickFixInstaller = new QuickFixInstaller();
		}

		@Override
		protected void doHook(WSAuthorEditorPage authorEditorPage) {
			// A new provider is built for every hook, replacing whatever was installed before.
			AuthorDocumentController controller = authorEditorPage.getAuthorAccess().getDocumentController();
			authorCompletionImplProvider = new CompletionImplementationProviderForAuthorPage(controller, authorEditorPage);
			positronAssistantPanel.setCompletionImplementationProvider(authorCompletionImplProvider);
			
			// Lets the tools handler read the document through the same prefix extractor that the
			// completion provider uses.
			toolsExecutor.setDocumentContentExtractor(authorCompletionImplProvider.getPrefixExtractor());
			// The completion provider is set in every case. Quick assist, the embedded panel and
			// the caret listener are added only when Positron is enabled at hook time.
			if (PositronOptionsUtil.isPositronEnabled()) {
				quickFixInstaller.addQuickAssistProcessor(authorEditorPage, completionActionsManager);
				embeddedAssistantInstaller.addEmbeddedPanel(authorEditorPage, completionActionsManager);
				// Reports on every caret move whether the page has a selection, so the panel can
				// enable or disable its selection-based actions.
				authorCaretListener = caretEvent -> {
					boolean isContentSelected = authorEditorPage.hasSelection();
					positronAssistantPanel.selectionChanged(isContentSelected);
				};
				authorEditorPage.addAuthorCaretListener(authorCaretListener);
			}
		}
		
		@Override
		protected void doHook(WSTextEditorPage textEditorPage) {
			textPageCompletionImplProvider = new CompletionImplementationProviderForTextPage(textEditorPage);
			positronAssistantPanel.setCompletionImplementationProvider(textPageCompletionImplProvider);
			
			toolsExecutor.setDocumentContentExtractor(textPageCompletionImplProvider.getPrefixExtractor());
			if (PositronOptionsUtil.isPositronEnabled()) {
				quickFixInstaller.addQuickAssistProcessor(textEditorPage, completionActionsManager);
				// Casts the text component to JTextArea; a component of any other type would throw
				// ClassCastException here.
				JTextArea jta = (JTextArea) textEditorPage.getTextComponent();
				// A selection exists when the start and end offsets differ. For example, 5 and 5
				// is a bare caret, while 5 and 12 is a seven-character selection.
				textCaretListener = caretEvent -> positronAssistantPanel.selectionChanged(jta.getSelectionStart() != jta.getSelectionEnd());
				jta.addCaretListener(textCaretListener);
			}
		}
		
		@Override
		protected void doUnhook(WSAuthorEditorPage authorEditorPage) {
			// Both the inserter and the extractor are cleaned up before the field is cleared, so
			// no listeners stay on the page that is being left.
			if (authorCompletionImplProvider != null) {
				authorCompletionImplProvider.getCompletionInserter().cleanUp();
				authorCompletionImplProvider.getPrefixExtractor().cleanUp();
				authorCompletionImplProvider = null;
			}
			// Non-null only if a caret listener was created by an earlier hook while Positron was
			// enabled.
			if(authorCaretListener != null) {
				authorEditorPage.removeAuthorCaretListener(authorCaretListener);
			}
			// Clears the panel's provider and the tools extractor, so neither keeps pointing at
			// the page that was unhooked.
			positronAssistantPanel.setCompletionImplementationProvider(null);
			quickFixInstaller.removeQuickAssistProcessor(authorEditorPage);
			embeddedAssistantInstaller.removeEmbeddedPanel(authorEditorPage);
			toolsExecutor.setDocumentContentExtractor(null);
		}
		
		@Override
		protected void doUnhook(WSTextEditorPage hookedPage) {
			if (textPageCompletionImplProvider != null) {
				textPageCompletionImplProvider.getCompletionInserter().cleanUp();
				textPageCompletionImplProvider.getPrefixExtractor().cleanUp();
				textPageCompletionImplProvider = null;
			}
			
			if (textCaretListener != null) {
				JTextArea jta = (JTextArea) hookedPage.getTextComponent();
				jta.removeCaretListener(textCaretListener);
			}
			
			positronAssistantPanel.setCompletionImplementationProvider(null);
			quickFixInstaller.removeQuickAssistProcessor(hookedPage);
			toolsExecutor.setDocumentContentExtractor(null);
		}
		
		@Override
		public void editorOpened(URL editorLocation) {
			WSEditor editor = pluginWorkspaceAccess.getEditorAccess(editorLocation, 0);
			// When no editor is found for the location, no save listener is added.
			if (editor != null) {
				String editorContentType = pluginWorkspaceAccess.getUtilAccess().getContentType(editorLocation.toExternalForm());

				// Plain-text and markdown files are handled as possible prompt files that actions
				// may reference.
				boolean mayBeReferencedPromptFile = "text/plain".equals(editorContentType)
						|| "text/markdown".equals(editorContentType);

				// We have to check in case we have a JSON file correlated with the action schema
				// because we cannot identify it from the content type.
				boolean mayBeActionRelatedFile = URLUtil.isFromLocalDrive(editorLocation) && 
						editorContentType != null && (editorContentType.toLowerCase().contains("json") 
								|| mayBeReferencedPromptFile);

				// A local file qualifies when its content type contains "json" (for example
				// "application/json") or is plain text or markdown. A remote markdown file or a
				// local XML file gets no listener.
				if (mayBeActionRelatedFile) {
					WSEditorListener wsEditorListener = new WSEditorListener() {
	
						@Override
						public void editorSaved(int operationType) {
							// Each save passes the editor's location to the assistant controller.
							positronAssistantPanel.getAssistantController().localFileSaved(editor.getEditorLocation());
						}
						
					};
					editor.addEditorListener(wsEditorListener);
					// Recording the listener under the URL key is what lets the close handler find
					// it and remove it.
					addedEditorListeners.put(editor.getEditorLocation().toExternalForm(), wsEditorListener);
				}
			}
		}
		
		@Override
		public boolean editorAboutToBeClosed(URL editorLocation) {
			WSEditor editor = pluginWorkspaceAccess.getEditorAccess(editorLocation, 0);
			// The map entry is removed even when the editor can no longer be found, so entries do
			// not pile up.
			WSEditorListener addedListener = addedEditorListeners.remove(editorLocation.toExternalForm());
			if(editor != null && addedListener != null) {
				editor.removeEditorListener(addedListener);
			}
			// The base class decides the return value, so whether closing goes ahead is not
			// changed here.
			return super.editorAboutToBeClosed(editorLocation);
		}
		
		/**
		 * 
		 * @return <code>true</code> if there is any content selected in the current editor.
		 */
		private boolean hasSelection() {
			// If both providers are null, for example when no page is hooked, the result is false.
			boolean hasSelection = false;
			if (authorCompletionImplProvider != null) {
				hasSelection = authorCompletionImplProvider.getPrefixExtractor().hasSelection();
			} else if (textPageCompletionImplProvider != null) {
				hasSelection = textPageCompletionImplProvider.getPrefixExtractor().hasSelection();
			}
			return hasSelection;
		}
	}

	/**
	 * Installs the Positron components when the application starts.
	 * 
	 * @see ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension#applicationStarted(ro.sync.exml.workspace.
	 *      api.standalone.StandalonePluginWorkspace)
	 */
	public void applicationStarted(final StandalonePluginWorkspace pluginWorkspaceAccess) {
		// Global helpers are registered before the objects that may look them up are created.
		FunctionsAndRAGHelperProvider.setProjectRAGHelper(new SAProjectHelper());
		AiIgnoreManagerProvider.setAiIgnoreChecker(aiIgnoreChecker);
		ParamExpanderUIProvider.setParamExpanderUI(new ParamExpanderUi());
		TreeAccessProvider.setTreeAccess(new SATreeAccess());

		// Gives a factory rather than an instance, so a new dialog is created each time one is
		// asked for.
		DirectConnectionLicenseManager.setAskForLicensDialogProvider(() -> new AskForLicenseDialog());

		// Listener that hooks actions to editors.
		EditorChangeListener editorChangeListener = new EditorChangeListener(pluginWorkspaceAccess);
		// Registered before positronAssistantPanel and toolsExecutor are assigned further down;
		// the hooks read both fields when they run.
		pluginWorkspaceAccess.addEditorChangeListener(
				editorChangeListener, 
				StandalonePluginWorkspace.MAIN_EDITING_AREA);

		// When this option changes, the current selection state is sent to the panel again, read
		// from the hooked page through the editor listener.
		pluginWorkspaceAccess.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.retrieval.sandbox.rag") {
			@Override
			public void optionValueChanged(WSOptionChangedEvent event) {
				positronAssistantPanel.selectionChanged(editorChangeListener.hasSelection());
			}
		});

		// Get proxy details.
		ProxyDetailsProvider proxyDetailsProvider = pluginWorkspaceAccess.getProxyDetailsProvider();
		// One authentication manager, built with the workspace proxy details, is shared by the
		// actions info provider, the credits notifier, the completion providers, the panel and the
		// customizers.
		AuthenticationInfoManager authenticationInfoManager = new AuthenticationInfoManager(
				proxyDetailsProvider);

		AIActionsInfoProvider.getInstance().setAuthInfoManager(authenticationInfoManager);

		// Credits management.
		CreditsUsageNotifier creditsNotifier = new CreditsNotifierImpl(pluginWorkspaceAccess.getOptionsStorage(),
				authenticationInfoManager);
		
		// Must exist before the completion providers manager, which receives it, and before any
		// editor hook runs.
		toolsExecutor = new SAToolsExecutionHandler();

		// The connectors that sign in by the OAuth code flow do it through the desktop dialog.
		DesktopOAuthAuthorizationCodeProvider oauthCodeFlowHelper = new DesktopOAuthAuthorizationCodeProvider();
		// Every connector that implements OAuthCodeFlowEnabled receives the same desktop helper;
		// other connectors are left unchanged.
		AIConnectorsManager.getInstance().getConnectors().stream().filter(OAuthCodeFlowEnabled.class::isInstance)
				.forEach(connector -> ((OAuthCodeFlowEnabled) connector).setOAuthCodeFlowHelper(oauthCodeFlowHelper));

		// Direct connections use the enterprise engines manager; all other setups use the SaaS
		// one.
		IEnginesManager enginesManager = DirectConnectionHelper.isDirectConnection() ? new EnterpriseEnginesManager()
				: new SaasEnginesManager();

		EnginesManagerProvider.getInstance().setEnginesManager(enginesManager);
		
		ToolsSessionManager.getInstance().setToolsDocumentsChangesManager(new ToolsDocumentsChangesManager());
		aiCompletionProviderManager = new AICompletionProvidersManager(authenticationInfoManager, 
				proxyDetailsProvider, 
				creditsNotifier,
				toolsExecutor);
		
		FavoritesManager favoritesManager = new FavoritesManager(pluginWorkspaceAccess);

		// One progress presenter is shared by the message presenter, the actions manager and the
		// assistant panel.
		OperationProgressPresenterImpl operationsStatusPresenter = new OperationProgressPresenterImpl();
		ChatPanel chatInteractor = new ChatPanel(pluginWorkspaceAccess, 
				aiCompletionProviderManager.getCurrentCompletionProvider(), 
				favoritesManager);

		// Runs on the Swing event thread: it clears the chat, then shows the side view. Favorites
		// and the embedded assistant both start new chats through it.
		NewChatStarter chatStarter = () -> SwingUtilities.invokeLater(() -> {
			chatInteractor.clearChat();
			((StandalonePluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace()).showView(
					AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), true);
		});
		
		favoritesManager.setNewChatCreator(chatStarter);
		embeddedAssistantInstaller.setNewChatCreator(chatStarter);

		// Bound to the chat panel; applicationClosing shuts it down.
		autoValidationManager = new AutoValidationManager(chatInteractor);
		
		// Receives the provider that is current at this moment. The details factory further down
		// asks for the provider again on every call instead.
		completionActionsManager = new CompletionActionsManager(
				pluginWorkspaceAccess, 
				new SAMessagePresenter(operationsStatusPresenter), 
				chatInteractor, 
				aiCompletionProviderManager.getCurrentCompletionProvider(),
				operationsStatusPresenter,
				new AdditionalActionsProvider(),
				new IUserInputProvider() {
					
					@Override
					public String askUserForInput(String dialogTitle, String dialogDescription, String hintText,
							String okButtonText, String initialContent, boolean selectInitialContent) {
						// Delegates to a modal Swing prompt and returns whatever text that prompt
						// returns.
						return SwingUiComponentsInteractor.getPromptFromUser(dialogTitle,
								dialogDescription, 
								hintText, 
								okButtonText, 
								initialContent, 
								selectInitialContent);
					}
				},
				new IDocumentCreator() {
					
					@Override
					public URL createNewEditor(String extension, String contentType, String content) {
						return SwingUiComponentsInteractor.createNewEditor(extension, contentType, content);
					}
				},
				autoValidationManager);
		
		// Whenever the actions are reloaded, the embedded assistant panels refresh their action
		// lists.
		completionActionsManager.addReloadActionListener(new ReloadActionsListener() {
			
			@Override
			public void actionsReloaded() {
				embeddedAssistantInstaller.refreshActions();
			}
		});

		// Gives a supplier instead of a list, so the chat always gets the manager's current
		// actions, including reloaded ones.
		chatInteractor.setCompletionActionsProvider(() -> completionActionsManager.getCompletionActions());

		// Created before the first reconfigure, so the enable or disable done at startup also
		// reaches this installer.
		reviewCommentsResolverListener = new ReviewCommentsResolverInstallerListener(pluginWorkspaceAccess, completionActionsManager);
		pluginWorkspaceAccess.addEditorChangeListener(reviewCommentsResolverListener, StandalonePluginWorkspace.MAIN_EDITING_AREA);

		EnablePositronController enablePositronController = new EnablePositronController() {
			
			@Override
			public void reconfigurePositronUIComponents() {
				// Lets the panel ask for a reconfigure, for example after the enable option
				// changes, without holding a reference to this extension.
				PositronPluginExtension.this.reconfigurePositronUIComponents(pluginWorkspaceAccess);
			}
		};
		
		positronAssistantPanel = new PositronAssistantPanel(pluginWorkspaceAccess,
				authenticationInfoManager, 
				proxyDetailsProvider, 
				completionActionsManager,
				operationsStatusPresenter,
				chatInteractor,
				enablePositronController,
				aiCompletionProviderManager);

		AIFunctionBase.setOpenAiFunctionExecutor(new SaxonAIFunctionExecutor());
		
		// Ignores the parameters it is given: each call returns the provider or action details
		// that are current at that time.
		AICompletionDetailsProviderFactory complDetailsProviderFactory = new AICompletionDetailsProviderFactory() {

			@Override
			public AICompletionDetailsProvider retrieveCompletionDetailsProvider(Map<String, Object> parameters)
					throws IOException {
				return aiCompletionProviderManager.getCurrentCompletionProvider();
			}

			@Override
			public List<AIActionDetails> getAIActionDetails(Map<String, Object> parameters) throws IOException {
				return completionActionsManager.getCompletionActionsDetails();
			}
		};
		
		AIApplicationInstaller.setAiAPIExecutor(pluginWorkspaceAccess, complDetailsProviderFactory, completionActionsManager);
		
		InvokeActionHelperProvider.setInvokeActionHelper(
				new InvokeActionHelperImpl(complDetailsProviderFactory, completionActionsManager));

		EditorRecorder.setStartRecordingDialogProvider(() -> new StartRecordingDialog());
		
		// The content-validation helper is registered only when the files validator allows
		// validation with custom content.
		if(FilesValidator.allowsValidationWithCustomContent()) {
			ValidateContentHelperProvider.setInvokeActionHelper(new ValidateContentHelperImpl());
		}
		
		pluginWorkspaceAccess.addMenuBarCustomizer(new PositronMenuBarCustomizer(aiMenu, positronAssistantPanel));
		
		pluginWorkspaceAccess.addViewComponentCustomizer(new PositronViewComponentCustomizer(positronAssistantPanel));

		pluginWorkspaceAccess.addMenusAndToolbarsContributorCustomizer(new PositronPopupMenuCustomizer(
				pluginWorkspaceAccess,
				authenticationInfoManager, 
				completionActionsManager,
				aiCompletionProviderManager,
				positronAssistantPanel,
				chatInteractor));
		
		pluginWorkspaceAccess.getProjectManager().addPopUpMenuCustomizer(new ProjectMenuCustomizer(
				pluginWorkspaceAccess,
				authenticationInfoManager, 
				completionActionsManager,
				aiCompletionProviderManager));
		
		// The first reconfigure sees a null state and so applies enable or disable. It comes last
		// because both paths use the panel and the review listener.
		reconfigurePositronUIComponents(pluginWorkspaceAccess);
		CatalogUtils.registerActionsJSONSchemaURIResolver(pluginWorkspaceAccess);
	}
	
	/**
	 * Acts only on a change: for example, a state of true with an option of false disables, while
	 * true with true does nothing. At startup, a null state takes whichever branch matches the
	 * option.
	 */
	private void reconfigurePositronUIComponents(StandalonePluginWorkspace pluginWorkspaceAccess) {
		if (PositronOptionsUtil.isPositronEnabled()) {
			if (positronEnabledCurrentState == null || !positronEnabledCurrentState) {
				enablePositron(pluginWorkspaceAccess);
			} 
		} else if (positronEnabledCurrentState == null || positronEnabledCurrentState) {
			disablePositron(pluginWorkspaceAccess);
		}

		// The option is read again and stored as the state that was applied.
		positronEnabledCurrentState = PositronOptionsUtil.isPositronEnabled();
	}

	/**
	 * Uninstalls the AI fix provider, disables the embedded assistant, adds the disabled-plugin
	 * tool menu, and disables the review installer when it exists.
	 */
	private void disablePositron(StandalonePluginWorkspace pluginWorkspaceAccess) {
		AIFixProvider.uninstall(pluginWorkspaceAccess);
		embeddedAssistantInstaller.disableEmbeddedAssistant(pluginWorkspaceAccess);
		positronAssistantPanel.getAssistantController().addDisabledPositronPluginToolMenu();
		if (reviewCommentsResolverListener != null) {
			reviewCommentsResolverListener.disableInstaller();
		}
	}

	/**
	 * Installs the AI fix provider, initializes the embedded assistant, forces all AI actions to
	 * load, and enables the review installer when it exists.
	 */
	private void enablePositron(StandalonePluginWorkspace pluginWorkspaceAccess) {
		AIFixProvider.install(pluginWorkspaceAccess, completionActionsManager);
		embeddedAssistantInstaller.initialize(pluginWorkspaceAccess);
		positronAssistantPanel.getAssistantController().forceLoadAllAiActions();
		if (reviewCommentsResolverListener != null) {
			reviewCommentsResolverListener.enableInstaller();
		}
	}
	
	@Override
	public boolean applicationClosing() {
		// Saves the function executor cache and stops auto-validation if it was started; returning
		// true never blocks the application from closing.
		SaxonAIFunctionExecutor.saveCache();
		if (autoValidationManager != null) {
			autoValidationManager.shutdown();
		}
		return true;
	}

}
