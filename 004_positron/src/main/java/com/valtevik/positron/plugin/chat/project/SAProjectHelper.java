/*
 * Finds project resources related to chat keywords by calling the standalone workspace's project
 * indexer through reflection, so search works only when the indexer's class exposes the expected
 * methods. getRelatedProjectURLs feeds the base class's content and overview builders with indexer
 * hits filtered by content type. getRelatedReusableComponents hands each hit to
 * processReusableComponentInfo, which builds conref or conkeyref markup. The availability checks
 * only test whether the reflective method lookup succeeds.
 */
package com.valtevik.positron.plugin.chat.project;

import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.RelatedReusableComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;

/**
 * Extract context from related project resources.
 */
public class SAProjectHelper extends ProjectHelper {
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SAProjectHelper.class.getName());

  /**
   * Get search method
   * @return The <code>search</code> method
   */
  private Method getSearchMethod() {
    // Null when the workspace is not standalone or has no project manager, in which case RAG
    // reports itself unavailable.
    ProjectIndexer projectIndexer = getProjectIndexer();
    if(projectIndexer != null) {
      try {
        // Looked up by reflection so the code still runs against indexers lacking search(String,
        // int); a missing method is only logged at debug level and yields null.
        return projectIndexer.getClass().getMethod("search", String.class, int.class);
      } catch (Exception e) {
        LOGGER.debug(e.getMessage(), e);
      }
    }
    
    return null;
  }
  
  /**
   * Get search reusable components method
   * @return The <code>searchInReusableComponents</code> method
   */
  private Method getSearchReusableComponentsMethod() {
    ProjectIndexer projectIndexer = getProjectIndexer();
    if(projectIndexer != null) {
      try {
        // Same reflective pattern; a missing method makes isReusableComponentsRagAvailable return
        // false.
        return projectIndexer.getClass().getMethod("searchInReusableComponents", String.class, int.class);
      } catch (Exception e) {
        LOGGER.debug(e.getMessage(), e);
      }
    }
    
    return null;
  }
  
  protected ProjectIndexer getProjectIndexer() {
    if(PluginWorkspaceProvider.getPluginWorkspace() instanceof StandalonePluginWorkspace) {
      ProjectController projectManager = ((StandalonePluginWorkspace)PluginWorkspaceProvider.getPluginWorkspace()).getProjectManager();
      return projectManager != null ? projectManager.getProjectIndexer() : null;
    }
    
    return null;
  }
  
  /**
   * Get related project URLs for specified keywords.
   * 
   * @param keywords
   * @return Related project resources.
   * @throws RAGException 
   */
  @Override
  protected List<URL> getRelatedProjectURLs(String keywords) throws RAGException {
    List<URL> urls = new ArrayList<>();

    Method searchMethod = getSearchMethod();
    ProjectIndexer projectIndexer = getProjectIndexer();
    if(searchMethod != null && projectIndexer != null) {
      try {
        // Slashes become spaces before searching, so "dita/map" is sent as "dita map"; the
        // rewritten text also appears in any error message.
        keywords = keywords.replace('/', ' ');
        @SuppressWarnings("unchecked")
        List<URL> found = (List<URL>) searchMethod.invoke(projectIndexer, keywords, 5);

        if (found != null && !found.isEmpty()) {
          for (int i = 0; i < found.size(); i++) {
            URL url = found.get(i);
            String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getContentType(url.toString());
            String extension = URLUtil.getExtension(found.get(i).toString());
            // Keeps only plain text, markdown or XML hits, and drops ditamap, framework and xpr
            // files even when they are typed as XML.
            if(isContentTypeOfInterest(contentType, extension)) {
              urls.add(url);
            }
          }          
        }
      } catch(Exception ex){
        Throwable t = ex;
        // Reflection wraps exceptions thrown by search in InvocationTargetException, so the cause
        // is unwrapped to reach the indexer's own error.
        if(ex instanceof InvocationTargetException){
         t = ((InvocationTargetException)ex).getCause();
        }

        LOGGER.error(t.getMessage(), t);
        if(t instanceof ProjectIndexerException) {
          ProjectIndexerException indexerException = (ProjectIndexerException)t;
          String message = "Could not succesfully search for keywords: " + keywords;

          // If the indexer error's cause has a class name containing "ParseException", the reason
          // is left out of the message; otherwise it is appended. Non-indexer failures are only
          // logged, and the URLs collected so far are returned.
          boolean isParseException = indexerException.getCause() != null && indexerException.getCause().getClass().getName().contains("ParseException");
          if(!isParseException) {
            message += " Reason: " + indexerException.getMessage();
          }

          throw new RAGException(message, indexerException.getCause());
        }
      }
    }

    return urls;
  }
 
  @Override
  public boolean isRagAvailable() {
    return getSearchMethod() != null;
  }

  @Override
  public List<RelatedReusableComponent> getRelatedReusableComponents(String keywords) throws RAGException {
    Method searchMethod = getSearchReusableComponentsMethod();
    ProjectIndexer projectIndexer = getProjectIndexer();
    if(searchMethod != null && projectIndexer != null) {
      try {
        @SuppressWarnings("unchecked")
        List<Object> found = (List<Object>) searchMethod.invoke(projectIndexer, keywords, 15);
        if(found != null && !found.isEmpty()) {
          WSEditor currentEditor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
          // The current editor's location is the base for key lookups and relative conrefs; with
          // no open editor the base is null and absolute URLs are written.
          URL base = currentEditor != null ? currentEditor.getEditorLocation() : null;
          List<RelatedReusableComponent> comps = new ArrayList<>();   
          for (Object object : found) {
            // A reflection failure on any item jumps to the catch, discarding components already
            // built, so the empty list is returned.
            processReusableComponentInfo(base, object, comps);
          }
          
          return comps;
        }
      } catch(Exception ex){
        Throwable t = ex;
        if(ex instanceof InvocationTargetException){
         t = ((InvocationTargetException)ex).getCause();
        }

        if(t instanceof ProjectIndexerException) {
          ProjectIndexerException indexerException = (ProjectIndexerException)t;
          // Unlike the URL search, indexer errors here are rethrown without logging; other
          // failures are logged and fall through to the empty list.
          throw new RAGException(indexerException.getMessage(), indexerException.getCause());
        }
        
        LOGGER.error(t.getMessage(), t);
      }
    }
    
     return Collections.emptyList();
  }
  
  @Override
  public boolean isReusableComponentsRagAvailable() {
    return getSearchReusableComponentsMethod() != null;
  }
  
  public boolean isPersistentMemoryStoreEnabled() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // The option defaults to "true"; any stored value other than a case-insensitive "true"
    // disables the memory store.
    return Boolean.valueOf(optionsStorage.getOption("oxygen.positron.plugin.enable.memory", "true"));
   }
}
