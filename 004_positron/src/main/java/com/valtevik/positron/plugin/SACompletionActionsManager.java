/*
 * Builds the completion-actions manager for the standalone plugin workspace by giving the base
 * class a new additional-actions provider and two anonymous adapters that send user prompts and
 * new-editor creation to Swing UI helpers.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.actions.dialog.impl.SwingUiComponentsInteractor;
import com.valtevik.positron.core.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.actions.StatusPresenter;
import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;
import com.valtevik.positron.core.actions.loader.CompletionActionsManager;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.net.URL;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class SACompletionActionsManager extends CompletionActionsManager{

	/**
	 * The workspace, presenters, chat interactor, completion provider and credits notifier come
	 * from the caller and go straight to the superclass.
	 */
	public SACompletionActionsManager(StandalonePluginWorkspace pluginWorkspace, StatusPresenter messagePresenter,
			ChatInteractor chatInteractor, PositronAICompletionDetailsProvider aiCompletionProvider,
			OperationProgressPresenter operationsStatusPresenter, CreditsUsageNotifier creditsUsageNotifier) {
		super(pluginWorkspace, messagePresenter, chatInteractor, aiCompletionProvider, operationsStatusPresenter,
				new AdditionalActionsProvider(), new IUserInputProvider() {
					
					@Override
					public String askUserForInput(String dialogTitle, String dialogDescription, String initialContent) {
						// Title, description and prefilled text are passed on unchanged, and the
						// helper's result is returned as the user's input.
						return SwingUiComponentsInteractor.getPromptFromUser(dialogTitle,
								dialogDescription, initialContent);
					}
				}, new IDocumentCreator() {
					
					@Override
					public URL createNewEditor(String extension, String contentType, String content) {
						// Returns the URL the helper reports for the new editor.
						return SwingUiComponentsInteractor.createNewEditor(extension, contentType, content);				
					}
				}, creditsUsageNotifier
			);
	}

}
