/*
 * Answers the getCorrespondingKeyReferences tool call. It finds, among the keys resolved for the
 * document in the main editor, those whose phrase content equals one of the requested product
 * names, and returns a JSON object that maps each such name to a ph keyref element. execute reads
 * the editor location and the key table, collectKeyrefs fills the map, and the map is then
 * serialized. The default result is an empty JSON object.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCorrespondingKeyReferencesFunctionSignature;
import com.valtevik.positron.utilities.functions.ProductNames;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.dita.ContextKeyManager;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.reference.keyref.KeyInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Executor for the function "getCorrespondingKeyReferences".
 */
public class GetCorrespondingKeyReferencesFunctionExecutor implements FunctionExecutor{

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetCorrespondingKeyReferencesFunctionExecutor.class);
  
  /**
   * Class value passed to each key's meta content provider to pick the content that is compared
   * with the product names.
   */
  private static final String TOPIC_PH_CLASS = " topic/ph ";
  
  /**
   * Function definition.
   */
  private GetCorrespondingKeyReferencesFunctionSignature functionDef;
  
  
  /**
   * Constructor.
   */
  public GetCorrespondingKeyReferencesFunctionExecutor() {
    functionDef = new GetCorrespondingKeyReferencesFunctionSignature();
  }
  
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Find keyrefs. Arguments: " + arguments);
    }
    
    // Returned unchanged when no product names arrive or serialization fails, so the model still
    // gets a JSON object.
    String toRet = "{}";
    
    
    ProductNames prodNames = (ProductNames) arguments;
    boolean areProdNamesAvailable = prodNames != null && prodNames.getProductNames() != null && !prodNames.getProductNames().isEmpty();
    if (areProdNamesAvailable) {
      if (log.isDebugEnabled()) {
        log.debug("Find keyref for product names: " + prodNames.productNames);
      }
      
      PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
      WSEditor currentEditorAccess = pluginWS.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
      // With no editor open, the context URL is null and is still passed to getKeys; a null key
      // table just leaves the map empty.
      URL contextURL = currentEditorAccess == null ? null : currentEditorAccess.getEditorLocation();  
      // Get keys associated with the opened document, resolved from map.
      LinkedHashMap<String, KeyInfo> keys = DITAAccess.getKeys(contextURL, ContextKeyManager.getDefault());
      
      Map<String, String> productNamesToKeyrefs = new HashMap<>();
      if (keys != null) {
        collectKeyrefs(prodNames, keys, productNamesToKeyrefs);
      }
      
      try {
        StringWriter sw = new StringWriter();
        AIRequestUtil.defaultObjectMapper().writeValue(sw, productNamesToKeyrefs);
        sw.close();
        toRet = sw.toString();
        
      } catch(IOException e) {
        log.error(e.getMessage(), e);
      }
    }
    
    return toRet;
  }

  /**
   * Walks the keys in the map's order and skips keys without a meta content provider. A key
   * matches only when its content equals a requested name exactly. The matched name is then
   * removed from the caller's list, so a later key with the same content cannot overwrite the
   * first match, and the ProductNames argument is changed by the call. Example: names ["Alpha",
   * "Beta"] and a key prod1 whose content is "Alpha" give {"Alpha": "<ph keyref=\"prod1\"/>"} and
   * leave ["Beta"] in the list; Beta is absent from the result.
   */
  private void collectKeyrefs(ProductNames prodNames, LinkedHashMap<String, KeyInfo> keys, Map<String, String> productNamesToKeyrefs) {
    Iterator<Map.Entry<String, KeyInfo>> iter = keys.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, KeyInfo> entry = iter.next();
      KeyInfo keyInfo = entry.getValue();
      if (keyInfo.getMetaContentProvider() != null) {
        String content = keyInfo.getMetaContentProvider().getContent(TOPIC_PH_CLASS);
        if (content != null) {
          int indexOfContent = prodNames.productNames.indexOf(content);
          if (indexOfContent != -1) {
            productNamesToKeyrefs.put(content,"<ph keyref=\"" + keyInfo.getKeyName() + "\"/>");
            prodNames.productNames.remove(indexOfContent);
          }
        }
      }
    }
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
