package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.internal.DITAMapExtractorUtil;
import com.valtevik.positron.core.tools.internal.exceptions.AddToTocException;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.AddToDitaMapStructureFunctionSignature;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.parameters.AddToTocProperties;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;

public class AddToDitaMapStructureFunctionExecutor implements FunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(AddToDitaMapStructureFunctionExecutor.class);
  
  /**
   * The add to toc operation output.
   */
  private static final String ANCHOR_NOT_FOUND = "Anchor node URL not found";
  private static final String DITA_MAP_NOT_EDITABLE = "Could not insert to Dita Map because the submap is not editable";
  private static final String THE_RUNNABLE_WAS_INTERRUPTED = "The runnable was interrupted";
  private static final String COULD_NOT_FIND_DITA_MAP = "Could not find the DITA Map opened in the DITA Maps Manager view. Ask the user to open it.";
  private static final String COULD_NOT_INSERT_TO_DITA_MAP = "Could not insert to Dita Map";
  private static final String ADDED_TO_TOC = "Added to Dita Map structure";
  
  /**
   * Tool ID that will be used for storing the changes done by this tool.
   */
  protected String toolId = null;

  /**
   * The function definition.
   */
  private AddToDitaMapStructureFunctionSignature functionDef = new AddToDitaMapStructureFunctionSignature();

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    // Kept on the instance because addReferenceToDitamap stores the document change under this id.
    this.toolId = toolId;

    if (log.isDebugEnabled()) {
      log.debug("Add to toc: {}", arguments);
    }

    // The status doubles as the success flag. Each later step runs only while it still equals
    // ADDED_TO_TOC, and the final text is returned as the tool result.
    String operationStatus = ADDED_TO_TOC;
    
    // The arguments must be AddToTocProperties; any other type fails with a ClassCastException.
    AddToTocProperties addToTocProperties = (AddToTocProperties) arguments;
  
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace(); 
   
    URL mapURL = null;
    URL anchorURL = null;
    URL addURL = null;
    
    // Check the DITA MAP
    try {
		mapURL = URLUtil.correct(new URL(addToTocProperties.ditaMapURL));
	} catch (MalformedURLException e) {
		log.error("Target URL was malformed: {}", e);
		operationStatus = "Could not add to Dita Map TOC because DITA Map URL is broken: " + addToTocProperties.ditaMapURL;
	} 
    
    // mapURL is non-null from here on, because a failed map URL has already changed the status.
    if (Objects.equals(ADDED_TO_TOC, operationStatus)) {
    	// Check the anchor URL
    	if (addToTocProperties.anchorURL != null) {
    	    // First encoding of URL, initial state it's presumably ok
			try {
				anchorURL = URLUtil.correct (new URL (addToTocProperties.anchorURL));
			} catch (MalformedURLException e) {
				// Last resort, anchor with map URL if present
				if (mapURL != null) {
					try {
						// A relative anchor is resolved against the map. For example,
						// "topics/a.dita" with map "file:/docs/m.ditamap" gives
						// "file:/docs/topics/a.dita".
						anchorURL = new URL (mapURL, URLUtil.correct(addToTocProperties.anchorURL, false));
					} catch (MalformedURLException e1) {
						log.error("Anchor URL was malformed: {}", e);
						operationStatus = "Could not add to Dita Map TOC because anchor URL is broken: " + addToTocProperties.anchorURL;
					}		
				}
			}
    	}
    	
    	// Check the resource URL
    	// First encoding of URL, initial state it's presumably ok
		try {
			addURL = URLUtil.correct (new URL (addToTocProperties.resourceURL));
		} catch (MalformedURLException e) {
			// Last resort, anchor with anchor URL if present
			if (anchorURL != null) {
				try {
					// A relative resource is resolved against the anchor. Without an anchor there
					// is no base to resolve against, so the resource is rejected.
					addURL = new URL (anchorURL, URLUtil.correct(addToTocProperties.resourceURL, false));
				} catch (MalformedURLException e1) {
					log.error("Resource URL was malformed: {}", e);
					operationStatus = "Could not add to Dita Map TOC because resource URL is broken: " + addToTocProperties.resourceURL;
				}		
			} else {
				// Give up
				log.error("Resource URL was malformed: {}", e);
				operationStatus = "Could not add to Dita Map TOC because resource URL is broken: " + addToTocProperties.resourceURL;
			}
		}
    }
    
    
    if (Objects.equals(ADDED_TO_TOC, operationStatus)) {		 
        // Open the map if not already opened
        WSEditor editorAccess = openAndGetDMMEditorAccess(pluginWorkspace, mapURL);
        if (editorAccess == null) {
          // There's a problem.
          operationStatus = COULD_NOT_FIND_DITA_MAP;
        } else {
          try {
            // A null positionLocation falls back to "After" inside addReferenceToDitamap.
            addReferenceToDitamap(anchorURL, addToTocProperties.positionLocation, pluginWorkspace,
                addURL, editorAccess);
          } catch (AddToTocException | IOException e) {
            // Exceptions are thrown only if the add to toc really fails.
            operationStatus = e.getMessage();
          }
        }
	}
    
    return operationStatus;
  }

  /**
   * Add a reference to the Ditamap.
   * 
   * @param anchorURL        TOC reference URL upon which the add operation is done.
   * @param positionLocation Position in respect to the anchor.
   * @param pluginWorkspace  Reference to the Plugin workspace.
   * @param addURL           URL of the resource to add.
   * @param editorAccess     Reference to the Ditamap editor access.
   * @throws CannotExecuteFunctionException 
   */
  private void addReferenceToDitamap(URL anchorURL, String positionLocation,
      PluginWorkspace pluginWorkspace, 
      URL addURL, WSEditor editorAccess) throws CannotExecuteFunctionException, AddToTocException, IOException {
    // Access the editor to write to it.
    
    try {
      // This cast assumes the map is shown in its DITA map page.
      WSDITAMapEditorPage editorPage = (WSDITAMapEditorPage) editorAccess.getCurrentPage();
      AuthorDocumentController documentController = editorPage.getDocumentController();

      // Find the target node for the insert.
      AuthorNode searchNode = DITAMapExtractorUtil.getNodeToInsertTopic(
          editorAccess.getEditorLocation(),
          anchorURL, editorPage.getDITAMapTreeComponent());

      if (searchNode == null) {
        log.error("Anchor node URL was not found in the Dita map");
        throw new AddToTocException(ANCHOR_NOT_FOUND);
      }
      AuthorNode referenceNode = searchNode;

      // Relative path.
      String relativeURL = pluginWorkspace.getUtilAccess().makeRelative(referenceNode.getXMLBaseURL(), addURL);
      String referenceToAdd = "<topicref href='" + relativeURL+ "'/>";
      String position = Optional.ofNullable(positionLocation).orElse("After");
      
      if (!documentController.isEditable(referenceNode)) {
        log.error("Dita Map is not editable");
        throw new AddToTocException(DITA_MAP_NOT_EDITABLE);
      }
      // This snapshot is taken before the edit, so the stored change can pair the old and new
      // content.
      String previousContent = readEditorContent(editorAccess);
      // A one-element array lets the lambda pass its exception back out, since locals it captures
      // must be effectively final.
      final Exception[] writingExceptions = new Exception[1];
      
      // Calls to edit the document must be done on the EDT, otherwise an error 
      // is thrown by Oxygen at runtime.
      Runnable insertDitaMapFragment = ()-> {
    	  try {
    		  documentController.insertXMLFragment(referenceToAdd, 
    				  referenceNode, position);
    	  } catch (AuthorOperationException e) {
    		  writingExceptions[0] = e;
    	  }
      };
      
      // The call blocks until the insert has run, so the exception check below sees its outcome.
      invokeSynchronously(insertDitaMapFragment);
      
      if (writingExceptions[0] != null) {
    	  log.error("Cannot insert to Dita Map: {}", writingExceptions[0]);
    	  throw new AddToTocException(COULD_NOT_INSERT_TO_DITA_MAP);
      } else if (ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
        // Store the changes done by this tool.
        String newContent = readEditorContent(editorAccess);
        ToolsSessionManager.getInstance().getToolsDocumentsChangesManager().storeChange(
            toolId, editorAccess.getEditorLocation(), newContent, previousContent);
      }
    } catch (InvocationTargetException | InterruptedException e) {
      log.error(THE_RUNNABLE_WAS_INTERRUPTED + ": {}", e);
      if (e instanceof InterruptedException) {
        // Restore interrupted state
        Thread.currentThread().interrupt();
      }
      
      CannotExecuteFunctionException cannotExecuteFunctionException = new CannotExecuteFunctionException(THE_RUNNABLE_WAS_INTERRUPTED);
      cannotExecuteFunctionException.setFatal(true);
      
      throw cannotExecuteFunctionException; 
    }
  }

  /**
   * Read all the available content of an editor.
   * 
   * @param editorAccess Editor access.
   * @return Content.
   * @throws IOException If it fails.
   */
  private String readEditorContent(WSEditor editorAccess) throws IOException {
    try (Reader documentReader = editorAccess.createContentReader()) {
        // A null read is reported as empty content.
        return 
            Optional.ofNullable(IOUtil.read(documentReader))
              .orElse(new StringBuilder(""))
              .toString();
    }
  }

  /**
   * Open the Ditamap.
   * 
   * @param pluginWorkspace Reference to the plugin workspace.
   * @param ditamapURL      Ditamap to open.
   * @return The access.
   */
  private WSEditor openAndGetDMMEditorAccess(PluginWorkspace pluginWorkspace, URL ditamapURL) {
    WSEditor editorAccess = pluginWorkspace.getEditorAccess(ditamapURL,
        PluginWorkspace.DITA_MAPS_EDITING_AREA);
      // After opening the map, the editor is looked up again. It can still be null, and the caller
      // then reports the map as not found.
      if (editorAccess == null) {
        pluginWorkspace.open(ditamapURL, null, "application/ditamap");
        editorAccess = pluginWorkspace.getEditorAccess(ditamapURL,PluginWorkspace.DITA_MAPS_EDITING_AREA);
      }
      return editorAccess;
  }
  
  /**
   * Invoke the given {@link Runnable} on the EDT, if not already there.
   * @param runnableToInvoke Runnable to invoke sync.
   * @throws InvocationTargetException If the runnable throws an exception.
   * @throws InterruptedException If interrupted while waiting.
   */
  protected void invokeSynchronously(Runnable runnableToInvoke) throws InvocationTargetException, InterruptedException {
	  // invokeAndWait throws an Error when called from the EDT, so in that case the runnable is
	  // run directly.
	  if (SwingUtilities.isEventDispatchThread()) {
		  runnableToInvoke.run();
	  } else {
		  SwingUtilities.invokeAndWait(runnableToInvoke);
	  }
  }

	@Override
	public boolean requireUserConfirmation() {
		return false;
	}
	
	@Override
	public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
		return ThreadFunctionCallStrategy.DISCARD_ALL_CALLS;
	}
}
