package com.valtevik.positron.functions;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.internal.ToolSaveContentChangesPreviewer;
import com.valtevik.positron.core.tools.internal.ToolsPreviewChangesListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * Previewer of the modifications done to the documents, when we are running as plugin.
 * <p>
 * Uses the preview dialog from {@link ro.sync.exml.workspace.api.standalone.DiffAndMergeTools}.
 */
public class SAToolsChangesPreviewer implements ToolSaveContentChangesPreviewer {

  private static final Logger log = LoggerFactory.getLogger(SAToolsChangesPreviewer.class);

  /**
   * Insertion order is kept, so the preview dialog lists documents in the order they were first
   * proposed. Proposing a URL again replaces its content but keeps its original position.
   */
  private final Map<URL, String> changesToPreview = new LinkedHashMap<>();
  private final List<Runnable> ditamapEdits = new ArrayList<>();
  private final List<ToolsPreviewChangesListener> listeners = new ArrayList<>();
  
  /**
   * Preview the saved changes for all recently modified entities.
   * <p>
   * The preview dialog method is called through reflection.
   * 
   * @return A list of URLs that were accepted for modification.
   */
  private List<URL> previewChanges() {
    // With nothing recorded, the dialog is never opened and no temporary files are created.
    if (!areChangesToPreview()) {
      return Collections.emptyList();
    }
    
    List<URL> acceptedChanges = new ArrayList<URL>();
    StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace(); 

    List<File> tmpFiles = new ArrayList<File>();
    LinkedHashMap<URL, URL> filesToPreview = new LinkedHashMap<URL, URL>();
    try {
      // If a document's temporary copy cannot be written, the error is logged and that document is
      // left out of the preview, so it can never be accepted.
      changesToPreview.forEach((urlFile, newContent) -> {
        try {
          // Create a new temporary file and write in the new content.
          File tmpFile = File.createTempFile("prv", "_" + FileSystemUtil.getName(urlFile.toExternalForm()), FileSystemUtil.getOxygenTempDirectory());
          tmpFiles.add(tmpFile);
          URL tmpFileURL = tmpFile.toURI().toURL();
          writeToURL(newContent, tmpFileURL);
          
          filesToPreview.put(urlFile, tmpFileURL);
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      });
      
      // Call  method 'List<URL> openPreviewDialog(String title, String acceptText, LinkedHashMap<URL, URL> filesToPreview)'
      // from 'DiffAndMergeTools'.
      Method openPreviewChangesDialogMethod = DiffAndMergeTools.class.getMethod(
          "openPreviewDialog", 
          new Class[] { String.class, String.class, LinkedHashMap.class});
      
      // The dialog method is looked up by name at run time. If it cannot be found or invoked, the
      // exception is logged and an empty list comes back, so nothing is saved. A null result from
      // the dialog also counts as nothing accepted.
      acceptedChanges.addAll(Optional.ofNullable(
          (List<URL>) openPreviewChangesDialogMethod.invoke(
              pluginWS, 
              Translator.getInstance().getTranslation("Refactor_Preview_Button"), 
              Translator.getInstance().getTranslation("Refactor_Update_Button"),
              filesToPreview))
          .orElse(Collections.emptyList()));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      // Delete all tmp files we used for saving the changes previews.
      tmpFiles.forEach(File::delete);
    }
    
    return acceptedChanges;
  }

  /**
   * Add an entry for the current document.
   * 
   * @param currentDoc Document
   * @param proposedContent Content with new changes.
   */
  public synchronized void addForPreview(URL currentDoc, String proposedContent) {    
    changesToPreview.put(currentDoc, proposedContent);
  }

  /**
   * Write content to URL location.
   * 
   * @param content Content to write.
   * @param urlToWriteTo Document URL.
   * @throws IOException
   */
  private void writeToURL(String content, URL urlToWriteTo) throws IOException {
    // The encoding is detected from the content text itself, so a declaration inside the new
    // content decides how the bytes are written. When no encoding is detected, UTF-8 is used.
    EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
    // Encoding.
    String javaEncoding = encodingDetector.getJavaEncoding(new StringReader(content), false, new ArrayList<>());

    try (OutputStream outputStreamFromURL = URLUtil.openOutputStream(urlToWriteTo);
        OutputStreamWriter writerWithEncoding = 
        new OutputStreamWriter(outputStreamFromURL, javaEncoding != null ? javaEncoding : StandardCharsets.UTF_8.name())) {
      writerWithEncoding.write(content);
    }
  }

  /**
   * Save changes for the accepted URLs.
   * 
   * @param acceptedURLs List of URLs we can write the current content to.
   */
  private void saveChanges(List<URL> acceptedURLs) {
    // Each document is written on its own. A failed write is logged and does not stop the
    // remaining documents or the ditamap edits.
    acceptedURLs.forEach(url -> {
      try {
        // The accepted URLs are looked up as keys of the recorded changes, so they must be the
        // original document URLs passed to addForPreview.
        writeToURL(changesToPreview.get(url), url);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    });
    // Ditamap edits run after all document writes, and only when at least one document was
    // accepted.
    ditamapEdits.forEach(Runnable::run);
  }

  /**
   * Add an additional modification runnable defined by this plug-in only. Usually to modify complex
   * dita maps files.
   * 
   * @param r Runnable with action that modifies the ditamap files.
   */
  public void addDitamapEdit(Runnable r) {
    ditamapEdits.add(r);
  }
  
  /**
   * Get changes to saved for a document.
   * 
   * @param currentDoc The document URL.
   * @return New content to be saved for the URL.
   */
  public synchronized String getChangesToPreviewForDocument(URL currentDoc) {
    return changesToPreview.get(currentDoc);
  }
  
  /**
   * Open a dialog to preview and accept changes
   * to be saved for all recently modified entities.
   * 
   * @return <code>true</code> if the changes have been saved.
   */
  @Override
  public boolean previewAndSaveChanges() {
    List<URL> changesToSave = previewChanges();
    // If nothing is accepted, whether cancelled or failed, all recorded changes, ditamap edits and
    // listeners stay in place for a later preview.
    boolean saveFiles = !changesToSave.isEmpty();
    if (saveFiles) {
      saveChanges(changesToSave);
      // Listeners get saveFinished before clear. Clear then calls beforeClear on them and drops
      // them, so each listener sees at most one save.
      listeners.forEach(ToolsPreviewChangesListener::saveFinished);
      clear();
    }
    return saveFiles;
  }

  /**
   * Clear any recorded information.
   */
  @Override
  public void clear() {
    // Listeners are told before the recorded changes are discarded. Afterwards they are removed,
    // so each one must be registered again for the next round.
    listeners.forEach(ToolsPreviewChangesListener::beforeClear);
    changesToPreview.clear();
    ditamapEdits.clear();
    listeners.clear();
  }

  /**
   * @return <code>true</code> if there are any recorded file modifications.
   */
  @Override
  public boolean areChangesToPreview() {
    return !changesToPreview.isEmpty();
  }
  
  /**
   * Add a listener notified when the changes are saved and before they are cleared.
   * 
   * @param listener Tool preview listener.
   */
  @Override
  public void addListener(ToolsPreviewChangesListener listener) {
    listeners.add(listener);
  }
}
