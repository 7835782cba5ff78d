package com.valtevik.positron.plugin;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Gives access to the messages shown in the plugin
 */
public class MessagesProvider {
	/**
	 * Singleton instance.
	 */
	private static MessagesProvider instance;
	/**
	 * Resource bundle for translation.
	 */
	private PluginResourceBundle resourceBundle;
	
	/**
	 * Constructor.
	 */
	private MessagesProvider() {
		// Outside the standalone workspace the bundle stays null. getMessage then returns tags
		// untranslated.
		PluginWorkspace pluginWorkspaceAccess = PluginWorkspaceProvider.getPluginWorkspace();
		// Get right things in standalone
		if (pluginWorkspaceAccess instanceof StandalonePluginWorkspace) {
			resourceBundle = ((StandalonePluginWorkspace) pluginWorkspaceAccess).getResourceBundle();
		}
	}

	/**
	 * Singleton.
	 * 
	 * @return Singleton instance.
	 */
	public static synchronized MessagesProvider getInstance() {
		// The instance is created lazily under the class lock. The bundle is captured once here
		// and never looked up again.
		if (instance == null) {
			instance = new MessagesProvider();
		}
		return instance;
	}
	
	/**
	 * Give a message tag, check the resource bundle and return the translated tag.
	 * @param tag
	 * @return Translated tag
	 */
	public String getMessage(String tag) {
		// Falls back to the tag itself when no bundle is available.
		String msg = tag;
		if (resourceBundle != null) {
			msg = resourceBundle.getMessage(tag);
		} 
		return msg;
	}
}
