package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ResolveReferenceFunctionSignature;
import com.valtevik.positron.utilities.functions.XMLElement;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLInfo;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.dita.ContextKeyManager;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.reference.keyref.KeyInfo;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorDocumentProvider;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 Resolves content references.
 */
public class ResolveReferenceFunctionExecutor implements FunctionExecutor {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ResolveReferenceFunctionExecutor.class);

  /**
   * Keys for messages that we send back to the AI.
   */
  private static final String COULD_NOT_EXPAND_REF = "Could not expand reference";
  /**
   * These texts are returned to the model as the function result, not shown as errors.
   */
  private static final String COULD_NOT_FIND_REF_ATTR = "Could not find reference attribute";
  private static final String PARAM_NOT_PROPERLY_PASSED = "XML element content was not properly passed to function";
  
  /**
   * Some attributes that can be resolved.
   */
  private static final String CLASS_ATTR_NAME = "class";
  /**
   * A keyref is only expanded when a class attribute is also present, because the class value
   * selects the content from the key.
   */
  private static final String KEYREF_ATTR_NAME = "keyref";
  private static final String CONKEYREF_ATTR_NAME = "conkeyref";
  private static final String CONREF_ATTR_NAME = "conref";

  /**
   * Function definition descriptor.
   */
  private ResolveReferenceFunctionSignature functionDef = new ResolveReferenceFunctionSignature();

  /**
   * Static content to sorround an element as a topic.
   * We will inserta passed XML element into this content to process it for resolving purposes.
   */
  private static final String DITA_TOPIC_PREFIX = 
      "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n" + 
      "<topic id=\"topicId\">\n" + 
      "<body>";
  /**
   * The passed element must end up as the first child of body. execute() reads it from that
   * position.
   */
  private static final String DITA_TOPIC_SUFFIX = "</body>\n" + 
      "</topic>";

  @Override
  public Object execute(
      String toolId,
      Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Resolve references: " + arguments);
    }

    String toRet = null;
    // Arguments must be an XMLElement or null. Any other type throws ClassCastException.
    XMLElement elem = (XMLElement) arguments;
    if(elem != null && elem.xmlElement != null) {
      String elemContent = elem.xmlElement;

      if (log.isDebugEnabled()) {
        log.debug("Resolve references for XML element: " + elemContent);
      }
      try {
        // The editor location is also used as the base URL of the built document, so relative
        // references resolve against the open file. It is null when no editor is open.
        PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
        // The editor from the main editing area
        WSEditor currentEditor = pw.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
        // Verify if the current editor should be ignored from ai
        // Then the actual referred should also be ignored
        AiIgnoreManager aiIgnoreChecker  = AiIgnoreManagerProvider.getAiIgnoreChecker();
        // If the open file is excluded by .aiignore, nothing referenced from it is resolved
        // either. Without an ignore manager, no check is made.
        if (currentEditor != null && aiIgnoreChecker != null) {
          URL editorLocation = currentEditor.getEditorLocation();
          boolean ignoredFromAiIgnoreFile = aiIgnoreChecker.isIgnoredFromAiIgnoreFile(editorLocation);
          if (ignoredFromAiIgnoreFile) {
            return MessageFormat.format(
                Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"), 
                URLUtil.filterPasswords(editorLocation.toExternalForm()));
          }
        }
        // Create a new author document from the constructed topic string.
        // We still intend on resolving content, even if the current file itself is not readable by SDK (e.g. not a DITA file)
        AuthorDocumentProvider docProvider = 
            PluginWorkspaceProvider.getPluginWorkspace().createAuthorDocumentProvider(
                currentEditor != null ? currentEditor.getEditorLocation() : null , 
                    new StringReader(createTopicContent(elemContent)), 
                    true);

        // Get the root element of the author document.
        AuthorDocumentController docController = docProvider.getAuthorDocumentController();
        AuthorElement rootElement = docController.getAuthorDocumentNode().getRootElement();

        // Navigate to the body, and getting the first element in the body,
        // as the first element will contain the attribute we will resolve.
        AuthorElement body = (AuthorElement) rootElement.getContentNodes().get(0);
        // The body is taken as the root's first child, which holds because the topic wrapper opens
        // body directly inside topic.
        List<AuthorNode> bodyChildren = body.getContentNodes();

        // An empty body means the passed content produced no nodes, e.g. an empty string.
        if(!bodyChildren.isEmpty()) {
          AuthorNode refChild = bodyChildren.get(0);
          // Only the first body child is considered, and any siblings are ignored. A leading text
          // node is reported as improperly passed.
          if(refChild instanceof AuthorElement) {
            toRet = expandContentOfElement(docController, refChild);
          } else {
            toRet = PARAM_NOT_PROPERLY_PASSED;
          }
        } else {
          toRet = PARAM_NOT_PROPERLY_PASSED;
        }
      } catch (IOException | BadLocationException e) {
        // The failure is logged and its message returned as text, so the call does not fail.
        log.error(e.getMessage(), e);
        toRet = "Could not resolve reference because:" + e.getMessage();
      }
    } else {
      toRet = PARAM_NOT_PROPERLY_PASSED;
    }

    return toRet;
  }

  /**
   * Creates the DITA topic content surrounding the element from the passed value.
   * 
   * @param elemContent Element to be placed in a container topic.
   * 
   * @return The DITA topic string with the given element into it.
   */
  static String createTopicContent(String elemContent) {
    // elemContent is inserted without escaping, so it must be a well-formed XML fragment.
    // Otherwise parsing the topic fails.
    return DITA_TOPIC_PREFIX + 
        elemContent + 
        DITA_TOPIC_SUFFIX;
  }

  /**
   * Expand the content of an element.
   * 
   * @param docController Document controller.
   * @param refChild Element to be expanded.
   * 
   * @return Expanded element.
   * @throws BadLocationException A bad position in a document model is referenced.
   */
  private static String expandContentOfElement(
      AuthorDocumentController docController,
      AuthorNode refChild) throws BadLocationException {
    // Returned when the element has neither a content reference nor a usable key reference.
    String toRet = COULD_NOT_FIND_REF_ATTR;

    AuthorElement refElement = (AuthorElement) refChild;

    // Content references take precedence. An element with both conref and keyref is expanded as a
    // conref.
    if (hasContentReference(refElement)) {
      toRet = expandConref(docController, refElement);
    } else if (hasKeyReference(refElement)) {
      toRet = expandKeyref(refElement);
    }

    return toRet;
  }

  /**
   * Check if an element has a content reference.
   * 
   * @param element Element to check.
   * 
   * @return <code>true</code> if the element has a content reference.
   */
  private static boolean hasContentReference(AuthorElement element) {
    return element.getAttribute(CONREF_ATTR_NAME) != null || 
        element.getAttribute(CONKEYREF_ATTR_NAME) != null;
  }

  /**
   * Checks if an element has a key reference.
   * 
   * @param element Element to check.
   * 
   * @return <code>true</code> if the element has a key reference.
   */
  private static boolean hasKeyReference(AuthorElement element) {
    return element.getAttribute(KEYREF_ATTR_NAME) != null && 
        element.getAttribute(CLASS_ATTR_NAME) != null;
  }

  /**
   * Expands an element referenced by conref or conkeyref.
   * 
   * @param docController The document controller.
   * @param refElement The element we want to expand.
   * 
   * @return The expanded content.
   * @throws BadLocationException A bad position in a document model is referenced.
   */
  private static String expandConref(AuthorDocumentController docController, AuthorElement refElement)
      throws BadLocationException {
    String response = COULD_NOT_EXPAND_REF;
    // This relies on the referenced content being the first child of the referencing element in
    // the built document.
    List<AuthorNode> refNodes = refElement.getContentNodes();
    if(!refNodes.isEmpty()) {
      AuthorNode referenceNode = refNodes.get(0);
      // The referenced node's base URL is its source file, which is checked against .aiignore
      // before any content is serialized.
      String aiIgnoreResponseForResource = getAiIgnoreResponseForResource(referenceNode.getXMLBaseURL());
      if (aiIgnoreResponseForResource != null) {
        response = aiIgnoreResponseForResource;
      } else {
      
        // The range excludes the node's own start and end markers. For example, start 10 and end
        // 15 serialize offsets 11 to 14, while start 10 and end 11 leave nothing inside, so
        // COULD_NOT_EXPAND_REF is kept.
        if(referenceNode instanceof AuthorElement
            && (referenceNode.getStartOffset() + 1 < referenceNode.getEndOffset())) {
          response = docController.serializeFragmentToXML(docController.createDocumentFragment(referenceNode.getStartOffset()+1, referenceNode.getEndOffset()-1));
        }
      }
    }
    return response;
  }

  /**
   * Expands a key reference.
   * 
   * @param refElement The key reference we want to resolve.
   * 
   * @return The expanded content of the key reference
   */
  private static String expandKeyref(AuthorElement refElement) {
    String toRet = null;
    // hasKeyReference guarantees that this attribute exists.
    String keyrefValue = refElement.getAttribute(KEYREF_ATTR_NAME).getValue();
    if (keyrefValue != null && keyrefValue.length() > 0) {
      URL contextURL = refElement.getXMLBaseURL();
      LinkedHashMap<String, KeyInfo> keys = DITAAccess.getKeys(
          contextURL, 
          ContextKeyManager.getDefault()
          );
      // The keyref is rewritten using the key scopes of its context, so the lookup below uses the
      // scope-qualified key name.
      keyrefValue = DITAAccess.rewriteKeyref(
          DITAAccess.getURLKeyScopeContexts(contextURL, ContextKeyManager.getDefault()), 
          keys, 
          refElement, 
          keyrefValue);
      KeyInfo keyInfo = keys.get(keyrefValue);
      if(keyInfo != null && keyInfo.getMetaContentProvider() != null) {
        toRet = resolveContentFromKeyInfo(refElement, keyInfo);
      }
    }
    // Any failure to resolve, including an empty keyref or an unknown key, ends as
    // COULD_NOT_EXPAND_REF.
    return toRet != null ? toRet : COULD_NOT_EXPAND_REF;
  }

  /**
   * Resolve the provided reference element using the provided information regarding keys scope.
   * 
   * @param refElement Element to be resolved.
   * @param keyInfo Information of the keys scope where the element is found.
   * @return The resolved topic element.
   */
  private static String resolveContentFromKeyInfo(AuthorElement refElement, KeyInfo keyInfo) {

    String resolvedContent = null;
    
    // If AI ignore is configured check if key reference is hidden or not.
    // For example, the reference will be hidden via a .aiignore file serving the purpose of a white list
    // the content behind resource will be hidden if the resource wich contains the references is marked as not accessible via a .aiignore file
    URL definitionLocation = cleanURL(keyInfo.getDefinitionLocation());
    // Both locations are cleaned the same way, so that comparing them and checking them against
    // .aiignore depends only on the file address.
    URL hrefLocation = cleanURL(keyInfo.getHrefLocation());
        
    // The locations differ only when the key definition points elsewhere through an href. A key
    // with inline content has equal locations.
    boolean isKeydefWithHref = !Equaler.verifyEquals(hrefLocation, definitionLocation);
    
    // Check in case of direct key contents
    String aiIgnoreResponseForKeyDefintionLocation = getAiIgnoreResponseForResource(definitionLocation);
    boolean blockedDueToDefintionLocation = aiIgnoreResponseForKeyDefintionLocation != null;
    
    // Check in case of keys via href.
    String aiIgnoreResponseForKeyHrefLocation = null;
    // If content extraction was not blocked and we have a key via href, do extra check for content location (via href)
    if (!blockedDueToDefintionLocation && isKeydefWithHref) {
      // A block on the definition location takes precedence, so the href location is checked only
      // when the definition is allowed.
      aiIgnoreResponseForKeyHrefLocation = getAiIgnoreResponseForResource(hrefLocation);
    }
    
    // If it was blocked build response with the blocked.
    // Case in which the content behind references should not be resolved.
    if (blockedDueToDefintionLocation) {
      resolvedContent = aiIgnoreResponseForKeyDefintionLocation;
    } else if (aiIgnoreResponseForKeyHrefLocation != null) {
      resolvedContent = aiIgnoreResponseForKeyHrefLocation;
    } else {
      // If we do not have restrictions specified via a .aiignore file we to not restrict content.
      String classValue = refElement.getAttribute(CLASS_ATTR_NAME).getValue();
      // The class attribute is non-null here, as required by hasKeyReference.
      resolvedContent = keyInfo.getMetaContentProvider().getContent(classValue);
    }
    return resolvedContent;
  }

  /**
   * Clean up given url by removing parameters and ref on it.
   * @param url based on which we create a clean address.
   * @return cleaned version of given url.
   */
  private static URL cleanURL(URL url) {
    try {
      URLInfo urlInfo = new URLInfo(url);
      return urlInfo.getURL(false, false, false);
    } catch (MalformedURLException e) {
      if(log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }
    // A URL that cannot be parsed is returned unchanged and is checked as is.
    return url;
  }
  
  /**
   * Verifies if given URL is configured in the white list to not be send to AI.
   * @param resource The resource to check.
   * @return response to send back for given resource after it was blocked.
   *         <code>null</code> if the resource is ai accessible.
   */
  private static String getAiIgnoreResponseForResource(URL resource) {
    // A null resource or a missing ignore manager counts as AI-accessible.
    if (resource != null) {
      AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
      if (aiIgnoreChecker != null) {
        boolean ignoredFromAiIgnoreFile = aiIgnoreChecker.isIgnoredFromAiIgnoreFile(resource);
        
        if (ignoredFromAiIgnoreFile) {
          return MessageFormat.format(
              Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"), 
              URLUtil.filterPasswords(resource.toExternalForm()));
        }
      }
    }
    
    return null;
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.DISCARD_ALL_CALLS;
  }
}
