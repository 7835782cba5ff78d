/*
 * Recognizes Action Definition JSON files so the editor can pick the matching document type. A
 * .json system ID matches when it lies under a /resources/actions path and ends in -actions.json,
 * or when it contains the actions folder set in the plugin options.
 */
package com.valtevik.positron.plugin.framework;

import org.xml.sax.Attributes;

import ro.sync.ecss.extensions.api.DocumentTypeCustomRuleMatcher;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Checks if a URL points to an Action Definition JSON file.
 */
public class ActionsDefinitionJSONCustomRuleMatcher implements DocumentTypeCustomRuleMatcher {

	@Override
	public String getDescription() {
		return "Action definitions (JSON format)";
	}

	@Override
	public boolean matches(String systemID, String rootNamespace, String rootLocalName, String doctypePublicID,
			Attributes rootAttributes) {
		// Only .json IDs are checked; a null system ID, or any other extension, falls through to
		// false.
		if (systemID != null && systemID.endsWith(".json")) {
			if (systemID.contains("/resources/actions") && systemID.endsWith("-actions.json")) {
				return true;
			}

			PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
			// The empty default means no folder is configured, so only the built-in path rule
			// above can match.
			String actionsFolderPath = pw.getOptionsStorage().getOption("oxygen.positron.plugin.actions.folder", "");
			if (actionsFolderPath != null && !actionsFolderPath.isEmpty() && systemID.contains(pw.getUtilAccess()
					.expandEditorVariables(actionsFolderPath.replace('\\', '/'), null))) {
				return true;
			}
		}
		return false;
	}
}
