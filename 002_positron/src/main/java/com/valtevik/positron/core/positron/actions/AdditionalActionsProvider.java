package com.valtevik.positron.core.positron.actions;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Load custom actions from the folder or file specified in the options.
 *  
 */
public class AdditionalActionsProvider {

  private static final Logger log = LoggerFactory.getLogger(AdditionalActionsProvider.class);
  
  /**
   * Actions files.
   */
  private final List<File> actionsFiles = new ArrayList<>();
  
  /**
   * JSON read parser.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Load the JSON files.
   */
  private void loadActionsFiles() {
    // Cleared and rebuilt on every getActions call. Files added or removed since the last call are
    // picked up, and nothing is cached.
    actionsFiles.clear();
    File actionsFolder = getAdditionalActionsFolder();
    // An unset option gives null and no custom actions. A path that is neither a directory nor
    // named *.json also contributes nothing.
    if (actionsFolder != null) {
      if (actionsFolder.isDirectory()) {
        collectJsonFilesRecursive(actionsFolder, actionsFiles);
      } else if (isJsonFile(actionsFolder)) {
        actionsFiles.add(actionsFolder);
      }
    }
  }

  /**
   * Collect recursively all JSON files.
   * 
   * @param folder Folder to collect files from.
   * @param jsonFilesCollector Collected JSON files
   */
  private static void collectJsonFilesRecursive(File folder, List<File> jsonFilesCollector) {
    // listFiles returns null on an I/O error, and such folders are skipped silently. File order
    // follows listFiles, which is not sorted.
    if (folder.exists() && folder.isDirectory()) {
      File[] files = folder.listFiles();
      if (files != null) {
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
   * @param file File to test.
   * 
   * @return <code>true</code> if the file points to a JSON file.
   */
  private static boolean isJsonFile(File file) {
    String fileName = file.getName();
    // The suffix check ignores case, so "A.JSON" is included.
    return fileName.toLowerCase().endsWith(".json");
  }
  
  /**
   * Get the folder with additional custom actions.
   * 
   * @return Folder with custom actions.
   */
  private File getAdditionalActionsFolder() {
    File actionsFolder = null;
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWS != null) {
      String actionsFolderPath = pluginWS.getOptionsStorage().getOption("oxygen.positron.plugin.actions.folder", "");
      if (!actionsFolderPath.trim().isEmpty()) {
        // Editor variables are expanded only after the empty check, so a blank option never
        // reaches expansion.
        actionsFolderPath = pluginWS.getUtilAccess().expandEditorVariables(actionsFolderPath, null);
        actionsFolder = new File(actionsFolderPath);
      }
    }
    return actionsFolder;
  }
  
  
  /**
   * Get the custom defined AI actions.
   * 
   * @return Custom defined AI actions.
   */
  public List<AIActionComplexDetails> getActions() {
    loadActionsFiles();
    
    List<AIActionComplexDetails> actions = new ArrayList<>();
    if (!actionsFiles.isEmpty()) {
      
      JavaType type = objectMapper.getTypeFactory().constructParametricType(List.class,
          AIActionComplexDetails.class);
      
      for (File fileAction : actionsFiles) {
        // Each file is parsed on its own and must hold a JSON array of actions. A file that fails
        // to open or parse is logged and skipped, and the rest still load.
        try(InputStream inputStream = new FileInputStream(fileAction)) {
          
          actions.addAll( objectMapper.readValue(inputStream, type));
        } catch (Exception e) {
          log.error(e.getMessage(),e);
        } 
      }
    }
    return actions;
  }

  /**
   * Check if the file comes from the additional custom actions folder.
   * 
   * @param jsonFile Possible custom action file.
   * 
   * @return <code>true</code> if the file comes from the additional custom actions folder.
   */
  public boolean isFileFromAdditionalActionsFolder(File jsonFile) {
    // Reads the option again on each call, so the check follows the current setting rather than
    // the last load.
    return FileSystemUtil.isAncestor(getAdditionalActionsFolder(), jsonFile);
  }
}
