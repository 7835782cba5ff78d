package com.valtevik.positron.plugin.customizer;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.MenusActionsManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.refactoring.RefactorController;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.OxygenUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Utility class used to customize DITA Maps Manager and Project view pop-up menus.
 *
 */
public class DitaMapManagerAndProjectPopupMenuCustomizerUtil {
	
	// Logger
    private static final Logger log = LoggerFactory.getLogger(DitaMapManagerAndProjectPopupMenuCustomizerUtil.class);

	/**
	 * Private constructor.
	 * 
	 */
	private DitaMapManagerAndProjectPopupMenuCustomizerUtil() {
		// This throws so that even reflective instantiation fails.
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}
	
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * Customize the pop up menu after the {@code refactoringMenu} with the refactoring action.
	 * 
	 * @param pluginWorkspaceAccess 			Access to plugin workspace.
	 * @param authenticationInfoManager         Manages the authentication information.
	 * @param completionActionsManager          Provides completion actions.
	 * @param currentCompletionProvider         Provides the currently selected completion.
	 * @param popUp                             The popup menu which will be customized.
	 * @param popUpConstant                     A pop up constant.
	 * @param supplier                          A supplier for the selected resources {@link URL}.
	 */
	public static void customizePopUpWithRefactoringAction( 
			StandalonePluginWorkspace pluginWorkspaceAccess,	
			AuthenticationInfoManager authenticationInfoManager, 
			CompletionActionsManager completionActionsManager,
			AICompletionDetailsProvider currentCompletionProvider, 
			JPopupMenu popUp, 
			String popUpConstant, 
			Supplier<List<URL>> supplier) {

		// This takes a snapshot of the top-level items. Adding to the refactoring submenu does not
		// change this array.
		Component[] componentList = popUp.getComponents();

		// If the version cannot be parsed, the catch below leaves the popup unchanged.
		try {
			// Check if the current major version is at least 26.
			boolean isCurrentVersion = OxygenUtils.getCurrentMajorVersion() >= 26;

			for (Component component : componentList) {
				// The ID is matched against the given key, for example "Author/Refactoring" or
				// "Project/Refactoring".
				String id = pluginWorkspaceAccess.getActionsProvider().getActionID(component);
				
				boolean isRefactoringMenu = popUpConstant.equals(id); 
						
				// Only the first matching entry is extended, and the return ends the search. Below
				// version 26 the loop finishes without changing anything.
				if (isRefactoringMenu && isCurrentVersion) {
					// The component with this ID is assumed to be a JMenu. Any other type throws
					// ClassCastException, which this method does not catch.
					JMenu refactoringMenu = (JMenu) component;
					// The separator keeps the AI item apart from the built-in refactorings.
					refactoringMenu.add(new JSeparator());
					AbstractAction aiRefactoringAction = createAIRefactoringAction(supplier, authenticationInfoManager,
							currentCompletionProvider, completionActionsManager);
					JMenuItem aiRefactoringMenuItem = OxygenUIComponentsFactory.createMenuItem(aiRefactoringAction);
					refactoringMenu.add(aiRefactoringMenuItem);
					return;
				} 
			}
		} catch (ro.sync.basic.util.NumberFormatException e) {
			// Only logged at debug level; the popup keeps its original items.
			log.debug("The current version was not parsed correctly", e);
		}
	}

	/**
	 * Create refactor action, which creates a link between the refactoring action and
	 * a provider.
	 * 
	 * @param supplier A supplier for the selected resources {@link URL}.
	 * @param authenticationInfoManager  Manages the authentication information.
	 * @param aiCompletionProvider       Provides the AI completion details.
	 * @param completionActionsManager   Provides completion actions.
	 * @return The AI Refactoring Action.
	 */
	private static AbstractAction createAIRefactoringAction(
			Supplier<List<URL>> supplier,
			AuthenticationInfoManager authenticationInfoManager, 
			AICompletionDetailsProvider aiCompletionProvider,
			CompletionActionsManager completionActionsManager) {
		// Connection and license state are checked when the action runs, not when the menu is
		// built. The selected URLs are also read from the supplier only then.
		return new AbstractAction(TRANSLATOR.getTranslation("Refactor_Title") + "...", 
				IconsLoader.loadIcon("/images/DockableFramePositron16.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This has three outcomes. A direct connection without a valid license offers
				// registration. No direct connection and no login offers to open the side view.
				// Otherwise the refactoring runs.
				if (DirectConnectionHelper.isDirectConnection() && !DirectConnectionHelper.isLicenseForDirectConnectionValid()) {
					MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(TRANSLATOR.getTranslation("No_license_detected"), DialogType.INFO);
					dialogBuilder.setMessage(TRANSLATOR.getTranslation("Direct_Connection_Using_Info"));
					dialogBuilder.setOkButtonName(TRANSLATOR.getTranslation("Register") + "...");
					
					// Only a result of 1 starts the license request; any other result closes the
					// dialog without action.
					if(dialogBuilder.buildAndShow().getResult() == 1) {
						DirectConnectionLicenseManager.getInstance().askForLicense();
					} 
				} else if (!DirectConnectionHelper.isDirectConnection() && !authenticationInfoManager.isConnected()) {
					MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(
							TRANSLATOR.getTranslation("Unauthorized"), DialogType.INFO);
					dialogBuilder.setMessage(MessageFormat.format(TRANSLATOR.getTranslation("not_connected_message"),
							"Oxygen AI Positron", AIPositronInfoProvider.getInstance().getInfo().getProductName()));
					dialogBuilder.setOkButtonName(TRANSLATOR.getTranslation("Go_To_Positron"));
					if (dialogBuilder.buildAndShow().getResult() == 1) {
						// This uses the global workspace, not the pluginWorkspaceAccess passed to
						// the outer method.
						StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
						pluginWorkspace.showView(
								AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), enabled);
					}
				} else {
					RefactorController refactorController = 
							new RefactorController(completionActionsManager, aiCompletionProvider);
					// The supplier is called here, so the selection at click time is refactored.
					refactorController.refactorContent(supplier.get());
				}
									
			}
			
		};
	}
	
	/**
	 * Create a AI ignore action and add it to the popup menu.
	 * 
	 * @param popupMenu The popup menu which will be customized.
	 * @param resourcesToAddSupplier Supplier which provides the resources to add or remove from AI ignore.
	 * @param additionalActionTOPerformedAfterAiIgnoreFinishes Additional Action to perform
	 * after AI ignore finishes, could be {@code null}.
	 */
	public static void customizePopUpWithAiIgnoreAction (
			JPopupMenu popupMenu, 
			Supplier<List<URL>> resourcesToAddSupplier, 
			Runnable additionalActionTOPerformedAfterAiIgnoreFinishes) {
		// The separator and action are appended at the end of the popup. The follow-up Runnable is
		// passed through and may be null.
		popupMenu.addSeparator();
		popupMenu.add(MenusActionsManager.createAiIgnoreAction(resourcesToAddSupplier,
				additionalActionTOPerformedAfterAiIgnoreFinishes));
	}
	
}
