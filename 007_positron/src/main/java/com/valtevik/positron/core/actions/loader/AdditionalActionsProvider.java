package com.valtevik.positron.core.actions.loader;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.util.AddonActionsUtil;
import com.valtevik.positron.core.util.TranslateActionsUtil;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Exposes additional actions.
 */
public class AdditionalActionsProvider {
	
	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(AdditionalActionsProvider.class);
	
	/**
	 * Action files.
	 */
	private final List<File> actionsFiles;
	
	/**
	 * Jackson Mapper.
	 */
	private final ObjectMapper objectMapper;
	
	/**
	 * Constructor.
	 */
	public AdditionalActionsProvider() {
	  actionsFiles = new ArrayList<>();
	  this.objectMapper = new ObjectMapper();
	}

  /**
   * Collects the 'json' files from the given {@code actionsFolder}, or the file
   * itself if it is a 'json' file.
   * 
   * @param actionsFolder File which could be a folder containing actions
   *          definitions.
   */
  private void loadActionsFiles(File actionsFolder) {
    // The list is a field shared by every call on this instance, so each load starts from empty
    // and no files from an earlier folder remain.
    actionsFiles.clear();
    // A null folder, or a plain file without a ".json" name, leaves the list empty.
    if (actionsFolder != null) {
      if (actionsFolder.isDirectory()) {
        collectJsonFilesRecursive(actionsFolder, actionsFiles);
      } else if (isJsonFile(actionsFolder)) {
        actionsFiles.add(actionsFolder);
      }
    }
  }

  /**
   * Collect all JSON files from the given folder.
   * 
   * @param folder The folder to fetch.
   * @param jsonFilesCollector The files collector.
   */
  private static void collectJsonFilesRecursive(File folder, List<File> jsonFilesCollector) {
    // listFiles returns null when the folder cannot be read, so that case is skipped rather than
    // failing.
    if (folder.exists() && folder.isDirectory()) {
      File[] files = folder.listFiles();
      if (files != null) {
        // listFiles gives no fixed order, so sorting by path keeps action order stable. Traversal
        // is depth-first in name order; for example "a.json", "b/x.json", "c.json" load in that
        // order.
        Arrays.sort(files);
        for (File file : files) {
          if (isJsonFile(file)) {
            jsonFilesCollector.add(file);
          } else if (file.isDirectory()) {
            collectJsonFilesRecursive(file, jsonFilesCollector);
          }
        }
      }
    }
  }

  /**
   * Check if file is a json file.
   * 
   * @param file File to check.
   * @return {@code true} if is a json file.
   */
  private static boolean isJsonFile(File file) {
    String fileName = file.getName();
    // The match ignores case, so "A.JSON" is also collected.
    return fileName.toLowerCase().endsWith(".json");
  }

	/**
	 * @return The additional actions folder, with the editor variables expanded.
	 */
	protected URL getAdditionalActionsFolder() {
	  // Stays null when there is no workspace, no options storage, or the option is blank. In
	  // those cases only addon actions are loaded.
	  URL actionsFolder = null;
	    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
			if(pluginWS != null && pluginWS.getOptionsStorage() != null) {
				String actionsFolderPath = 
				    pluginWS.getOptionsStorage().getOption(
				        "oxygen.positron.plugin.actions.folder",
				        "${pd}/positron-ai-actions");
				
				if (actionsFolderPath != null && !actionsFolderPath.trim().isEmpty()) {
					// Editor variables such as "${pd}" must be expanded before the path can become
					// a URL.
					actionsFolderPath = pluginWS.getUtilAccess().expandEditorVariables(actionsFolderPath, null);
					actionsFolder = URLUtil.convertToURL(actionsFolderPath);
				}
			}
		
		return actionsFolder;
	}

	/**
	 * @return Additional actions from the actions folder and from addons.
	 */
	public List<AIActionDetails> getActions() {
		List<AIActionDetails> actions = new ArrayList<>();
		URL actionsFolder = getAdditionalActionsFolder();
		if(actionsFolder != null) {
  		// A local folder or file, a "jar:" URL, or anything else. The last case only logs, and
  		// addon actions still load.
  		if(URLUtil.isFromLocalDrive(actionsFolder)) {
  			collectActionDetailsFromLocalDir(actionsFolder, actions);
  		} else if("jar".equals(actionsFolder.getProtocol())) {
  			// Extract all files from that folder
  			collectActionDetailsFromJar(actionsFolder.toExternalForm(), actions);
  		} else {
  			log.error("Cannot load Positron actions for external connection.");
  		}
		}
		
		// Addon actions are appended after the folder actions, so folder actions always come
		// first.
		loadAddonsProvidedExternalActions(actions);
		
		// Translation runs once, after all sources are loaded, so addon actions are translated
		// too.
		for (AIActionDetails aiActionDetails : actions) {
      TranslateActionsUtil.translate(aiActionDetails);
    }
		
		return actions;
	}

	/**
	 * Load actions provided by addons in the product.
	 * 
	 * @param actions Actions list to add actions to.
	 */
  private void loadAddonsProvidedExternalActions(List<AIActionDetails> actions) {
    List<URL> addonsAIActionsDefinitionLocations = AddonActionsUtil.getExternalAIActionsDefinitionLocations();
    if (addonsAIActionsDefinitionLocations != null && !addonsAIActionsDefinitionLocations.isEmpty()) {
      // Each definition is read first as a JSON list of actions, then, if that fails, as a single
      // action object.
      JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, AIActionDetails.class);
      for (URL actionsDefinitionURL : addonsAIActionsDefinitionLocations) {
        Exception loadException = null;
        List<AIActionDetails> newActions = new ArrayList<>();
        try (InputStream inputStream = actionsDefinitionURL.openStream()) {
          // First, try as a list of actions.
          newActions.addAll(objectMapper.readValue(inputStream, type));
        } catch (Exception e) {
          loadException = e;
        }
        if (loadException != null) {
          // A new stream is needed because the first attempt has already consumed and closed the
          // previous one.
          try (InputStream inputStream = actionsDefinitionURL.openStream()) {
            // Second, try as a standalone action.
            newActions.add(objectMapper.readValue(inputStream, AIActionDetails.class));
          } catch (Exception e) {
            // Only the list-parse error is logged. When both attempts fail, this URL adds no
            // actions.
            log.error(loadException.getMessage(), loadException);
          }
        }
          
        // Prompt references are resolved relative to the definition URL, which may be an empty
        // list.
        ActionsUtil.expandPromptRef(newActions, actionsDefinitionURL);
        actions.addAll(newActions);
      }
    }

    // Actions from the config-options provider API come last, built with the context from
    // getApplicationContext.
    actions.addAll(AddonActionsUtil.loadActionsUsingConfigOptionsProviderAPI(
        getApplicationContext()));
  }

  /**
   * @return The application context.
   */
  protected Map<String, Object> getApplicationContext() {
    // A new empty map on each call. Subclasses override this to pass context to addon providers.
    return new HashMap<>();
  }

	/**
	 * Collect actions in the given local folder.
	 * 
	 * @param actionsFolder Folder URL containing actions definitions.
	 * @param actionsCollector Collected actions.
	 */
	public void collectActionDetailsFromLocalDir(URL actionsFolder, List<AIActionDetails> actionsCollector) {
	  // The URL may point to a folder, which is searched recursively, or to a single JSON file.
	  loadActionsFiles(URLUtil.getAbsoluteFileFromFileUrl(actionsFolder));
		if (!actionsFiles.isEmpty()) {
		  JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, AIActionDetails.class);
		  for (File fileAction : actionsFiles) {
		    Exception loadException = null;
		    List<AIActionDetails> newActions = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(fileAction)) {
          // First, try as a list of actions.
          newActions.addAll(objectMapper.readValue(inputStream, type));
        } catch (Exception e) {
          loadException = e;
        }
        if (loadException != null) {
          // Reopened for the second attempt because the first read consumed the stream.
          try (InputStream inputStream = new FileInputStream(fileAction)) {
            // Second, try as a standalone action.
            newActions.add(objectMapper.readValue(inputStream, AIActionDetails.class));
          } catch (Exception e) {
            log.error(loadException.getMessage(), loadException);
          }
        }
        
        try {
          // If the file cannot be turned into a URL, the error is logged and the actions are still
          // added with their references unexpanded.
          ActionsUtil.expandPromptRef(newActions, URLUtil.correct(fileAction));
        } catch (MalformedURLException e) {
          log.error(e.getMessage(), e);
        }
        actionsCollector.addAll(newActions);
      }
		}
	}

	/**
	 * Collect all actions from the given JAR.
	 * 
	 * @param jarLocation JAR location.
	 * @param actionsCollector The actions collector.
	 */
	private void collectActionDetailsFromJar(String jarLocation, List<AIActionDetails> actionsCollector) {
		// This splits at "!/". For "jar:file:/a.jar!/actions/", jarURL is "jar:file:/a.jar!/" and
		// basePath is "actions/", which matches entry names written without a leading slash.
		String jarURL = jarLocation.substring(0, jarLocation.indexOf("!/") + 2);
		String basePath = jarLocation.substring(jarLocation.indexOf("!/") + 2);

		try {
		  URL jarUrl = new URL(jarURL);
		  // The cast holds because getActions only calls this for the "jar" protocol.
		  JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
			try (JarFile jarFile = jarConnection.getJarFile()) {
			  JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class, AIActionDetails.class);
			  Enumeration<JarEntry> entries = jarFile.entries();
				// Keyed by entry name, so the final order is sorted by path whatever the order of
				// entries in the jar. The prefix match also takes entries in subfolders.
				SortedMap<String, Collection<AIActionDetails>> sortedActions = new TreeMap<String, Collection<AIActionDetails>>();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName();
					if (entryName.startsWith(basePath) && entryName.endsWith(".json")) {
						Exception loadException = null;
						
						try (InputStream inputStream = jarFile.getInputStream(entry);) {
              // First, try as a list of actions.
						  sortedActions.put(entryName, objectMapper.readValue(inputStream, type));
						} catch (Exception e) {
						  loadException = e;
						}
						
						if (loadException != null) {
              tryLoadingAsSimpleAction(jarFile, sortedActions, entry, entryName, loadException);
            }
						
						// The key is present only if one of the two parse attempts succeeded.
						if (sortedActions.containsKey(entryName)) {
	            // This resolves against the jar root. For example, entry "actions/x.json" gives
	            // "jar:file:/a.jar!/actions/x.json".
	            ActionsUtil.expandPromptRef(sortedActions.get(entryName), new URL(jarUrl, URLUtil.correct(entryName, false)));
						}
					}
				}

				// Nothing reaches the collector until all entries have been read. An IOException
				// in the loop, including a malformed entry URL, therefore drops every action from
				// the jar.
				for (Iterator<Map.Entry<String, Collection<AIActionDetails>>> iter = sortedActions.entrySet()
						.iterator(); iter.hasNext();) {
					Map.Entry<String, Collection<AIActionDetails>> entry = iter.next();
					actionsCollector.addAll(entry.getValue());
				}
			}
		} catch (IOException e) {
			// Logged only at debug level, and addon actions still load afterwards.
			log.debug(e.getMessage(), e);
		}
	}
	
	/**
   * Try loading as a standalone action.
   * @param jarFile Jar file.
   * @param sortedActions Sorted actions container.
   * @param entry The JAR entry.
   * @param entryName Entry name.
   * @param loadException caught exception.
   */
  private void tryLoadingAsSimpleAction(JarFile jarFile, SortedMap<String, Collection<AIActionDetails>> sortedActions, JarEntry entry,
      String entryName, Exception loadException) {
    try (InputStream inputStream = jarFile.getInputStream(entry);) {
      // Second, try as a standalone action.
      List<AIActionDetails> actions = new ArrayList<>(1);
      actions.add(objectMapper.readValue(inputStream, AIActionDetails.class));
      // The entry is recorded only when parsing succeeds, and it holds a one-element list.
      sortedActions.put(entryName, actions);
    } catch (Exception e) {
      // The list-parse error is reported, not the standalone-parse error.
      log.error(loadException.getMessage(), loadException);
    }
  }

	/**
	 * Check if we open a file from the additional actions folders.
	 * 
	 * @param file The file we open.
	 * @return <code>true</code> if the file points to a file from an additional actions folder.
	 * 
	 * @throws IOException If calculus of canonical files fail.
	 */
	public boolean isFileFromAdditionalActionsFolder(File file) throws IOException {
	  // Both sides are canonicalized so that ".." segments and links cannot make a file outside
	  // the folder look inside, or the reverse.
	  File additionalActionsFolder = URLUtil.getCanonicalFileFromFileUrl(getAdditionalActionsFolder());
		return additionalActionsFolder != null
		        && FileSystemUtil.isAncestor(
		            URLUtil.getCanonicalFile(additionalActionsFolder),
		            URLUtil.getCanonicalFile(file));
	}
}
