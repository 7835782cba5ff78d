/*
 * Finds project files and reusable components related to chat keywords for the Eclipse plugin, and
 * reports which project features are available. Each search gets a new indexer from
 * getProjectIndexer, filters or converts what it returns, and collects the results into a list.
 * Both search methods handle failures the same way. An indexer exception is rethrown as
 * RAGException, while any other failure is logged and the method returns an empty or partial list.
 * Advanced search, project overviews, persistent memory and command-line calls report false or
 * return null.
 */
package com.valtevik.positron.eclipse.chat.project;

import com.valtevik.positron.plugin.chat.project.ProjectHelper;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.RelatedReusableComponent;
import com.valtevik.positron.utilities.functions.parameters.AdvancedSearchKeywords;
import com.valtevik.positron.utilities.functions.parameters.SearchParams;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.IndexedReusableComponent;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;

/**
 * Helper for dealing with project.
 *
 */
public class ECProjectHelper extends ProjectHelper {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ECProjectHelper.class.getName());

  /**
   * A new indexer is built on every call, so no index state carries over between searches.
   * Subclasses can override this to supply a different indexer.
   */
  protected ProjectIndexer getProjectIndexer() {
    return new ECProjectIndexer();
  }

  @Override
  protected List<URL> getRelatedProjectURLs(String keywords) throws RAGException {
    List<URL> urls = new ArrayList<>();

    ProjectIndexer projectIndexer = getProjectIndexer();
    if (projectIndexer != null) {
      try {
        // At most 5 matches are requested. With ECProjectIndexer this returns null, so the loop is
        // skipped and an empty list is returned.
        List<URL> found = projectIndexer.search(keywords, 5);
        
        if (found != null && !found.isEmpty()) {
          for (int i = 0; i < found.size(); i++) {
            URL url = found.get(i);

            String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getContentType(url.toString());
            String extension = URLUtil.getExtension(found.get(i).toString());
            // A match is kept only when its workspace content type and URL extension pass the
            // inherited isContentTypeOfInterest check.
            if (isContentTypeOfInterest(contentType, extension)) {
              urls.add(url);
            }
          }
        }
      } catch (Exception ex) {
        // An InvocationTargetException is unwrapped one level, so a ProjectIndexerException
        // carried as its cause is still recognised.
        Throwable t = ex;
        if (ex instanceof InvocationTargetException) {
          t = ((InvocationTargetException) ex).getCause();
        }
        if (t instanceof ProjectIndexerException) {
          ProjectIndexerException indexerException = (ProjectIndexerException) t;
          // Indexer failures reach the caller as RAGException with the same message and cause.
          // Other failures are only logged, and the URLs already collected are still returned.
          throw new RAGException(indexerException.getMessage(), indexerException.getCause());
        } else {
          LOGGER.error(t.getMessage(), t);
        }
      }
    }

    return urls;
  }

  @Override
  public boolean isRagAvailable() {
    return true;
  }
  
  @Override
  public List<RelatedReusableComponent> getRelatedReusableComponents(String keywords) throws RAGException {    
    ProjectIndexer projectIndexer = getProjectIndexer();
    if (projectIndexer != null) {
      try {        
        // At most 15 components are requested; null or empty results fall through to the empty
        // list at the end.
        List<IndexedReusableComponent> found = projectIndexer.searchInReusableComponents(keywords, 15); 
        
        if (found != null && !found.isEmpty()) {
          WSEditor currentEditor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
          // The location of the editor in the main editing area, or null if no editor is open, is
          // passed with each found item to the inherited processReusableComponentInfo, which fills
          // comps.
          URL base = currentEditor != null ? currentEditor.getEditorLocation() : null;
          
          List<RelatedReusableComponent> comps = new ArrayList<>();
          for (Object object : found) {
            processReusableComponentInfo(base, object, comps);
          }
          return comps;
        }
      } catch (Exception ex) {
        Throwable t = ex;
        if (ex instanceof InvocationTargetException) {
          t = ((InvocationTargetException) ex).getCause();
        }
        if (t instanceof ProjectIndexerException) {
          ProjectIndexerException indexerException = (ProjectIndexerException) t;
          throw new RAGException(indexerException.getMessage(), indexerException.getCause());
        } else {
          LOGGER.error(t.getMessage(), t);
        }
      }
    }
    // Reached when the indexer is null, finds nothing, or fails with a logged error; the empty
    // list is immutable.
    return Collections.emptyList();
  }
  
  @Override
  public boolean isReusableComponentsRagAvailable() {
    return false;
  }

  @Override
  public boolean isPersistentMemoryStoreEnabled() {
    return false;
  }

  public String searchInProject(SearchParams searchParams) throws RAGException {
    // Not supported in Eclipse.
    return null;
  }

  public boolean isAdvancedSearchAvailable() {
    // Not supported in Eclipse.
    return false;
  }

  public String getRelatedProjectResourcesOverview(AdvancedSearchKeywords keywords) throws RAGException {
    // Not supported in Eclipse.
    return null;
  }

  public boolean hasDITAMapOpenedInDITAMapsManager() {
    return true;
  }

  public boolean canInvokeCommandLine() {
    return false;
  }

  /**
   * Nothing is run; null is returned whatever the command and timeout.
   */
  public String invokeCommandLine(String commandLine, int timeout) throws IOException {
    return null;
  }
}
