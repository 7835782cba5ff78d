package com.valtevik.positron.enterprise.additionalactions;

import com.valtevik.positron.plugin.exceptions.NotAcceptedFileTypeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ro.sync.basic.io.IOUtil;

/**
 * Mediates the additional actions file, to manipulate logic regarding storage/cleaning
 * during multiple requests.
 */
public class AdditionalActionsFileMediator {
  /**
   * The folder of the additional actions
   */
  private File additionalActionsDraftFile = null;

  /**
   * The bytes of the uploaded file
   */
  private byte[] fileInputBytes;

  /**
   * The parent path of the additional actions file
   */
  private String currentAdditionalActionsFolderPath;
  
  /**
   * The executor to schedule the memory cleaner task
   */
  private final ScheduledExecutorService memoryCleanUpScheduler = Executors.newScheduledThreadPool(1);

  /**
   * The future used to execute the memory cleaner.
   */
  private ScheduledFuture<?> memoryCleanerFuture;
   
  /**
   * Saves the current additional actions folder
   * 
   * @throws IOException in case of io writing issues
   */
  public synchronized void saveAdditionalActionsFolder() throws IOException {
    // Needs both a pending upload and a draft location. After a rejected upload or a scheduled
    // clean-up, one of them is null and nothing is written.
    if (fileInputBytes != null && additionalActionsDraftFile != null) {
      // The draft's parent folder is cleared first, so files from an earlier upload are not left
      // next to the new ones.
      FilesUtil.deleteDirectoryContent(additionalActionsDraftFile.getParent());
      FilesUtil.extractFilesFromZip(fileInputBytes, additionalActionsDraftFile);      
      // The bytes are released only after extraction succeeds. If extraction throws, they stay,
      // and the save can be retried until the clean-up timer fires.
      fileInputBytes = null;
      setActionsFolderFilePath(additionalActionsDraftFile.getPath());
    }
  }
  
  /**
   * Cleans the folder contents and memory data
   * 
   * @throws IOException in case of reading issues
   */
  public synchronized void cleanAdditionalActionsFolder() throws IOException {
    // Does nothing until a folder has been saved, or after the stored data was cleared.
    if (currentAdditionalActionsFolderPath != null) {
      FilesUtil.deleteDirectoryContent(currentAdditionalActionsFolderPath);
      cleanData();
    }
  }
  
  /**
   * @return the current actions folder location.
   */
  public String getFolderLocation() {
    return currentAdditionalActionsFolderPath;
  }
  
  /**
   * Save the additional actions file into a file draft, without overwriting the current state
   * of the additional actions folder.
   * 
   * @param folderParent          The parent abstract path to save the file into
   * @param fileName              The string name of the file
   * @param fileInputStream       The input stream containing the new file
   * 
   * @throws IOException in case of reading issues
   */
  public synchronized void setNewAdditionalActionsFile(File folderParent, String fileName, InputStream fileInputStream) throws IOException {
    try {
      // The whole upload is held in memory until it is saved or the timer clears it.
      fileInputBytes = IOUtil.readBytes(fileInputStream);
      if (!FilesUtil.isZipFile(fileInputBytes)) {
        throw new NotAcceptedFileTypeException("Upload failed: Invalid file format. "
              + "Please verify that the uploaded file is a ZIP archive and try again.");
      }
    } catch (IOException e) {
      fileInputBytes = null;
      // NotAcceptedFileTypeException is an IOException, so it is caught here too. It is rethrown
      // unchanged to keep its message; other read errors get the "Upload failed: " prefix.
      if (e instanceof NotAcceptedFileTypeException) {
        throw e;
      } else {
        throw new IOException("Upload failed: " + e.getMessage(), e);
      }
    }
    
    File draftFile = new File(folderParent, fileName);
    // The draft location is accepted only after both checks pass. On rejection the bytes are
    // cleared, so a later save cannot extract this upload.
    if (!isInsideFolder(folderParent, draftFile)) {
      fileInputBytes = null;
      throw new IOException("Upload failed: Invalid file name.");
    }
    additionalActionsDraftFile = draftFile;
    // Each accepted upload restarts the two-hour window.
    scheduleMemoryCleaner();
  }
  
  /**
   * Checks that a file is located strictly inside a folder.
   * 
   * @param folder The folder.
   * @param file   The file.
   * 
   * @return <code>true</code> if the file is inside the folder.
   * 
   * @throws IOException in case the paths cannot be resolved
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    // Canonical paths resolve ".." and links before the comparison. For example, folder /work/dir
    // with name "../x" resolves to /work/x and is rejected.
    String folderPath = folder.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator keeps a sibling such as /work/dir2 from matching /work/dir. The
    // length check rejects the folder itself.
    String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
    return filePath.startsWith(folderPrefix) && filePath.length() > folderPrefix.length();
  }
  
  /**
   * Sets the path of the actions folder
   * 
   * @param actionsFolderPath the path to assign
   */
  public void setActionsFolderFilePath(String actionsFolderPath) {
    this.currentAdditionalActionsFolderPath = actionsFolderPath;
  }
  
  /**
   * Removes any data that stored between requests, if 2 hours have passed
   * since the upload of the additional actions file.
   */
  private void scheduleMemoryCleaner() {
    // cancel(false) lets a clean-up that is already running finish instead of interrupting it.
    if (memoryCleanerFuture != null && !memoryCleanerFuture.isDone()) {
      memoryCleanerFuture.cancel(false);
    }
    memoryCleanerFuture = memoryCleanUpScheduler.schedule(() -> {
      cleanData();
    }, 2, TimeUnit.HOURS);
  }
  
  /**
   * Cleans the data stored between upload requests
   */
  public synchronized void cleanData() {
    fileInputBytes = null;
    additionalActionsDraftFile = null;
    currentAdditionalActionsFolderPath = null;
  }
}
