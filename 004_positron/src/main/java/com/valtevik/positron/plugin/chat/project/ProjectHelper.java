package com.valtevik.positron.plugin.chat.project;

import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.project.ProjectHelperBase;
import com.valtevik.positron.core.tools.project.ProjectHelperSandbox;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.functions.DocumentOverview;
import com.valtevik.positron.utilities.functions.RAGException;
import com.valtevik.positron.utilities.functions.RelatedReusableComponent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.extensions.api.node.AuthorDocumentProvider;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Base class for extracting project related helper
 */
public abstract class ProjectHelper extends ProjectHelperBase {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProjectHelper.class.getName());
  
  /**
   * Get related project content
   * @param keywords
   * @return Related project resources contents
   * @throws RAGException 
   */
  public String getRelatedProjectContent(String keywords) throws RAGException {
    List<URL> relatedURLs = getRelatedProjectURLs(keywords);
    StringBuilder relatedContent = null;
    if(!relatedURLs.isEmpty()) {
      for(int i = 0; i < relatedURLs.size(); i++) {
        try {
          URL url = relatedURLs.get(i);
          
          String content = ContextExtractorUtil.getContentOrAccessDeniedMessage(
              url != null ? url.toExternalForm() : null, 
              () -> {
                try {
                  return IOUtil.readURL(url, "UTF-8");
                } catch (IOException ex1) {
                  LOGGER.error(ex1.getMessage(), ex1);
                  return null;
                }
              }, 
              false, 
              this);
                        
          if(relatedContent == null) {
            relatedContent = new StringBuilder(RELATED_CONTENT_FROM_PROJECT);
          }
          relatedContent.append("\nDocument URL: ").append(URLUtil.clearUserInfo(url)).append("\n");
          relatedContent.append(content);
        } catch (Exception ex) {
          LOGGER.error(ex.getMessage(), ex);
        } 
      }
      
      int maxRAGInputChars = getRAGCharacterLimit();
      if(relatedContent != null && relatedContent.length() > maxRAGInputChars) {
        relatedContent.delete(maxRAGInputChars, relatedContent.length());
      }
    }
    
    return relatedContent != null ? relatedContent.toString() : null;
  }
  
  /**
   * Get related project URLs for specified keywords.
   * 
   * @param keywords
   * @return Related project URLs.
   */
  protected abstract List<URL> getRelatedProjectURLs(String keywords) throws RAGException;

  
  /**
   * @return True if the content type is considered manageable by the current
   *         implementation.
   */
  public static boolean isContentTypeOfInterest(String contentType, String extension) {
      return contentType != null && 
              ("text/plain".equals(contentType) || "text/markdown".equals(contentType) || "text/xml".equals(contentType)) 
              && 
              !"ditamap".equals(extension)
              && 
              !"framework".equals(extension)
              && 
              !"xpr".equals(extension);
  }

  
  private static final String RELATED_CONTENT_FROM_PROJECT = "Related content from project:";
  private static final int MAX_TEXT_LEN_OVERVIEW = 200;
  private static final String OVERVIEW_IMPORTANT_KEYWORDS_XPATH = "//title | //keyword | //indexterm | //shortdesc | //abstract";
  
  /**
   * <p><b>Description:</b> Check if RAG is available.</p>
   * 
   * @return true if the enterprise RAG is available.
   */
  @Override
  public abstract boolean isRagAvailable();
  
  /**
   * Compile the (filtered) list of project related resources.
   * 
   * @param keywords
   * @return List of project related resources.
   * @throws RAGException 
   */
  public List<DocumentOverview> getRelatedProjectResourcesOverview(String keywords) throws RAGException {
    AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
    
    List<DocumentOverview> docs = new ArrayList<>();
    List<URL> relatedURLs = getRelatedProjectURLs(keywords);
    
    if(!relatedURLs.isEmpty()) {
      for (URL url : relatedURLs) {
        if (aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(url)) {
          if (LOGGER.isDebugEnabled()) {
            String msg = String.format(
              "Skipping %s while getting related project resources overview because the file is marked for AI to ignore",
              URLUtil.filterPasswords(url.toExternalForm()));
            LOGGER.debug(msg);
          }
          continue;
        }
        
        DocumentOverview overview = getOverview(url);
        if(overview != null) {
          docs.add(overview);
        }
      }
      
    }
    return docs;
  }

  private static DocumentOverview getOverview(URL url) {
    String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getContentType(url.toString());
    try {
      String overview = null;
      if("text/xml".equals(contentType)) {
        AuthorDocumentProvider authProvider = PluginWorkspaceProvider.getPluginWorkspace().createAuthorDocumentProvider(url, null);
        AuthorNode[] nodes = authProvider.getAuthorDocumentController().findNodesByXPath(OVERVIEW_IMPORTANT_KEYWORDS_XPATH, true, true, true);
        if(nodes != null && nodes.length > 0) {
          StringBuilder overviewBuilder = new StringBuilder();
          for (AuthorNode node : nodes) {
            overviewBuilder.append(node.getTextContent().replace('\u0000', ' ') + " ");
          }
          overview = overviewBuilder.toString();
        }
      } else {
        StringBuilder content = IOUtil.read(PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().createReader(url, "UTF-8"));
        if(content.length() > 0) {
          overview = content.length() > MAX_TEXT_LEN_OVERVIEW ? 
              content.substring(0, MAX_TEXT_LEN_OVERVIEW) :
                content.toString();
        }
      }
      
      if(overview == null) {
        return null;
      }
      
      return new DocumentOverview(url.toExternalForm(), overview);
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    
    return null;
  }

  /**
   * <p><b>Description:</b> Returns a list with RelatedReusableComponent objects which are related to the 
   * specified keywords.</p>
   * <p><b>Important:</b> Do not execute this on EDT if possible.</p>
   * 
   * @param keywords The keywords.
   * 
   * @return The list of related reusable components.
   * 
   * @throws RAGException if something goes bad.
   */
  public abstract List<RelatedReusableComponent> getRelatedReusableComponents(String keywords) throws RAGException;

  /**
   * <p><b>Description:</b> Check if the reusable components RAG is available.</p>
   * 
   * @return <code>true</code> if available.
   */
  public abstract boolean isReusableComponentsRagAvailable();
  
  @Override
  public String getDocumentContent(String docUrl) throws IOException {
    IOException[] ex = new IOException[1];
    String toReturn = ContextExtractorUtil.getContentOrAccessDeniedMessage(docUrl, 
        () -> {
          try {
            return super.getDocumentContent(docUrl);
          } catch (IOException e) {
            ex[0] = e;
            return null;
          }
        }, 
      false, 
      this);
    
    if (ex[0] != null) {
      throw ex[0];
    }
    
    return toReturn;
  }
  
  @Override
  public void checkDocumentAccessPermissions(String docURL, boolean isCurrentEditedDocument, boolean forceSkipAiIgnoreChecks) throws AccessDeniedException {
    if (!forceSkipAiIgnoreChecks) {
      AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
      if (aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(docURL))) {
        String msg = MessageFormat.format(
          Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"),
          URLUtil.filterPasswords(docURL)
        );
        throw new AccessDeniedException(msg);
      }
    }
    
    if(docURL != null && !isCurrentEditedDocument && !ProjectHelperSandbox.accept(docURL)) {
      throw new AccessDeniedException(ProjectHelperSandbox.getAccessDeniedMessage(docURL));
    }
  }
  
  /**
   * <p><b>Description:</b> Process the object that was found as a reusable component and obtain the data that we want and add it to the comps list
   * if it is accessible to AI.</p>
   * 
   * @param base The base editor location.
   * @param object The search result from the project.
   * @param comps The list of all reusable components.
   * 
   * @throws IllegalAccessException 
   * @throws InvocationTargetException 
   * @throws NoSuchMethodException 
   * @throws MalformedURLException 
   */
  protected void processReusableComponentInfo(URL base, Object object, List<RelatedReusableComponent> comps) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, MalformedURLException {
    String description = (String)object.getClass().getMethod("getDescription", (Class<?>[])null).invoke(object, (Object[])null);
    String qname = (String)object.getClass().getMethod("getQName", (Class<?>[])null).invoke(object, (Object[])null);
    String topicIDPath = (String)object.getClass().getMethod("getTopicElementIDPath", (Class<?>[])null).invoke(object, (Object[])null);
    String url = (String)object.getClass().getMethod("getURL", (Class<?>[])null).invoke(object, (Object[])null);
    
    URL urlOfReusableComponent = new URL(url);
    AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
    if (aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(urlOfReusableComponent)) {
      if (LOGGER.isDebugEnabled()) {
        String msg = String.format(
          "Skipping %s while processing reusable components because the file is marked for AI to ignore",
          URLUtil.filterPasswords(url)
        );
        LOGGER.debug(msg);
      }
    } else {
      String insertConref = null;
      String keyForURL = DITAAccess.getKeyForUrl(urlOfReusableComponent, base);
      String anchor = "#" + topicIDPath;
      if(keyForURL != null) {
        String elementId = topicIDPath;
        int slashIndex = elementId.indexOf('/');
        if(slashIndex != -1 && slashIndex < elementId.length() - 1) {
          elementId = elementId.substring(slashIndex + 1);
        }
        
        insertConref = "<" + qname + " conkeyref=\"" + keyForURL + "/" + elementId + "\"/>";
      } else {
        String relativeUrl = url;
        if(base != null) {
          relativeUrl= URLUtil.makeRelative(base, urlOfReusableComponent);
        }
        
        insertConref = "<" + qname + " conref=\"" + relativeUrl + anchor + "\"/>";
      }
      
      comps.add(new RelatedReusableComponent(
        url + anchor,
        description,
        insertConref
      ));
    }
  }
}
