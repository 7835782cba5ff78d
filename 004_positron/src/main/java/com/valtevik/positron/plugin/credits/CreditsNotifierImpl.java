/*
 * Checks credit usage against a notification status kept in the options storage and shows an info
 * dialog only when that status changes to a nonzero value. UserNotifierHelper computes the new
 * status from the totals and the last stored one. The result is written back under the same key,
 * so each level is announced once.
 */
package com.valtevik.positron.plugin.credits;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.auth.requests.ServerUrlProvider;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.UserNotifierHelper;

import java.text.MessageFormat;
import java.util.Map;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Notifier about the credits usage.
 */
public class CreditsNotifierImpl implements CreditsUsageNotifier {
	
	/**
	 * Storage for options.
	 */
	private final WSOptionsStorage optionsManager;
	
	/**
	 * Provides the server host address.
	 */
	private final ServerUrlProvider urlProvider;
	
	/**
	 * Translator.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();

	/**
	 * Constructor.
	 * 
	 * @param optionsManager Storage for options.
	 * @param urlProvider    Provides the server host address.
	 */
	public CreditsNotifierImpl(WSOptionsStorage optionsManager, ServerUrlProvider urlProvider) {
		this.optionsManager = optionsManager;
		this.urlProvider = urlProvider;
	}

	@Override
	public void checkCreditsAndNotifyIfNecessary(int usedCredits, int totalCredits) {
		// Before any status has been stored, the last status reads as "0", the same value that
		// means "no notification".
		String lastStatus = optionsManager.getOption("oxygen.positron.plugin.credits.usage.notify",
				String.valueOf(0));
		int newStatus = UserNotifierHelper.getCreditsUsageNotificationStatus(totalCredits, usedCredits, lastStatus);
		// Statuses are stored as decimal strings, so an unchanged level (for example "2" and 2)
		// writes nothing and shows no dialog again.
		if (!lastStatus.equals(String.valueOf(newStatus))) {
			// This is stored even when the new status is 0, so a drop back to 0 is recorded and a
			// later rise notifies again.
			optionsManager.setOption("oxygen.positron.plugin.credits.usage.notify", String.valueOf(newStatus));
			
			if (newStatus != 0) {
				showNotification(newStatus);
			}
		}
	}
	
	/**
	 * Shows the notification dialog.
	 * 
	 * @param newStatus The new notification status.
	 */
	protected void showNotification(int newStatus) {
		// The status number fills {0} in the translated message. The link points to the server URL
		// plus "/subscriptions". The dialog shows no cancel button.
		new MessageDialogBuilder(TRANSLATOR.getTranslation("Positron_Credits_Info"), DialogType.INFO)
				.setMessage(MessageFormat.format(TRANSLATOR.getTranslation("Credits_Usage_Info_Message"), String.valueOf(newStatus)) )
				.setLinks( Map.of( TRANSLATOR.getTranslation("Manage_subscription") + "...", urlProvider.getServerUrl() + "/subscriptions" ) )
				.setCancelButtonVisible(false)
				.buildAndShow();
	}

}
