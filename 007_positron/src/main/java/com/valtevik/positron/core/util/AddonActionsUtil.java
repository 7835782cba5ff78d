package com.valtevik.positron.core.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Oxygen Plugin API util to get the locations of the custom Positron AI actions definitions.
 *
 */
public class AddonActionsUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(AddonActionsUtil.class);
  
  /**
   * Jackson object mapper.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  
  /**
   * Artifact that contains Ids of other Oxygen plugin AI actions that shall be excluded.
   */
  private static final String EXCLUDE_ACTION_IDS_FILE = "excluded-action-ids.txt";

  /**
   * @return The external AI actions providers locations at the application level using Oxygen's plugin API.
   */
  public static List<URL> getExternalAIActionsDefinitionLocations() {
    List<URL> actionURLsList = new ArrayList<>();
    try {
      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
      // The provider is looked up by reflection. If any step fails, for example because the
      // workspace has no such method, the error is swallowed and the empty list created above is
      // returned.
      Method getAIActionsProvider = pluginWorkspace.getClass().getMethod("getExternalAIActionsProvider");
      Object aiActionsProvider = getAIActionsProvider.invoke(pluginWorkspace);
      Method getExternalActionLocations = aiActionsProvider.getClass().getMethod("getExternalAIActionsDefinitionLocations");
      actionURLsList = (List<URL>) getExternalActionLocations.invoke(aiActionsProvider);
    } catch (Throwable e) {
      // ignore
    }
    return actionURLsList;
  }

  /**
   * Get additional AI Actions resources passed from an Oxygen plugin.
   * 
   * @param context The application context.
   * 
   * @return Mapping of additional resources' relative path to its contents.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, byte[]> getExternalResourcesMapping(Map<String, Object> context) {
    // LinkedHashMap keeps the order in which resources were gathered, so JSON files are loaded in
    // that order. A repeated path replaces the earlier bytes.
    Map<String, byte[]> resourcesMap = new LinkedHashMap<String, byte[]>();
    try {
      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
      Method getConfigOptionsProvider = pluginWorkspace.getClass().getMethod("getConfigurationOptionsProvider");
      Object configOptionsProvider = getConfigOptionsProvider.invoke(pluginWorkspace);
      Method getConfigResources = configOptionsProvider.getClass().getMethod("getConfigurationResources", String.class, Map.class);
      List<Object> resources = (List<Object>) getConfigResources.invoke(configOptionsProvider, "AIActions", context);
      if (resources != null) {
        gatherExternalResourceDefinitions(resources.iterator(), "", resourcesMap);
      }
    } catch (Throwable e) {
      // Ignore
    }
    return resourcesMap;
  }

  /**
   * Iterates all resources to find those we are interested in.
   * 
   * @param configResourcesIter Iterator containing config resource objects. 
   * @param path Additional path to consider.
   * @param gatheredResourcesContent Populated and returned map with actions JSON definitions bytes.
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private static void gatherExternalResourceDefinitions(Iterator<Object> configResourcesIter,
      String path, Map<String, byte[]> gatheredResourcesContent) throws Exception {
    // Any reflective failure propagates out of this loop to the caller's catch, so entries
    // gathered before the failure stay in the map and the rest are dropped.
    while (configResourcesIter.hasNext()) {
      Object configResource = configResourcesIter.next();
      Class<?> clazz = configResource.getClass();
      // Accessed through reflection
      Method isFolder = clazz.getMethod("isFolder");
      // The methods are looked up on the runtime class. Making them accessible lets the call go
      // through even when that implementing class is not public.
      isFolder.setAccessible(true);
      Method getName = clazz.getMethod("getName");
      getName.setAccessible(true);
      String name = (String) getName.invoke(configResource);
      if ((Boolean)isFolder.invoke(configResource)) {
        Method listEntries = clazz.getMethod("listEntries");
        listEntries.setAccessible(true);
        Iterator<Object> entries = (Iterator<Object>) listEntries.invoke(configResource);
        if (entries != null) {
          // Folder names are appended with a trailing slash, and the walk starts from "". Keys are
          // therefore relative paths such as "a.json" or "sub/dir/a.json".
          gatherExternalResourceDefinitions(entries, path + name + "/", gatheredResourcesContent);
        }
      } else if (name.endsWith(".json") ||
          name.endsWith(".txt") ||
          name.endsWith(".md") ||
          name.endsWith(".markdown")) {
        // Only .json, .txt, .md and .markdown files reach here. Non-JSON files are kept so that
        // prompt references and the exclusion list can be resolved from the same map.
        Method getOs = clazz.getMethod("openStream");
        getOs.setAccessible(true);
        InputStream is = (InputStream) getOs.invoke(configResource);
        gatheredResourcesContent.put(path + name, IOUtil.readBytes(is));
      }
    }
  }

  /**
   * @return A list of AI Action IDs that should be excluded according to the Oxygen Plugin API.
   */
  @SuppressWarnings("unchecked")
  private static List<String> getExternalAIActionIDsToExcludeFromPluginAPIs() {
    List<String> actionsToExcludeList = new ArrayList<>();
    try {
      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
      Method getAIActionsProvider = pluginWorkspace.getClass().getMethod("getExternalAIActionsProvider");
      Object aiActionsProvider = getAIActionsProvider.invoke(pluginWorkspace);
      Method getActionIDsToExclude = aiActionsProvider.getClass().getMethod("getActionIDsToExclude");
      // The returned list may be null; the caller checks for that before adding it.
      actionsToExcludeList = (List<String>)getActionIDsToExclude.invoke(aiActionsProvider);      
    } catch (Throwable e) {
      // Ignore
    }
    return actionsToExcludeList;
  }

  /**
   * Load AI Actions defined in an external configuration using for example an Oxygen plugin.
   * 
   * @param applicationContext The application context.
   * 
   * @return A non-null list of custom loaded actions.
   */
  public static List<AIActionDetails> loadActionsUsingConfigOptionsProviderAPI(Map<String, Object> applicationContext) {
    List<AIActionDetails> actions = new ArrayList<>();
    Map<String, byte[]> extraDefinitions = getExternalResourcesMapping(applicationContext);
    // Only the .json entries become actions. The whole map, including the text and markdown files,
    // is still passed along for expanding prompt references.
    if (extraDefinitions != null && !extraDefinitions.isEmpty()) {
      JavaType type = OBJECT_MAPPER.getTypeFactory().constructParametricType(List.class, AIActionDetails.class);
      Set<Map.Entry<String, byte[]>> entrySet = extraDefinitions.entrySet();
      for (Map.Entry<String, byte[]> extraActionDefinition : entrySet) {
        Exception loadException = null;
        String path = extraActionDefinition.getKey();
        if (path.endsWith(".json")) {
          List<AIActionDetails> newActions = new ArrayList<AIActionDetails>();
          //First assume it contains a list of actions
          try {
            // A file may hold either a JSON array of actions or a single action object. The array
            // form is tried first.
            newActions.addAll(OBJECT_MAPPER.readValue(new String(extraActionDefinition.getValue(), "UTF-8"), type));
          } catch (Exception e) {
            loadException = e;
          }
          
          if (loadException != null) {
            //Try reading it as a single action
            try {
              newActions.add(OBJECT_MAPPER.readValue(new String(extraActionDefinition.getValue(), "UTF-8"), AIActionDetails.class));
            } catch (Exception e) {
              // If both parses fail, the error from the list attempt is logged, this file
              // contributes no actions, and loading continues with the next file.
              log.error(loadException.getMessage(), loadException);
            }
          }
          
          //Expand the prompt references of the loaded actions using the extra definitions.
          ActionsUtil.expandPromptRef(newActions, path, extraDefinitions);
          
          actions.addAll(newActions);
        }
      }
    }
    
    return actions;
  }

  /**
   * @return The list of AI Action IDs that should be excluded from Positron section.
   */
  public static List<String> getExternalAIActionIDsToExclude(Map<String, Object> applicationContext) {
    List<String> actionIDs = new ArrayList<>();
    Map<String, byte[]> extraDefinitions = getExternalResourcesMapping(applicationContext);
    if (extraDefinitions != null) {
      Iterator<Map.Entry<String, byte[]>> extraResourceDefs = extraDefinitions.entrySet().iterator();
      while (extraResourceDefs.hasNext()) {
        Map.Entry<String, byte[]> resourceDef = extraResourceDefs.next();
        String path = resourceDef.getKey();
        // Matches the exclusion file at the top level or inside any folder, e.g.
        // "excluded-action-ids.txt" or "plugin/excluded-action-ids.txt". Every matching file
        // contributes its IDs.
        if ((path != null && EXCLUDE_ACTION_IDS_FILE.equals(path)) ||
            path.endsWith("/" + EXCLUDE_ACTION_IDS_FILE)) {
          try {
            // One ID per line, trimmed. Blank lines, including the one after a trailing newline,
            // are skipped.
            String[] excludedIDs = new String(resourceDef.getValue(), "UTF-8").split("\n");
            if (excludedIDs != null) {
              for (String id : excludedIDs) {
                if (!id.trim().isEmpty()) actionIDs.add(id.trim());
              }
            }
          } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    }

    //Collect actions to exclude from Oxygen plugin API.
    List<String> extraActionsToExclude = getExternalAIActionIDsToExcludeFromPluginAPIs();
    if (extraActionsToExclude != null) {
      actionIDs.addAll(extraActionsToExclude);
    }
    return actionIDs;
  }

}
