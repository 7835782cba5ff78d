package com.valtevik.positron.plugin.customizer;

import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectPopupMenuCustomizer;

/**
 * Adds AI refactoring and AI ignore actions to the project view's pop-up menu while Positron is
 * enabled. Both actions share one supplier that turns the project's selected files into URLs when
 * an action runs. After AI ignore finishes, the parent folders of the selection are refreshed.
 */
public class ProjectMenuCustomizer implements ProjectPopupMenuCustomizer  {
	
	/**
	 * The Project refactoring menu key.
	 */
	private static final String PROJECT_REFACTORING = "Project/Refactoring";
	
	/**
	 * Reference to the current plugin workspace.
	 */
	private StandalonePluginWorkspace pluginWorkspaceAccess;
	
	/**
	 * Authentication manager.
	 */
	private AuthenticationInfoManager authenticationInfoManager;

	/**
	 * Manager for the completion providers actions.
	 */
	private CompletionActionsManager completionActionsManager;

	/**
	 * Manager for the current completion provider.
	 */
	private AICompletionProvidersManager aiCompletionProviderManager;
	
	/**
	 * Constructor.
	 * @param pluginWorkspaceAccess 		Plugin workspace access.
	 * @param authenticationInfoManager     Authentication manager.
	 * @param completionActionsManager      Manager for the completion providers actions.
	 * @param aiCompletionProviderManager   Manager for the current completion provider.
	 */
	public ProjectMenuCustomizer(StandalonePluginWorkspace pluginWorkspaceAccess,
			AuthenticationInfoManager authenticationInfoManager, CompletionActionsManager completionActionsManager, AICompletionProvidersManager aiCompletionProviderManager) {
		this.pluginWorkspaceAccess = pluginWorkspaceAccess;
		this.authenticationInfoManager = authenticationInfoManager;
		this.completionActionsManager = completionActionsManager;
		this.aiCompletionProviderManager = aiCompletionProviderManager;
	}
	
	@Override
	public void customizePopUpMenu(Object popUp) {
		// When Positron is disabled, the menu is left exactly as the host built it.
		if (PositronOptionsUtil.isPositronEnabled()) {
			// The cast assumes the host always passes a JPopupMenu. Any other object would throw
			// ClassCastException here.
			JPopupMenu menu = (JPopupMenu)popUp;
			// The supplier is lazy, so the selection is read when an action runs, not when the
			// menu opens.
			Supplier<List<URL>> currentSelectionSupplier = getProjectCurrentSelectedFileSupplier();
			// The refactor item is appended only inside the submenu whose action ID equals
			// PROJECT_REFACTORING, and only on major version 26 or later. Otherwise nothing is
			// added for refactoring.
			DitaMapManagerAndProjectPopupMenuCustomizerUtil.customizePopUpWithRefactoringAction( 
					pluginWorkspaceAccess,
					authenticationInfoManager,
					completionActionsManager,
					aiCompletionProviderManager.getCurrentCompletionProvider(),
					menu,
					PROJECT_REFACTORING,
					currentSelectionSupplier);
			
			// Unlike the DITA map menu, which passes null, this gives a callback so the project
			// tree shows the newly written ignore files.
			DitaMapManagerAndProjectPopupMenuCustomizerUtil.customizePopUpWithAiIgnoreAction(menu, currentSelectionSupplier,
					this::refreshFoldersToShowNewlyAddedAiIgnoreFiles);
		}
	}
	
	/**
	 * Refreshes the Project Popup Menus Folder so the files used for AI Ignore
	 * reflect on the UI.
	 */
	private void refreshFoldersToShowNewlyAddedAiIgnoreFiles() {
		ProjectController projectCtrl =  pluginWorkspaceAccess.getProjectManager();
		// The selection is read again at refresh time. Files with no parent are skipped and
		// duplicates are merged, so a/x.dita and a/y.dita refresh folder a once.
		projectCtrl.refreshFolders(Arrays.stream(projectCtrl.getSelectedFiles())
				.map(File::getParentFile)
				.filter(Objects::nonNull)
				.distinct()
				.toArray(File[]::new));
	}
	
	private Supplier<List<URL>> getProjectCurrentSelectedFileSupplier() {
		return () -> {
			// Paths that URLUtil.convertToURL turns into null are dropped, and an empty selection
			// yields an empty list.
			return Arrays
				.stream(pluginWorkspaceAccess.getProjectManager().getSelectedFiles())
				.map(t -> URLUtil.convertToURL(t.getAbsolutePath()))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());	
		};
	}

}
