package com.valtevik.positron.plugin.refactoring;

import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.utilities.AIProviderConstants;
import com.valtevik.positron.utilities.credits.CreditsConverterUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Parameters;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.results.ResultsManager;

/**
 * Class responsible for tracking the cost of a refactoring action in tokens,
 * keeping note of unknown URIs and auxiliary data related to the transactions.
 */
public class RefactoringCostProviderImpl implements RefactoringCostProvider {
  
  /**
   * Approximate number of characters per token.
   */
  private static final int CHARACTER_COUNT_PER_TOKEN = 4;
  
  /**
   * Logger for logging.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(RefactoringCostProviderImpl.class);;
  
  private final static Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Persist for later reuse the estimated cost of the refactoring that is
   * calculated for the resources found through
   * {@link RefactorController#getResourcesRecursively}.
   */
  private RefactoringCost filteredFilesRefactoringCost;
  
  /**
   * Extracts the information related to the cost of a refactoring transaction
   * for the resources found recursively from the given files.
   * @param fileURLs The files chosen for refactoring.
   */
  public RefactoringCostProviderImpl(List<URL> fileURLs) {
    // Files are gathered recursively once, at construction. Unknown files are kept apart and are
    // not counted.
    Pair<List<URL>, UnknownFilesProperties> filesRecursively = RefactorController.getResourcesRecursively(fileURLs);
    
    this.setFilteredFilesRefactoringCost(new RefactoringCost(
        filesRecursively.getFirst().size(), 
        getTokenCostOfRefactoring(filesRecursively.getFirst()),
        filesRecursively.getSecond()));
  }
  
  /**
   * Computes the cost of completions given the current engine of the AI
   * provider and the calculated aproximate number of tokens.
   */
  @Override
  public RefactoringCost getRefactoringCostForAction(AIActionDetails aiActionDetails) {
    // Only logged. Execution continues.
    if (this.filteredFilesRefactoringCost == null) {
      LOGGER.debug("Called method before the costs were set, bad flow");
    }
    String currentModel = getCurrentModel(aiActionDetails);
    
    // The same RefactoringCost is changed and returned on every call, so its cost string reflects
    // the last model asked about.
    updateCostsBasedOnModel(currentModel);
    
    return this.filteredFilesRefactoringCost;
  }

  /**
   * Returns the current model used.
   * @param aiActionDetails The details of the action currently being executed.
   * @return the current model used.
   */
  private String getCurrentModel(AIActionDetails aiActionDetails) {
    // Precedence: the engine of the action, then the model from the options, then DEFAULT_ENGINE.
    String currentModel;
    
    // This calls asumes that if there is no model set up on the refactor,
    // it will use the default one that is found from the options.
    String aiModelFromOptions = OpenAIModelUtil.getAIModelFromOptions(
        "default.engine.model");
    currentModel = Optional.ofNullable(aiModelFromOptions)
        .orElse(AIProviderConstants.DEFAULT_ENGINE.getId());
    
    if (aiActionDetails != null) {
      Parameters parameters = aiActionDetails.getParameters();
      if (parameters == null) {
        LOGGER.debug("No parameters were set for this action");
      } else {
        Engine engine = parameters.getEngine();
        if (engine == null) {
          LOGGER.debug("No engine was set for this action");
        } else {
          currentModel = engine.getId();
        }
      }
    }
    return currentModel;
  }

  /**
   * Updates the costs initially calculated in the 
   * {@link #getTokenCostOfRefactoring(List)}
   * method based on the current model.
   * @param currentModel The model used at the current point in time.
   */
  private void updateCostsBasedOnModel(String currentModel) {
    // With no token estimate, the constructor's "undetermined" text stays. Any conversion error is
    // logged and the cost string is set to the text for an unknown number.
    Optional<Integer> cost = this.filteredFilesRefactoringCost.getNrOfTokens();
    try {
      Optional<Integer> nrOfTokens = this.filteredFilesRefactoringCost.getNrOfTokens();
      if (nrOfTokens.isEmpty()) {
        return;
      }
      cost = Optional.of(CreditsConverterUtil.getNoOfCredits(
            nrOfTokens.get(), 
            currentModel,
            true));
      this.filteredFilesRefactoringCost.setCost(RefactoringCostProvider.formatNumber(cost));
    } catch (Exception e) {
      this.filteredFilesRefactoringCost.setCost(RefactoringCostProvider.formatNumber(Optional.empty()));
      LOGGER.debug("Incorrect engine model. Could not aproximate cost. %s", e);
    }
  }

  /**
   * A method for calculating an estimate of the total number of tokens that will
   * be used in the refactoring action transaction.
   * @param filesToRefactor The list of files to take into account when
   * calculating the number of estimates tokens.
   * @return The value the total number of tokens (prompt and completion).
   * {@link Optional#empty()} if any of the files is not local or if a direct
   *  connection is used.
   */
  private Optional<Integer> getTokenCostOfRefactoring(List<URL> filesToRefactor) {
    
    // A URL without a local canonical file counts as remote. One such file, or a direct
    // connection, makes the whole estimate empty.
    boolean isAnyFileRemote = filesToRefactor
        .stream()
        .anyMatch(url -> URLUtil.getCanonicalFileFromFileUrl(url) == null);
    
    if (isAnyFileRemote || DirectConnectionHelper.isDirectConnection()) {
      return Optional.empty();
    }
    
    long sizeOfFile;
    int totalTokenCost = 0;
    for (URL urlToFile : filesToRefactor) {
      File fileFromFileUrl = URLUtil.getCanonicalFileFromFileUrl(urlToFile);
      sizeOfFile = 0;
      try {
        sizeOfFile = Files.size(Path.of(fileFromFileUrl.toURI()));
        // Bytes stand in for characters, and the division is per file: 4001 bytes gives 1000
        // tokens, under 4 bytes gives 0. The += narrows the long to int, so a total past
        // Integer.MAX_VALUE wraps.
        totalTokenCost += sizeOfFile / CHARACTER_COUNT_PER_TOKEN;
      } catch (IOException e) {
        // An unreadable file is reported and adds 0 tokens. The estimate is still returned.
        PluginWorkspaceProvider.getPluginWorkspace()
            .getResultsManager()
            .addResult(TRANSLATOR.getTranslation("Refactor_Title"),
              new DocumentPositionedInfo(0, e.toString()),
              ResultsManager.ResultType.GENERIC,
              false,
              false);
        LOGGER.debug("The files chosen by the user have problems with their path. %s", e);
      }
    }
    return Optional.of(totalTokenCost);
  }

  public void setFilteredFilesRefactoringCost(RefactoringCost filteredFilesRefactoringCost) {
    this.filteredFilesRefactoringCost = filteredFilesRefactoringCost;
  }
  
  public RefactoringCost getFilteredFilesRefactoringCost() {
    return filteredFilesRefactoringCost;
  }
}
