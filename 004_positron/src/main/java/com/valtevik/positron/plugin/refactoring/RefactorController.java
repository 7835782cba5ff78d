package com.valtevik.positron.plugin.refactoring;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.listeners.BatchOperationInfo;
import ro.sync.exml.workspace.api.listeners.BatchOperationsListener;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Controller that handles the Refactor with AI action.
 * It will open a dialog to let the user provide the Prompt description and the action to use.
 * Then the files are processed one by one, while a progress dialog is displayed.
 * The accepted changes are previewed and then applied to the files.
 *
 */
public class RefactorController {

  /**
   * Translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(RefactorController.class);
  /**
   * Completion provider used to display credits info in the dialog.
   */
  private AICompletionDetailsProvider aiCompletionProvider;
  /**
   * The Actions Manager that will provide the actions to display in a dropdown menu.
   */
  private CompletionActionsManager completionActionsManager;
  
  /**
   * Constructor
   * @param completionActionsManager Provides the actions that will be displayed in the drop-down list.
   * @param aiCompletionProvider Provides the completion details.
   */
  public RefactorController(
        CompletionActionsManager completionActionsManager,
        AICompletionDetailsProvider aiCompletionProvider
    ) {
    this.completionActionsManager = completionActionsManager;
    this.aiCompletionProvider = aiCompletionProvider;
  }
  
  /**
   * Perform the AI refactor on the provided resources.
   * By providing the Dialog where the user puts the prompt and chooses the action that will be used.
   * After this a progress dialog is opened while the refactoring is performed.
   * When the batch is finished, it will display all the files that will be updated in a preview dialog. Here the user can accept / reject the solution.
   * 
   * @param resources - The list of user resources (files or folders) that are selected in the Project View.
   */
  public void refactorContent(List<URL> resources) {

    RefactorDescriptionDialog promptDescriptionDialog = RefactorDescriptionDialog.getInstance();
    // The cost provider gets the selection as chosen, before folders are expanded.
    int userResult = promptDescriptionDialog.showDialog(getAIRefactoringSuitableActions(completionActionsManager.getCompletionActionsDetails()), new RefactoringCostProviderImpl(resources), completionActionsManager); 

    // 0 means the dialog was cancelled
    if(userResult == 0) {
      return;
    }
    // Folders are expanded here, after the dialog, and only XML files are kept. The unknown-file
    // count is discarded.
    resources = getResourcesRecursively(resources).getFirst();

    // Optional.of throws if the dialog returns a null description.
    Optional<String> userPromptDescriptionFromDialog = Optional.of(promptDescriptionDialog.getPromptDescription());
    List<RefactoredContent> filesRefactored = refactor(resources, userPromptDescriptionFromDialog, promptDescriptionDialog.getActionToExecute());

    if(!filesRefactored.isEmpty()) {
      makeChangesToFiles(filesRefactored);
    }
  }

  /**
   * Makes the changes to the files that the user accepted in the preview.
   * @param filesRefactored - The refactored contents that needs to be saved in the files.
   */
  void makeChangesToFiles(List<RefactoredContent> filesRefactored) {
    // If the preview fails or yields null, nothing is written to any file.
    List<URL> acceptedURLs = null;

    try {
      acceptedURLs = previewResourcesToModify(filesRefactored);
    } catch (Exception e1) {
      logger.error(e1.getMessage(), e1);
    }

    if (acceptedURLs == null) {
      return;
    }

    BatchOperationsListener batchOperationsListener = null;
    try {
      StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider
          .getPluginWorkspace();
      // Looked up reflectively. If the method is absent or the call fails, the error is logged and
      // changes are applied without batch notifications.
      Method method = PluginWorkspace.class.getMethod("getBatchOperationsListenersAccess");
      // Method.invoke treats a null argument array as no arguments for this zero-parameter method.
      batchOperationsListener = (BatchOperationsListener) method.invoke(pluginWorkspace, null);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    if (batchOperationsListener != null) {
      // Start and finish are paired. The finally block sends the finish event even if applying
      // throws an unchecked exception.
      batchOperationsListener.operationAboutToStart(new BatchOperationInfo(BatchOperationInfo.Type.REPLACE_ALL));
    }

    try {
      for (RefactoredContent content : filesRefactored) {
        URL fileToRefactorURL = content.getFileToRefactor();
        // Only files the user accepted in the preview are written.
        if (acceptedURLs.contains(fileToRefactorURL)) {
          try {
            content.applyAllChangesToResource(batchOperationsListener);
          } catch (IOException e) {
            PluginWorkspaceProvider.getPluginWorkspace().getResultsManager().addResult(
                TRANSLATOR.getTranslation("Refactor_Title"),
                new DocumentPositionedInfo(
                    0, e.toString()),
                ResultsManager.ResultType.GENERIC, false, false);
          }
        }
      }
    } finally {
      if (null != batchOperationsListener) {
        batchOperationsListener.operationFinished(
            new BatchOperationInfo(BatchOperationInfo.Type.REPLACE_ALL));
      }
    }
  }
  
  /** 
   * @return the URLs for the updated files.
   */
  private List<URL> previewResourcesToModify(List<RefactoredContent> filesRefactored) throws Exception {
    StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();

    // Reflective lookup. A missing method throws here and is caught by makeChangesToFiles, so no
    // file is modified.
    Method method = DiffAndMergeTools.class.getMethod("openPreviewDialog",
        String.class, String.class, LinkedHashMap.class);

    // Insertion order keeps the preview in the same order as the refactored list. Each key is the
    // corrected original URL and each value is its temporary updated copy.
    LinkedHashMap<URL, URL> filePairThatMightBeRefactored = new LinkedHashMap<>();

    for (RefactoredContent content : filesRefactored) {
      try {
        URL temporaryFileWithUpdates = content.getTemporaryFileWithUpdates();
        filePairThatMightBeRefactored.put(
            URLUtil.correct(content.getFileToRefactor()),
            temporaryFileWithUpdates);
      } catch(Exception e) {
        PluginWorkspaceProvider.getPluginWorkspace().getResultsManager().addResult(
            TRANSLATOR.getTranslation("Refactor_Title"),
            new DocumentPositionedInfo(
                0, e.toString()),
            ResultsManager.ResultType.GENERIC, false, false);
      }
    }

    List<URL> acceptedURLs = null;
    acceptedURLs = (List<URL>) method.invoke(pluginWorkspace,
        TRANSLATOR.getTranslation("Refactor_Preview_Button"),
        TRANSLATOR.getTranslation("Refactor_Update_Button"),
        filePairThatMightBeRefactored);

    // The temporary copies are deleted once the preview dialog returns, whichever files were
    // accepted.
    for (RefactoredContent content : filesRefactored) {
      content.deleteTempFile();
    }
    
    return acceptedURLs;
  }

  /**
   * Recursively retrieves all XML resources starting from the given list of URLs.
   * The method traverses any directories in the input list, adds their contents to the result list,
   * and counts the files with unknown content type.
   * 
   * @param urlList - A list of URLs, which may include references to directories or individual files.
   * @return A Pair containing:
   *         - A list of resources represented as URLs (with all XML files from directories recursively added).
   *         - An instance of unknown files properties.
   */
  public static Pair<List<URL>, UnknownFilesProperties> getResourcesRecursively(List<URL> urlList) {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    UtilAccess utilAccess = pluginWorkspace.getUtilAccess();

    List<URL> collectedURLs = new ArrayList<>();

    urlList.forEach(url -> {
      File fileFromFileUrl = URLUtil.getCanonicalFileFromFileUrl(url);
      // Only existing directories are expanded. Files, and URLs that map to no local file, pass
      // through unchanged.
      if (fileFromFileUrl != null && fileFromFileUrl.isDirectory()) {
        List<File> collectedFiles = new ArrayList<>();
        FileSystemUtil.listRecursively(
            new File[] { fileFromFileUrl }, false, null, collectedFiles);

        List<URL> mappedURLs = collectedFiles.stream()
            .map(file -> {
              try {
                return utilAccess.convertFileToURL(file);
              } catch (MalformedURLException e) {
                PluginWorkspaceProvider.getPluginWorkspace().getResultsManager().addResult(
                    TRANSLATOR.getTranslation("Refactor_Title"),
                    new DocumentPositionedInfo(
                        0, e.toString()),
                    ResultsManager.ResultType.GENERIC, false, false);
              }
              // A file that cannot be converted to a URL is reported, then dropped by the null
              // filter.
              return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        collectedURLs.addAll(mappedURLs);

      } else {
        collectedURLs.add(url);
      }
    });

    // A mutable holder is used because the lambda below cannot update a local int.
    UnknownFilesProperties unknownFileProperties = new UnknownFilesProperties(0);

    List<URL> xmlFileUrls = collectedURLs.stream()
        .filter(url -> {
          boolean includeFile = false;
          boolean isBinaryResource = utilAccess.isUnhandledBinaryResourceURL(url);
          boolean isImageFile = utilAccess.isSupportedImageURL(url);

          String contentType = utilAccess.getContentType(url.toExternalForm());
          // Binary and image resources are excluded without being counted. Of the rest, only
          // content type exactly "text/xml" is kept, and a null content type is counted as
          // unknown. Example: a.xml, b.png and c (null type) give [a.xml] and a count of 1.
          if (!isBinaryResource && !isImageFile) {
            if (contentType != null) {
              includeFile = "text/xml".equals(contentType);
            } else {
              unknownFileProperties.setNrOfFilesWithUnknownExtensions(
                  unknownFileProperties.getNrOfFilesWithUnknownExtensions() + 1);
            }
          }

          return includeFile;
        })
        .collect(Collectors.toList());

    return new Pair<>(xmlFileUrls, unknownFileProperties);
  }

  /**
   * Filters the list of AIActionDetails, and returns the list for getting only the actions
   * that support AI Refactor.
   * 
   * @param list - The list of actions that needs to be filtered.
   * @return The filtered list, containing only the ai refactor suitable actions. 
   */
  @VisibleForTesting
  static List<AIActionDetails> getAIRefactoringSuitableActions(List<AIActionDetails> list) {
    
    // The translate action is excluded by id, even though its type would otherwise qualify.
    Predicate<AIActionDetails> isTranslateToLanguage = t -> "action.translate.to.lang".equals(t.getId());
    return list.stream()
        .filter(t -> ( !isTranslateToLanguage.test(t) &&(ActionType.INSERT_SCHEMA_AWARE == t.getComputedType() || ActionType.REPLACE_SELECTION == t.getComputedType())))
        .collect(Collectors.toList());
  }
  
  /**
   * Opens the progress dialog which is displayed until the refactor is finished for all the files in the list.
   * 
   * @param list - The list of resources that needs to be refactored.
   * @param userPromptDescriptionFromDialog - The user prompt description that was put in the RefactorDescription dialog.
   * @param actionToExecute - The action selected by the user in the Refactor dialog, that will be used for refactoring.
   * @return the refactored contents for all the files that could be refactored.
   */
  private List<RefactoredContent> refactor(List<URL> list, Optional<String> userPromptDescriptionFromDialog,
      AIActionDetails actionToExecute) {
    
     RefactorProgressUpdaterImpl updateInterfaceImpl = new RefactorProgressUpdaterImpl(actionToExecute, userPromptDescriptionFromDialog, list,
          aiCompletionProvider);
     RefactorProgressDialog refactorProgressDialog = new RefactorProgressDialog(updateInterfaceImpl, aiCompletionProvider);
     
     refactorProgressDialog.startRefactoring();
     // The refactored contents are collected from the updater, not from the progress dialog.
     return updateInterfaceImpl.getRefactoredFiles();
  }

}
