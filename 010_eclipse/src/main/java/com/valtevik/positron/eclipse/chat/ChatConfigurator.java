package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.actions.ParamExpanderUIProvider;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionDetailsProviderFactory;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.tools.internal.FilesValidator;
import com.valtevik.positron.core.tools.internal.TreeAccessProvider;
import com.valtevik.positron.core.tools.internal.ValidateContentHelperImpl;
import com.valtevik.positron.core.util.InvokeActionHelperImpl;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.eclipse.Translator;
import com.valtevik.positron.eclipse.actions.ECParamExpanderUI;
import com.valtevik.positron.eclipse.actions.SWTUiComponentsInteractor;
import com.valtevik.positron.eclipse.chat.project.ECProjectHelper;
import com.valtevik.positron.eclipse.completion.AICompletionProvidersManager;
import com.valtevik.positron.eclipse.completion.author.CompletionImplementationProviderForAuthorPage;
import com.valtevik.positron.eclipse.completion.text.CompletionImplementationProviderForTextPage;
import com.valtevik.positron.eclipse.engine.ECEnterpriseEnginesManager;
import com.valtevik.positron.eclipse.functions.ECToolsExecutionHandler;
import com.valtevik.positron.eclipse.license.AskForLicenseDialog;
import com.valtevik.positron.eclipse.recordexamples.StartRecordingDialog;
import com.valtevik.positron.eclipse.tools.ECTreeAccess;
import com.valtevik.positron.eclipse.utils.NeverShowThisDialog;
import com.valtevik.positron.eclipse.view.PositronAssistantView;
import com.valtevik.positron.functions.AIFunctionBase;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.positron.plugin.EditorChangeListenerBase;
import com.valtevik.positron.plugin.EnablePositronController;
import com.valtevik.positron.plugin.assist.EmbeddedAssistantInstaller;
import com.valtevik.positron.plugin.chat.favorites.NewChatStarter;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.framework.CatalogUtils;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;
import com.valtevik.positron.utilities.functions.ValidateContentHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.workspace.api.eclipse.EclipsePluginWorkspace;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Generated;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.AuthorCaretListener;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorListener;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Extra configurations for the Positron chat components.
 */
public class ChatConfigurator {
  /**
   * Logger for logging.
   */
  @Generated
  private static final Logger log = LoggerFactory.getLogger(ChatConfigurator.class);

  /**
   * Translator.
   */
  private static com.valtevik.positron.core.plugin.Translator TRANSLATOR = Translator.getInstance();

  /**
   * Executes the AI tool calls.
   */
  private ECToolsExecutionHandler toolsExecutor;

  /**
   * Completion provider manager.
   */
  private AICompletionProvidersManager aiCompletionProviderManager; 

  /**
   * Manages the completion actions.
   */
  private CompletionActionsManager completionActionsManager;
  
  
  /**
   * A object responsible for embedded assistant installation/uninstallation.
   */
  private final EmbeddedAssistantInstaller embeddedAssistantInstaller = new EmbeddedAssistantInstaller();
  
  /**
   * Current state.
   */
  private Boolean positronEnabledCurrentState;

  private static ChatConfigurator instance = null;

  private ChatPanel chatPanel;

  private EclipsePluginWorkspace pluginWorkspace;

  private PositronAssistantView positronView;
  
  public static ChatConfigurator getInstance() {
    if (instance == null) {
      instance = new ChatConfigurator();
    }
    return instance;
  }

  private ChatConfigurator() {
  }

  public void setChatPanel(ChatPanel chatPanel) {
    this.chatPanel = chatPanel;
    if (this.pluginWorkspace != null && positronView != null) {
      doConfigure(positronView, chatPanel, this.pluginWorkspace);
    }
  }
  
  public void setPositronView(PositronAssistantView positronView) {
    this.positronView = positronView;
    if (this.pluginWorkspace != null && chatPanel != null) {
      doConfigure(positronView, chatPanel, this.pluginWorkspace);
    }
  }
  
  public void setPluginWorkspace(EclipsePluginWorkspace pluginWorkspace) {
    this.pluginWorkspace = pluginWorkspace;
    if (this.chatPanel != null && positronView != null) {
      doConfigure(positronView, chatPanel, this.pluginWorkspace);
    }
  }
  
  private void doConfigure(PositronAssistantView positronView,  ChatPanel chatPanel, EclipsePluginWorkspace pluginWorkspace) {
    log.debug("Do configure");
    FunctionsAndRAGHelperProvider.setProjectRAGHelper(new ECProjectHelper());
    ParamExpanderUIProvider.setParamExpanderUI(new ECParamExpanderUI());
    
    TreeAccessProvider.setTreeAccess(new ECTreeAccess());
    
    DirectConnectionLicenseManager.setAskForLicensDialogProvider(() -> new AskForLicenseDialog());
    
    // Listen to the workspace, be notified when the editor changes.
    EditorChangeListener editorChangeListener = new EditorChangeListener(pluginWorkspace);
    pluginWorkspace.addEditorChangeListener(editorChangeListener, PluginWorkspace.MAIN_EDITING_AREA);
    
    // Add a listener for the option that controlls the sandbox RAG.
    pluginWorkspace.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.retrieval.sandbox.rag") {
      public void optionValueChanged(WSOptionChangedEvent event) {
        positronView.selectionChanged(editorChangeListener.hasSelection());
      }
    });
    
    ProxyDetailsProvider proxyDetailsProvider = new ProxyDetailsProvider() {
      @Override
      public ProxyConnectionInfo getProxyConnectionInfo(URL url) {
        ProxyConnectionInfo result = null;
        // Now get all the valid proxies from the manager
        IProxyData[] proxyDatas = ProxyManager.getProxyManager().getProxyDataForHost(url.toExternalForm());
        String protocol = url.getProtocol();
        
        // Map the proxy data to object that we can read.
        if(proxyDatas != null && proxyDatas.length != 0 ) {
          IProxyData iData = proxyDatas[0];
          for (IProxyData iProxyData : proxyDatas) {
            if (protocol.equalsIgnoreCase(iProxyData.getType())) {
              iData = iProxyData;
              break;
            }
          }
          
          IProxyData finalData = iData;
          result = new ProxyConnectionInfo() {
            @Override
            public String getUsername() {
              return finalData.getUserId();
            }
            
            @Override
            public int getPort() {
              return finalData.getPort();
            }
            
            @Override
            public String getPassword() {
              return finalData.getPassword();
            }
            
            @Override
            public String getHost() {
              return finalData.getHost();
            }
          };
        }
        
        return result;
      }
    };
    
    this.toolsExecutor = new ECToolsExecutionHandler();
    IEnginesManager enginesManager = new ECEnterpriseEnginesManager();
    EnginesManagerProvider.getInstance().setEnginesManager(enginesManager);
    // Create a manager that will create completion providers.
    this.aiCompletionProviderManager = new AICompletionProvidersManager(proxyDetailsProvider, toolsExecutor);
    this.completionActionsManager = new CompletionActionsManager(
        pluginWorkspace,
        new ECMessagePresenter(positronView.getOperationsStatusPresenter()),
        chatPanel,
        aiCompletionProviderManager.getCurrentCompletionProvider(),
        positronView.getOperationsStatusPresenter(),
        new AdditionalActionsProvider(),
        new IUserInputProvider() {
          @Override
          public String askUserForInput(String dialogTitle, String dialogDescription, String hintText, String okButtonText,
              String initialContent, boolean selectInitialContent) {
            return SWTUiComponentsInteractor.getPromptFromUser(chatPanel.getShell(), dialogTitle, dialogDescription,
                hintText, okButtonText, initialContent, selectInitialContent);
          }
        }, 
        new IDocumentCreator() {
          @Override
          public URL createNewEditor(String extension, String contentType, String content) {
            return SWTUiComponentsInteractor.createNewEditor(extension, contentType, content);
          }
        },null);
    
    completionActionsManager.addReloadActionListener(new ReloadActionsListener() {
      @Override
      public void actionsReloaded() {
        // Refresh actions
        embeddedAssistantInstaller.refreshActions();
      }
    });
    
    EnablePositronController enablePositronController = new EnablePositronController() {
      @Override
      public void reconfigurePositronUIComponents() {
        ChatConfigurator.this.reconfigurePositronUIComponents(pluginWorkspace);
      }
    };
    positronView.initPositronPanel(
      pluginWorkspace,
      proxyDetailsProvider,
      completionActionsManager,
      chatPanel,
      enablePositronController);
    
    this.chatPanel.updateCompletionDetailsProvider(this.aiCompletionProviderManager.getCurrentCompletionProvider());   
    
    NewChatStarter chatStarter = () -> Display.getDefault().asyncExec(() -> {
        chatPanel.clearChat();
        chatPanel.showView(true);
    });
    
    // Register the chat starter, which clears the chat and shows the view.
    chatPanel.getFavoritesManager().setNewChatCreator(chatStarter);    
    embeddedAssistantInstaller.setNewChatCreator(chatStarter);    

    chatPanel.setCompletionActionsManager(completionActionsManager);
    
    // Add a dialog that displays information about how many requests will be made
    // by the XPath functions.
    AIFunctionBase.setOpenAiFunctionExecutor(new SaxonAIFunctionExecutor() {
      protected boolean showConfirmDialog(int requestsNumberToNotify) {
        final boolean[] b = new boolean[1];
        Display.getDefault().syncExec(() -> {
          NeverShowThisDialog dialog = new NeverShowThisDialog(
                  Display.getDefault().getActiveShell(),
                  TRANSLATOR.getTranslation("XPath_functions_usage_information"),
                  MessageFormat.format(TRANSLATOR.getTranslation("XPath_functions_sent_requests"), requestsNumberToNotify),
                  NeverShowThisDialog.YES_NO);            
          b[0] = dialog.open() == Window.OK;
          pluginWorkspace.getOptionsStorage().setOption("oxygen.positron.plugin.never.ask.again.functions.requests", String.valueOf(dialog.getNeverShowThisAgain()));
        });
        
        
        return b[0];
      }
    });
    
    AICompletionDetailsProviderFactory complDetailsProviderFactory = new AICompletionDetailsProviderFactory() {
      @Override
      public AICompletionDetailsProvider retrieveCompletionDetailsProvider(Map<String, Object> parameters) throws IOException {
        return ChatConfigurator.this.aiCompletionProviderManager.getCurrentCompletionProvider();
      }
      
      @Override
      public List<AIActionDetails> getAIActionDetails(Map<String, Object> parameters) throws IOException {
        return ChatConfigurator.this.completionActionsManager.getCompletionActionsDetails();
      }
      
      public List<AIActionDetails> getAIAgentDetails(Map<String, Object> parameters) throws IOException {
        // Not implemented.
        return null;
      }
    };
    
    InvokeActionHelperProvider.setInvokeActionHelper(new InvokeActionHelperImpl(complDetailsProviderFactory, this.completionActionsManager));
    
    EditorRecorder.setStartRecordingDialogProvider(() -> new StartRecordingDialog());
    
    if (FilesValidator.allowsValidationWithCustomContent()) {
      ValidateContentHelperProvider.setInvokeActionHelper(new ValidateContentHelperImpl());
    }
    
    reconfigurePositronUIComponents(pluginWorkspace);
    
    // Register a resolver for the actions JSON schema.
    CatalogUtils.registerActionsJSONSchemaURIResolver(pluginWorkspace);   
    
    log.debug("Configured...");
  }

  /**
   * Listens to the changes of the current editor.
   */
  private class EditorChangeListener extends EditorChangeListenerBase {

    /**
     * Provides the current inline cursor suggestion when in Author page. 
     */
    private CompletionImplementationProviderForAuthorPage authorCompletionImplProvider;


    /**
     * Provides the current inline cursor suggestion when in Text page. 
     */
    private CompletionImplementationProviderForTextPage textPageCompletionImplProvider;

    /**
     * Map of editor location and a listener that we added.
     */
    private Map<String, WSEditorListener> addedEditorListeners = new HashMap<>();

    /**
     * Author caret listener if there are any .
     */
    private AuthorCaretListener authorCaretListener;

    /**
     * Caret listener for a text editor, if there are any.
     */
    private CaretListener textCaretListener;

    /**
     * Constructor.
     */
    private EditorChangeListener(PluginWorkspace pluginWorkspace) {
      super(pluginWorkspace);
    }

    @Override
    protected void doHook(final WSAuthorEditorPage authorEditorPage) {
      AuthorDocumentController controller = authorEditorPage.getAuthorAccess().getDocumentController();
      this.authorCompletionImplProvider = new CompletionImplementationProviderForAuthorPage(controller, authorEditorPage);
      ChatConfigurator.this.positronView.setCompletionImplementationProvider(authorCompletionImplProvider);
      ChatConfigurator.this.toolsExecutor.setDocumentContentExtractor(authorCompletionImplProvider.getPrefixExtractor());

      if (PositronOptionsUtil.isPositronEnabled()) {
        this.authorCaretListener = caretEvent -> {
          boolean isContentSelected = authorEditorPage.hasSelection();
          ChatConfigurator.this.positronView.selectionChanged(isContentSelected);
        };
        authorEditorPage.addAuthorCaretListener(this.authorCaretListener);
      }
    }

    @Override
    protected void doHook(final WSTextEditorPage textEditorPage) {
      this.textPageCompletionImplProvider = new CompletionImplementationProviderForTextPage(textEditorPage);
      ChatConfigurator.this.positronView.setCompletionImplementationProvider(this.textPageCompletionImplProvider);
      ChatConfigurator.this.toolsExecutor.setDocumentContentExtractor(this.textPageCompletionImplProvider.getPrefixExtractor());

      if (PositronOptionsUtil.isPositronEnabled()) {
        StyledText jta = (StyledText) textEditorPage.getTextComponent();
        this.textCaretListener = caretEvent -> ChatConfigurator.this.positronView.selectionChanged(jta.getSelection().x != jta.getSelection().y);
        jta.addCaretListener(this.textCaretListener);
      }
    }

    @Override
    protected void doUnhook(WSAuthorEditorPage authorEditorPage) {
      if (this.authorCompletionImplProvider != null) {
        this.authorCompletionImplProvider.getCompletionInserter().cleanUp();
        this.authorCompletionImplProvider.getPrefixExtractor().cleanUp();
        this.authorCompletionImplProvider = null;
      }
      if (this.authorCaretListener != null) {
        authorEditorPage.removeAuthorCaretListener(this.authorCaretListener);
      }
      ChatConfigurator.this.positronView.setCompletionImplementationProvider(null);
      ChatConfigurator.this.toolsExecutor.setDocumentContentExtractor(null);
    }

    @Override
    protected void doUnhook(WSTextEditorPage hookedPage) {
      if (textPageCompletionImplProvider != null) {
        textPageCompletionImplProvider.getCompletionInserter().cleanUp();
        textPageCompletionImplProvider.getPrefixExtractor().cleanUp();
        textPageCompletionImplProvider = null;
      }
      if (textCaretListener != null) {
        StyledText jta = (StyledText) hookedPage.getTextComponent();
        jta.removeCaretListener(textCaretListener);
      }
      ChatConfigurator.this.positronView.setCompletionImplementationProvider(null);
      ChatConfigurator.this.toolsExecutor.setDocumentContentExtractor(null);
    }

    @Override
    public void editorOpened(final URL editorLocation) {
      WSEditor editor = pluginWorkspaceAccess.getEditorAccess(editorLocation, PluginWorkspace.MAIN_EDITING_AREA);
      if (editor != null) {
        String editorContentType = pluginWorkspaceAccess.getUtilAccess().getContentType(editorLocation.toExternalForm());
        final boolean isLocalJsonOrTextEditor = URLUtil.isFromLocalDrive(editorLocation)
            && editorContentType != null && (editorContentType.toLowerCase().contains("json") 
                || "text/plain".equals(editorContentType) || "text/markdown".equals(editorContentType));
        if (isLocalJsonOrTextEditor) {
          WSEditorListener wsEditorListener = new WSEditorListener() {
            @Override
            public void editorSaved(int operationType) {
              ChatConfigurator.this.positronView.getAssistantController().localFileSaved(editor.getEditorLocation());
            }
          };
          editor.addEditorListener(wsEditorListener);
          this.addedEditorListeners.put(editor.getEditorLocation().toExternalForm(), wsEditorListener);
        }
      }
    }

    @Override
    public boolean editorAboutToBeClosed(URL editorLocation) {
      WSEditor editor =  pluginWorkspaceAccess.getEditorAccess(editorLocation, PluginWorkspace.MAIN_EDITING_AREA);
      WSEditorListener addedListener = addedEditorListeners.remove(editorLocation.toExternalForm());
      if (editor != null && addedListener != null) {
        editor.removeEditorListener(addedListener);
      }
      return super.editorAboutToBeClosed(editorLocation);
    }

    private boolean hasSelection() {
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
   * Reconfigure various UI components based on the Positron enabled state.
   * 
   * @param pluginWorkspaceAccess The plugin workspace.
   */
  private void reconfigurePositronUIComponents(PluginWorkspace pluginWorkspaceAccess) {
    if (PositronOptionsUtil.isPositronEnabled()) {
      if (this.positronEnabledCurrentState == null || !this.positronEnabledCurrentState) {
        enablePositron(pluginWorkspaceAccess);
      }
    } else {
      if (this.positronEnabledCurrentState == null || this.positronEnabledCurrentState) {
        disablePositron(pluginWorkspaceAccess);
      }
    }

    this.positronEnabledCurrentState = PositronOptionsUtil.isPositronEnabled();
  }

  /**
   * Called when Positron gets disabled. Currently does nothing.
   * 
   * @param pluginWorkspaceAccess The plugin workspace.
   */
  private void disablePositron(PluginWorkspace pluginWorkspaceAccess) {
  }

  /**
   * Called when Positron gets enabled. Currently does nothing.
   * 
   * @param pluginWorkspaceAccess The plugin workspace.
   */
  private void enablePositron(PluginWorkspace pluginWorkspaceAccess) {
  }
}
