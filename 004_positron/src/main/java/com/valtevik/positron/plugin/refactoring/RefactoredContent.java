package com.valtevik.positron.plugin.refactoring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.listeners.BatchOperationInfo;
import ro.sync.exml.workspace.api.listeners.BatchOperationsListener;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * Contains the changed content, the initial content and also the file that
 * should be refactored.
 */
class RefactoredContent {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(RefactoredContent.class);

  /**
   * The initial content of the file
   */
  private String initialContent;
  
  /**
   * The content resulted from refactoring
   */
  private String changedContent;
  
  /**
   * The file that will be refactored
   */
  private URL urlToRefactor;
  
  /**
   * The temporary file holding the changed content
   */
  private File temporaryFileWithUpdatedContent;
  
  /**
   * @param refactoredFile The file that was analysed
   * @param initialContent The initial content
   * @param refactoredContent The changed content
   */
  public RefactoredContent(URL refactoredFile, String initialContent, String refactoredContent) {
    this.initialContent = initialContent;
    this.changedContent = refactoredContent;
    this.urlToRefactor = refactoredFile;
  }

  /**
   * @return The initial content of the file
   */
  public String getInitialContent() {
    return initialContent;
  }

  /**
   * @return The refactored content of the file
   */
  public String getRefactoredContent() {
    return changedContent;
  }

  /**
   * @return The file that will be refactored
   */
  public URL getFileToRefactor() {
    return urlToRefactor;
  }
  
  /**
   * @return The URL to the temporary file with the changes.
   * @throws IOException Exception that can be thrown in creating the temporary
   *             file.
   */
  public URL getTemporaryFileWithUpdates() throws IOException {
    // The extension comes from the last dot in the last URL path segment, e.g. "file:/dir/topic.dita"
    // gives "dita". With no dot the suffix is just ".". Keeping the extension lets the content
    // type be detected from the temp file name.
    String fileName = urlToRefactor.toString();
    int lastDotIndex = fileName.lastIndexOf('.');
    String extensie = "";
    if (lastDotIndex != -1 && lastDotIndex > fileName.lastIndexOf('/')) {
      extensie = fileName.substring(lastDotIndex + 1);     
    }
    temporaryFileWithUpdatedContent = File.createTempFile("changed_cotent", "." + extensie);
    // Removed at JVM exit even if deleteTempFile is never called.
    temporaryFileWithUpdatedContent.deleteOnExit();
    
    ArrayList<Byte> bomBytes = new ArrayList<Byte>();
    EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
    // The encoding is detected from the changed text itself. Whether bomBytes ends up non-empty is
    // passed to createWriter.
    String javaEncoding = encodingDetector.getJavaEncoding(new StringReader(changedContent), false, bomBytes);
    
    // Resolved from the temp file name, which is why its extension matters.
    String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getContentType(URLUtil.correct(temporaryFileWithUpdatedContent).toString()); 

    try (OutputStreamWriter createWriter = encodingDetector.createWriter(
        new FileOutputStream(temporaryFileWithUpdatedContent), 
        javaEncoding, 
        encodingDetector.getJavaEncodingFromContentType(contentType), 
        !bomBytes.isEmpty())) {
      createWriter.write(changedContent);
    } catch (IOException e) {
      logger.debug("The temporary file cannot be written. %s", e);
      // Logged and then rethrown, so the caller decides how to react.
      throw e;
    }
    
    // Each call creates a new temp file and replaces the field, so deleteTempFile removes only the
    // latest one.
    return URLUtil.correct(temporaryFileWithUpdatedContent);
  }
  
  /**
   * Writes the changed contents to working copy of the file.
   * 
   * @param batchOperationListener An optional listener used to notify callers
   *            about the operation.
   * 
   * @throws IOException If the file cannot be written.
   */
  public void applyAllChangesToResource(BatchOperationsListener batchOperationListener) throws IOException {   
    // Uses the same encoding choice as getTemporaryFileWithUpdates, here with the content type of
    // the real resource.
    ArrayList<Byte> bomBytes = new ArrayList<Byte>();
    EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
    String javaEncoding = encodingDetector.getJavaEncoding(new StringReader(changedContent), false, bomBytes);

    String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getContentType(URLUtil.correct(urlToRefactor).toString());

    // The listener hears before the write and after it. If the write fails, resourceModified is
    // never sent.
    if (batchOperationListener != null) {
      batchOperationListener.aboutToModifyResource(new BatchOperationInfo(BatchOperationInfo.Type.REPLACE_ALL), urlToRefactor);
    }

    try (OutputStreamWriter createWriter = encodingDetector.createWriter(
        URLUtil.openOutputStream(urlToRefactor), 
        javaEncoding, 
        encodingDetector.getJavaEncodingFromContentType(contentType), 
        !bomBytes.isEmpty())) {
      createWriter.write(changedContent);
    } catch (IOException e) {
      logger.debug("The file that must be modified cannot be written. %s", e);
      throw e;
    }
    
    if (batchOperationListener != null) {
      batchOperationListener.resourceModified(new BatchOperationInfo(BatchOperationInfo.Type.REPLACE_ALL), urlToRefactor);
    }
  }
  
  /**
   * Delete the temporary file with the changed content
   */
  public void deleteTempFile(){
    try {
      // Precondition: getTemporaryFileWithUpdates ran first, otherwise the field is null. A failed
      // delete is only logged.
      Files.delete(temporaryFileWithUpdatedContent.toPath());
    } catch (IOException e) {
      logger.debug("The temporary file cannot be deleted. %s", e);
    }
  }
}
