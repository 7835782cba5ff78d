package com.valtevik.positron.core.actions.types;

import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.AUDIENCE_MODEL_ELEMENT_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.AUDIENCE_PARAM_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.CONFIG_FILE_FALLBACK_CONTENT;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DOC_DRAFT_CONFIG_FILE_EXTENSION;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DOC_DRAFT_GENERATION_CONFIGURATION_FRAMEWORK_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DOC_DRAFT_GENERATION_CONFIGURATION_TEMPLATE_FILE;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DRAFT_CONTEXT_MODEL_ELEMENT_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DRAFT_CONTEXT_PARAM_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.DRAFT_SUMMARY_MODEL_ELEMENT;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.HREF_ATTRIBUTE;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.IMAGE_HREFS_PARAM_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.IMAGE_MODEL_ELEMENT;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.SIMILAR_TOPIC_MODEL_ELEMENT_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.SIMILAR_TOPIC_PARAM_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.USER_INSTRUCTIONS_MODEL_ELEMENT_NAME;
import static com.valtevik.positron.core.actions.types.PositronDocDraftConstants.USER_INSTRUCTION_MODEL_ELEMENT_NAME;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;
import com.valtevik.positron.utilities.json.ActionParam;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ro.sync.basic.io.IOUtil;
import ro.sync.util.editorvars.EditorVariables;

/**
 * The pseudo-action used for generating a documentation draft.
 */
public class PositronDocumentationDraftAction extends PositronAIActionBase {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PositronDocumentationDraftAction.class.getName());

  /**
   * Constant for the XML declaration node name used in cleaning the serialized
   * content of nodes.
   */
  private static final String XML_DECLARATION = "xml-declaration";
  
  /**
   * With this parser feature on, any content that declares a DOCTYPE fails to parse with a
   * SAXException. Such content is then reported through the generic processing error, not through
   * the wrong-editor dialog.
   */
  private static final String HTTP_APACHE_ORG_XML_FEATURES_DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";

  /**
   * The name of the attribute used to decide whether related content from project
   * should be passed as context.
   */
  private static final String USE_RELATED_CONTENT_FROM_PROJECT = "use-related-content-from-project";

  /**
   * The model document.
   */
  private Document docDraftModel;

  /**
   * Document creation service.
   */
  protected IDocumentCreator documentCreator;
  
  /**
   * Ctor.
   * 
   * @param actionInteractor           Interacts with the parent action.
   * @param completionProvider         Provides the completion details.
   * @param messagePresenter           Presents messages to the user.
   * @param chatInteractor             Allows interacting with the AI chat.
   * @param operationSemaphoreHandler         Marks the completion ongoing status.
   * @param progressPresenter          Reports the status of the operation.
   * @param documentCreator            Document creation service.
   */
  public PositronDocumentationDraftAction(
      BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider completionProvider,
      MessagePresenter messagePresenter,
      ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter progressPresenter,
      IDocumentCreator documentCreator) {
    super(
        actionInteractor,
        completionProvider,
        messagePresenter,
        chatInteractor,
        operationSemaphoreHandler,
        progressPresenter);
    this.documentCreator = documentCreator;
  }

  /**
   * The parsed model is stored in docDraftModel, which every later step of the action reads.
   * Content is accepted only when the editor's document type is the doc-draft framework. Any other
   * editor gets the InvalidFileUsedForDocDraftConfigurationException cause, which
   * treatUsableContentProcessingException recognises and answers by offering to create a model
   * file.
   */
  @Override
  protected void processUsableContent(String content) throws UsableContentProcessingException {
    // Check if the document type has the
    // documentation draft generation framework name.
    Optional<String> frameworkName = completionInserter.getDocumentTypeName();
    // An empty Optional, meaning no detected document type, counts as "not a config file".
    boolean isDocDraftConfigFile = 
        frameworkName.isPresent() &&
        frameworkName.get().equals(DOC_DRAFT_GENERATION_CONFIGURATION_FRAMEWORK_NAME);
    if (isDocDraftConfigFile) {
      // There is a usable content. Try to convert it into an XML document.
      try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // If the parser does not support this feature, this throws ParserConfigurationException,
        // which is wrapped below like any parse error.
        docBuilderFactory.setFeature(HTTP_APACHE_ORG_XML_FEATURES_DISALLOW_DOCTYPE_DECL, true);
        InputSource inputSource = new InputSource(new StringReader(content));
        docDraftModel = docBuilderFactory.newDocumentBuilder().parse(inputSource);
        Element documentElement = docDraftModel.getDocumentElement();
        // Merges adjacent text nodes so that isEmptyNode sees whitespace-only content as a single
        // text child.
        documentElement.normalize();
        // Conversion successful, so the content is well-formed and XML based.
        return;
      } catch (IOException | ParserConfigurationException | SAXException ex) {
        // The cause is the parser exception, not the wrong-editor marker, so the base class
        // handles it.
        throw new UsableContentProcessingException(ex);
      }
    }
    throw new UsableContentProcessingException(new InvalidFileUsedForDocDraftConfigurationException());
  }

  /**
   * Builds the optional summary message first, then the instructions message. Only the first
   * <draft-summary> and the first <instructions> in document order are used, at any depth.
   */
  @Override
  protected List<Message> createRequestMessage() throws RequestMessagesCreationException {
    List<Message> messages = new ArrayList<>();
    // Add message only if there is a summary draft.
    NodeList draftSummaryNodeList = docDraftModel.getElementsByTagName(DRAFT_SUMMARY_MODEL_ELEMENT);
    if (draftSummaryNodeList.getLength() > 0) {
      String draftSummaryText = serializeNodeContent(draftSummaryNodeList.item(0));
      if (!draftSummaryText.isBlank()) {
        messages.add(new Message(RoleType.USER, new MessageTextContent(draftSummaryText)));
      }
    }
    NodeList instructionsNodeList = docDraftModel.getElementsByTagName(USER_INSTRUCTIONS_MODEL_ELEMENT_NAME);
    if (instructionsNodeList.getLength() > 0) {
      Node instructionsNode = instructionsNodeList.item(0);
      // Only a missing child or a single blank text child counts as empty. An <instructions>
      // holding child elements whose content is all blank, as in the fallback content, passes this
      // check but adds no message.
      if (isEmptyNode(instructionsNode)) {
        throw new RequestMessagesCreationException("The <instructions> element must not be empty.");
      }
      addInstructionsMessage(messages, instructionsNode);
      return messages;
    } else {
      throw new RequestMessagesCreationException("The <instructions> element is required.");
    }
  }

  /**
   * Create the instructions message from its components.
   * 
   * @param messages         List of messages.
   * @param instructionsNode The instructions parent node.
   * 
   * @throws RequestMessagesCreationException If an error occurs.
   */
  private static void addInstructionsMessage(List<Message> messages, Node instructionsNode)
      throws RequestMessagesCreationException {
    List<MessageContent> contents = new ArrayList<>();
    NodeList childNodes = instructionsNode.getChildNodes();
    int noOfChildren = childNodes.getLength();
    // Only direct children are read. Text, comment and other element children are skipped.
    // Instruction text and image attachments stay in document order inside one multi-part user
    // message.
    for (int i = 0; i < noOfChildren; i++) {
      Node node = childNodes.item(i);
      String nodeName = node.getNodeName();
      if (USER_INSTRUCTION_MODEL_ELEMENT_NAME.equals(nodeName)) {
        String nodeContent = serializeNodeContent(node);
        if (!nodeContent.isBlank()) {
          contents.add(new MessageTextContent(nodeContent));
        }
      } else if (IMAGE_MODEL_ELEMENT.equals(nodeName)) {
        Element item = (Element) node;
        String href = item.getAttribute(HREF_ATTRIBUTE);
        // Blank hrefs are skipped. A failure reading any one image aborts the whole request and
        // keeps only the IOException message.
        if (!href.isBlank()) {
          try {
            contents.add(MessageAttachmentUtils.createImageAttachmentMessageContent(href));
          } catch (IOException e) {
            throw new RequestMessagesCreationException(e.getMessage());
          }
        }
      }
    }
    if (!contents.isEmpty()) {
      messages.add(new Message(RoleType.USER, contents));
    }
  }

  /**
   * Check if the given node does not have children or if it has, if the content
   * is blank.
   * 
   * @param node The given node.
   * 
   * @return <code>true</code> if the node is blank; <code>false</code> otherwise.
   */
  private static boolean isEmptyNode(Node node) {
    // Example: "<instructions>  </instructions>" is empty.
    // "<instructions><instruction/></instructions>" is not, and neither is one holding only a
    // comment.
    return !node.hasChildNodes() || 
        node.getChildNodes().getLength() == 1 && 
        node.getFirstChild().getNodeType() == Node.TEXT_NODE &&
        node.getFirstChild().getTextContent().isBlank();
  }

  /**
   * Serialize the content of the given node.
   * 
   * @param node The given node.
   * 
   * @return The serialized inner XML for the node.
   */
  private static String serializeNodeContent(Node node) {
    // Returns inner XML, so markup inside the node is kept. For example, "<instruction>Use
    // <b>bold</b></instruction>" yields "Use <b>bold</b>". Each child is written separately, which
    // is why the XML declaration must be turned off; otherwise it would be prefixed to every
    // child.
    StringBuilder content = new StringBuilder();
    // Get the Document owner for the given node.
    DOMImplementationLS lsImpl = (DOMImplementationLS) node.getOwnerDocument().getImplementation().getFeature("LS", "3.0");
    // Create serializer.
    LSSerializer lsSerializer = lsImpl.createLSSerializer();
    // Configure the serializer.
    DOMConfiguration config = lsSerializer.getDomConfig();
    // Remove XML declaration.
    config.setParameter(XML_DECLARATION, false); 
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      // Write the content of the node.
      content.append(lsSerializer.writeToString(children.item(i)));
    }
    return content.toString();
  }

  /**
   * Returns false when there is no <draft-summary> or no attribute. Boolean.parseBoolean accepts
   * only "true", ignoring case, so a value such as "yes" also gives false.
   */
  @Override
  protected boolean shouldCallReferencedFunctions() {
    // Use the value of the 'use-related-content-from-project' attribute for the
    // '<draft-summary> element to check if related content from project should be
    // sent.
    boolean shouldCallReferencedFunctions = false;
    NodeList draftSummaryNodeList = 
        docDraftModel.getElementsByTagName(DRAFT_SUMMARY_MODEL_ELEMENT);
    if (draftSummaryNodeList.getLength() > 0) {
      NamedNodeMap attributes = draftSummaryNodeList.item(0).getAttributes();
      if (attributes.getLength() > 0) {
        Node useProjectContent = attributes.getNamedItem(USE_RELATED_CONTENT_FROM_PROJECT);
        if (useProjectContent != null) {
          shouldCallReferencedFunctions = Boolean.parseBoolean(useProjectContent.getNodeValue());
        }
      }
    }
    return shouldCallReferencedFunctions;
  }

  /**
   * Only parameters listed in params are expanded, and names this action does not know are
   * ignored. A blank value leaves its key out of the map entirely, rather than mapping it to an
   * empty string.
   */
  @Override
  protected Map<String, String> getExpandedActionSpecificParms(List<ActionParam> params)
      throws ActionSpecificParamsExpandingException {
    Map<String, String> actionSpecificParams = new HashMap<>();
    for (ActionParam param : params) {
      switch (param.getName()) {
        case DRAFT_CONTEXT_PARAM_NAME:
          String draftContextValue = getSerializedContentValueForParamName(DRAFT_CONTEXT_PARAM_NAME);
          if (!draftContextValue.isBlank()) {
            actionSpecificParams.put(DRAFT_CONTEXT_PARAM_NAME, draftContextValue);
          }
          break;
        case AUDIENCE_PARAM_NAME:
          String audienceValue = getSerializedContentValueForParamName(AUDIENCE_PARAM_NAME);
          if (!audienceValue.isBlank()) {
            actionSpecificParams.put(AUDIENCE_PARAM_NAME, audienceValue);
          }
          break;
        case IMAGE_HREFS_PARAM_NAME:
          // Expand the value of the parameter by adding the href attributes values as text
          // values, separated by comma.
          NodeList images = docDraftModel.getElementsByTagName(IMAGE_MODEL_ELEMENT);
          // Collects every <image> in the model, at any depth, not only the direct children of
          // <instructions>.
          if (images.getLength() > 0) {
            expandImageHrefs(images, actionSpecificParams);
          }
          break;
        case SIMILAR_TOPIC_PARAM_NAME:
          try {
            // An IOException while reading the referenced topic aborts the expansion of all
            // parameters.
            String similarTopicContent = getSimilarTopicContent();
            if (!similarTopicContent.isBlank()) {
              actionSpecificParams.put(SIMILAR_TOPIC_PARAM_NAME, 
                  "The generated DITA XML documentation topic should resemble the following structure:\n" + 
                  similarTopicContent + "\n\n" +
                  "Refrain from using information from the previous structure example. Instead use it to see how we structure out content," +
                  " how we use DITA markup, and what tone and style we adopt.");
            }
          } catch (IOException e) {
            throw new ActionSpecificParamsExpandingException(e);
          }
          break;
        default:
          break;
      }
    }
    return actionSpecificParams;
  }

  /**
   * Expand 'img-hrefs' parameter.
   * 
   * @param images           Images nodes.
   * @param actionSpecificParams The map.
   */
  private void expandImageHrefs(NodeList images, Map<String, String> actionSpecificParams) {
    // Example: hrefs "a.png" and "b.png" give "a.png, b.png". A single image with an empty href,
    // as in the fallback content, gives "" and the key is not added.
    StringBuilder sb = new StringBuilder();
    int length = images.getLength();
    for (int i = 0; i < length; i++) {
      Element element = (Element) images.item(i);
      String srcAttrVal = element.getAttribute(HREF_ATTRIBUTE);
      sb.append(srcAttrVal);
      if (i < length - 1) {
        sb.append(", ");
      }
    }
    String hrefs = sb.toString();
    if (!hrefs.isBlank()) {
      actionSpecificParams.put(
          IMAGE_HREFS_PARAM_NAME, 
          "The values used for the href attributes of the image references, from the first attached image to the last one, must be the following: "
          + hrefs);
    }
  }

  /**
   * Get the content from the referenced topic.
   * 
   * @return The content as a string.
   * 
   * @throws IOException If a read / file does not exist exception occurs.
   */
  String getSimilarTopicContent() throws IOException {
    // Uses only the first <similar-topic>. A missing element, a blank href or a null read result
    // all yield "", which the caller treats as "do not add".
    String content = null;
    NodeList nodeList = docDraftModel.getElementsByTagName(SIMILAR_TOPIC_MODEL_ELEMENT_NAME);
    if (nodeList.getLength() > 0) {
      Element element = (Element) nodeList.item(0);
      String srcAttrVal = element.getAttribute(HREF_ATTRIBUTE);
      if (!srcAttrVal.isBlank()) {
        StringBuilder text = new StringBuilder();
        for (MessageContent part : MessageAttachmentUtils.getTextContent(srcAttrVal, null)) {
          if (part instanceof MessageTextContent) {
            text.append(((MessageTextContent) part).getText());
          }
        }
        content = text.toString();
      }
    }
    return content != null ? content : "";
  }

  /**
   * Get the serialized inner XML value for the given parameter name.
   * 
   * @param paramName The parameter which requires expanding.
   * 
   * @return The serialized inner XML value of the element.
   */
  private String getSerializedContentValueForParamName(String paramName) {
    // A parameter name not handled here leaves the element name empty. No element can have an
    // empty name, so the result is "".
    String value = "";
    String modelElementName = "";
    switch (paramName) {
      case DRAFT_CONTEXT_PARAM_NAME:
        modelElementName = DRAFT_CONTEXT_MODEL_ELEMENT_NAME;
        break;
      case AUDIENCE_PARAM_NAME:
        modelElementName = AUDIENCE_MODEL_ELEMENT_NAME;
        break;
      default:
        break;
    }
    NodeList nodeList = docDraftModel.getElementsByTagName(modelElementName);
    if (nodeList.getLength() > 0) {
      value = serializeNodeContent(nodeList.item(0));
    }
    return value;
  }

  /**
   * Only the wrong-editor cause gets this dialog. Every other cause goes to the base class.
   * Cancel, or a null documentCreator, ends the action with no further effect.
   */
  @Override
  protected void treatUsableContentProcessingException(UsableContentProcessingException e) {
    // Check the cause of the exception.
    if (e.getCause() instanceof InvalidFileUsedForDocDraftConfigurationException) {
      handleActionStoppedPrematurely();
      MessagePresenter.MessageDialogResult result = 
          messagePresenter.showOKCancelInfoMessageDialog(
              "Generate Documentation Draft",
              TRANSLATOR.getTranslation("Doc_draft_invoked_on_wrong_editor_dlg_message"),
              TRANSLATOR.getTranslation("Create_doc_draft_model_file"),
              TRANSLATOR.getTranslation("Close"));
      if (result == MessagePresenter.MessageDialogResult.OK_PRESSED && documentCreator != null) {
        String editorContent;
        try {
          // The template is read from the doc-draft framework's templates folder. If reading it
          // fails, the built-in fallback content is used, so the user still gets a model file.
          String configTemplateFileLocation = EditorVariables.expandEditorVariables(
              "${frameworkDir(" + DOC_DRAFT_GENERATION_CONFIGURATION_FRAMEWORK_NAME + ")}/templates/" + DOC_DRAFT_GENERATION_CONFIGURATION_TEMPLATE_FILE, null);
          editorContent = IOUtil.readFile(new File(configTemplateFileLocation), "UTF-8");
        } catch (IOException ex) {
          LOGGER.warn("Could not read the template file for documentation drafting configuration. Using fallback content.");
          editorContent = CONFIG_FILE_FALLBACK_CONTENT;
        }
        // Opens a new editor with an "xml" extension and the text/xml content type, filled with
        // the template text.
        documentCreator.createNewEditor(DOC_DRAFT_CONFIG_FILE_EXTENSION, "text/xml", editorContent);
      }
    } else {
      super.treatUsableContentProcessingException(e);
    }
  }
}
