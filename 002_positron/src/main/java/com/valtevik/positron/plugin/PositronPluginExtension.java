/*
 * Wires the AI plugin into the workspace when the application starts. An OpenAI facade is built
 * over an authentication manager that uses the workspace proxy settings. A completion-details
 * provider tagged with the plugin and host names and versions is shared by the assistant and chat
 * panels. A single reports panel collects activity from both panels, and all three are registered
 * as side views next to a generated AI menu. The inner editor listener points the assistant and
 * chat at the current Author or text page, and its hooks use the panel fields that
 * applicationStarted assigns.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.connection.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.positron.UserAgentInfo;
import com.valtevik.positron.core.positron.functions.OpenAIFunctionBase;
import com.valtevik.positron.core.positron.functions.OpenAIFunctionExecutor;
import com.valtevik.positron.plugin.chat.ChatPanel;
import com.valtevik.positron.plugin.fix.AIFixProvider;
import com.valtevik.positron.plugin.openai.OpenAIFacade;
import com.valtevik.positron.plugin.util.Icons;

import javax.swing.JMenuBar;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * The Positron plugin extension.
 */
public class PositronPluginExtension implements WorkspaceAccessPluginExtension {
  
  static final Logger logger = LoggerFactory.getLogger(PositronPluginExtension.class);
  
  /**
   * Positron assistant view.
   */
  private PositronAssistantPanel positronAssistantPanel;
  
  /**
   * The chat view.
   */
  private ChatPanel chatPanel;
  
  /**
   * Editor change listener.
   */
  private class EditorChangeListener extends EditorChangeListenerBase {
    /**
     * Completion provider for Author pages.
     */
    private CompletionImplementationProviderForAuthorPage authorCompletionImplProvider;
    
    /**
     * Completion provider for text pages.
     */
    private CompletionImplementationProviderForTextPage textPageCompletionImplProvider;
    
    /**
     * Constructor.
     * 
     * @param pluginWorkspaceAccess Plugin workspace access.
     */
    private EditorChangeListener(StandalonePluginWorkspace pluginWorkspaceAccess) {
      super(pluginWorkspaceAccess);
    }
    
    /**
     * Builds a fresh completion provider for the hooked Author page and points both the assistant
     * panel and the chat at it. The provider is kept in a field so that doUnhook can later clean
     * up its inserter.
     */
    @Override
    protected void doHook(WSAuthorEditorPage authorEditorPage) {
      // Initialize the completion provider for this editor
      AuthorDocumentController controller = authorEditorPage.getAuthorAccess().getDocumentController();
      authorCompletionImplProvider = new CompletionImplementationProviderForAuthorPage(controller, authorEditorPage);
      positronAssistantPanel.setCompletionImplementationProvider(authorCompletionImplProvider);
      chatPanel.editorContextChanged(authorCompletionImplProvider.getCompletionInserter());
    }
    
    @Override
    protected void doHook(WSTextEditorPage textEditorPage) {
      // Text pages get their provider from the page document and its Swing text component, cast
      // from the API's return. It also gets the parent editor's document type, content type and
      // location, plus a read-only controller that wraps the page.
      textPageCompletionImplProvider = new CompletionImplementationProviderForTextPage(
          textEditorPage.getDocument(), 
          (JTextComponent) textEditorPage.getTextComponent(),
          textEditorPage.getParentEditor().getDocumentTypeInformation(),
          textEditorPage.getParentEditor().getContentType(),
          textEditorPage.getParentEditor().getEditorLocation(),
          new ReadOnlyControllerImpl(textEditorPage));
      
      positronAssistantPanel.setCompletionImplementationProvider(textPageCompletionImplProvider);
      chatPanel.editorContextChanged(textPageCompletionImplProvider.getCompletionInserter());
    }
    
    /**
     * Works on the provider stored by the most recent Author doHook, so an Author hook must have
     * run first. It cleans up that provider's inserter, then detaches the assistant and chat by
     * passing null, which leaves them with no editor context.
     */
    @Override
    protected void doUnhook(WSAuthorEditorPage authorEditorPage) {
      authorCompletionImplProvider.getCompletionInserter().cleanUp();
      positronAssistantPanel.setCompletionImplementationProvider(null);
      chatPanel.editorContextChanged(null);
    }

    /**
     * Same teardown as the Author case, but using the provider stored by the most recent text-page
     * hook.
     */
    @Override
    protected void doUnhook(WSTextEditorPage hookedPage) {
      textPageCompletionImplProvider.getCompletionInserter().cleanUp();
      positronAssistantPanel.setCompletionImplementationProvider(null);
      chatPanel.editorContextChanged(null);
    }
  }
  
  /**
   * Constructor.
   */
  public PositronPluginExtension() {
  }

  /**
   * The plugin was started.
   */
  @Override
  public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
    // Track current active editors
    pluginWorkspaceAccess.addEditorChangeListener(new EditorChangeListener(pluginWorkspaceAccess), 
        PluginWorkspace.MAIN_EDITING_AREA);
    
    // A OpenAI client with proxy support
    ProxyDetailsProvider proxyDetailsProvider = pluginWorkspaceAccess.getProxyDetailsProvider();
    
    // The one AuthenticationInfoManager, built on the workspace proxy settings, is passed as both
    // of the facade's last two arguments and later to the assistant panel. All of them therefore
    // use the same instance.
    AuthenticationInfoManager authenticationInfoManager = new AuthenticationInfoManager(proxyDetailsProvider);
    OpenAIFacade openAIFacade = new OpenAIFacade(pluginWorkspaceAccess.getOptionsStorage(), authenticationInfoManager, authenticationInfoManager);

    PluginDescriptor pluginDescriptor = PositronPlugin.getInstance().getDescriptor();
    // Describes the plugin and the host application by name and version for the completion
    // provider, which also receives the proxy details.
    UserAgentInfo userAgentDescriptor = new UserAgentInfo(
        pluginDescriptor.getName(), 
        pluginDescriptor.getVersion(), 
        PluginWorkspaceProvider.getPluginWorkspace().getApplicationName(),
        PluginWorkspaceProvider.getPluginWorkspace().getVersion());
    
    // This single provider instance is handed to both the assistant panel and the chat panel.
    PositronAICompletionDetailsProvider aiCompletionProvider = 
        new PositronAICompletionDetailsProvider(openAIFacade, proxyDetailsProvider, userAgentDescriptor);
    
    // Create the view component
    positronAssistantPanel = 
        new PositronAssistantPanel(
            pluginWorkspaceAccess.getResourceBundle(), 
            aiCompletionProvider, 
            authenticationInfoManager);
    // The facade presents its messages through the assistant panel.
    openAIFacade.setMessagePresenter(positronAssistantPanel);
    
    // Build and add the actions that can be performed by AI in the AI menu.
    MenusActionsManager.addAIActionsToMenus(pluginWorkspaceAccess, positronAssistantPanel);
    
    // One reports panel receives reports from both the assistant and the chat, and it is also the
    // component shown in the activity side view.
    ReportsPanel reportsPanel = new ReportsPanel(pluginWorkspaceAccess);
    positronAssistantPanel.setReportsPresenter(reportsPanel);
    
    chatPanel = new ChatPanel(
        pluginWorkspaceAccess, 
        aiCompletionProvider, 
        positronAssistantPanel);
    chatPanel.setReportsPresenter(reportsPanel);
    // The chat was constructed with the assistant as an argument and is now set on the assistant,
    // so each panel references the other.
    positronAssistantPanel.setChatInteractor(chatPanel);
    
    // Make the function executor available to the AI functions.
    OpenAIFunctionExecutor openAIFunctionsExecutor = new OpenAIFunctionExecutor(openAIFacade, proxyDetailsProvider);
    // The executor is registered through a static method of OpenAIFunctionBase rather than being
    // given to each function instance.
    OpenAIFunctionBase.setOpenAiFunctionExecutor(openAIFunctionsExecutor);
    
    // Set the icon, title and component of each plugin view
    pluginWorkspaceAccess.addViewComponentCustomizer(viewInfo -> {
      // The view ID decides which of the three panels, icon and localized title are applied. Views
      // with any other ID are left unchanged.
      if (PositronSideViewsConstants.ASSISTANT_PLUGIN_VIEW_ID.equals(viewInfo.getViewID())) {
        viewInfo.setIcon(Icons.loadIcon("/images/DockableFramePositron16.png"));
        viewInfo.setTitle(pluginWorkspaceAccess.getResourceBundle().getMessage(Tags.AI_ASSISTANT));
        viewInfo.setComponent(positronAssistantPanel);
      } else if (PositronSideViewsConstants.ACTIVITY_PLUGIN_VIEW_ID.equals(viewInfo.getViewID())) {
        viewInfo.setIcon(Icons.loadIcon("/images/DockableFrameAIActivity16.png"));
        viewInfo.setTitle(pluginWorkspaceAccess.getResourceBundle().getMessage(Tags.AI_ACTIVITY));
        viewInfo.setComponent(reportsPanel);
      } else if (PositronSideViewsConstants.CHAT_PLUGIN_VIEW_ID.equals(viewInfo.getViewID())) {
        viewInfo.setIcon(Icons.loadIcon("/images/DockableFrameAIChat16.png"));
        viewInfo.setTitle(pluginWorkspaceAccess.getResourceBundle().getMessage(Tags.AI_CHAT));
        viewInfo.setComponent(chatPanel);
      }
    });

    // The fix provider works with the assistant's completion actions manager, so it must be
    // installed after the assistant panel exists.
    AIFixProvider.install(pluginWorkspaceAccess, positronAssistantPanel.getCompletionActionsManager());

    // Each call to customizeMainMenu builds a new AI menu from the assistant's completion actions
    // and adds it to the application menu bar. It then stores the menu on the assistant panel,
    // replacing any menu stored earlier.
    MenuBarCustomizer menuBarCustomizer = new MenuBarCustomizer() {
      @Override
      public void customizeMainMenu(JMenuBar mainMenu) {
        Menu aiMenu = OxygenUIComponentsFactory.createMenu(pluginWorkspaceAccess.getResourceBundle().getMessage(Tags.AI));
        
        MenusActionsManager.populateAiMenu(aiMenu, positronAssistantPanel.getCompletionActions());
        MenusActionsManager.addAiAssistMenuToApplicationMenu(aiMenu, mainMenu, pluginWorkspaceAccess.getResourceBundle());
        positronAssistantPanel.setAiActionsMenuBar(aiMenu);
      }
    };
    pluginWorkspaceAccess.addMenuBarCustomizer(menuBarCustomizer);
  }

  /**
   * Application is closing.
   */
  @Override
  public boolean applicationClosing() {
    // Returning true lets the application close; no plugin resources are released here.
    return true;
  }
}
