package com.valtevik.positron.plugin.refactoring;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;

import java.net.URL;

/**
 * Used to update UI.
 */
public interface RefactorProgressUpdater {

  /**
   * @return The number of files that will be processed
   */
  int getNumberOfFilesToProcess();
  /**
   * @return The current number of processed files
   */
  int getCurrentNumberOfProcessedFiles();
  /**
   * @return The current URL that will be processed.
   */
  URL getCurrentFileThatIsBeingProcessed();
  /**
   * Process next file.
   *
   * @throws CannotComputeCompletionDetailsException
   */
  void processFile() throws CannotComputeCompletionDetailsException ;
  /**
   * @return true iff there is another file to process.
   */
  boolean hasNextFile();
  /**
   * Stop the process.
   */
  void cancel() ;

}
