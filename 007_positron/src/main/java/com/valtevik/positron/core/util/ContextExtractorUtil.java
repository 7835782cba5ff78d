package com.valtevik.positron.core.util;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.attach.ImageAttachmentsFilter;
import com.valtevik.positron.core.util.attach.InvalidAttachmentException;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelper;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;
import com.valtevik.positron.utilities.json.AdditionalInfo;
import com.valtevik.positron.utilities.json.InputContext;
import com.valtevik.positron.utilities.json.InputType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * This is an utility class that helps computing the context for an AI operation.
 * 
 *
 */
public class ContextExtractorUtil {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ContextExtractorUtil.class);
  
  /**
   * Variable template.
   */
  private static final String ATTACHMENT_VAR_TEMPLATE = "${attach(%s)}";
 
  private static final  Translator I18N = Translator.getInstance(); 

  /**
   * Private constructor to rule out instantiation
   */
  private ContextExtractorUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }


  /**
   * Obtain the related information to an AI operation.
   * 
   * @param details               - details about the action.
   * @param prefixExtractor       - extractor for the input prompt/context
   * @param imagesReaderFactory   - a helper for images.
   * @param authorDocumentControllerCreator    - creator for AuthorDocumentController that helps with the computation (maybe the action
   *                              needs to be applied on a read-only file).
   * @param hrefInfoResolver      - resolver for the HrefInformation of an element (maybe the action
   *                              needs to be applied on an image)
   * 
   * @return The extracted text.
   * @throws CannotComputeCompletionDetailsException - Problem computing the details of the operation.
   * @throws BadLocationException      - problem while extracting context.
   * @throws OperationCancelledByAiIgnoreException - The operation was not completed 
   *         because of AIIgnore limitations.
   */
  public static ContextInfo computeContext(
      AIActionDetails details, 
      DocumentContentInteractor prefixExtractor,
      ImageAttachmentsFilter imagesReaderFactory,
      AuthorDocumentModelCreator authorDocumentControllerCreator,
      HrefInfoResolver hrefInfoResolver) throws CannotComputeCompletionDetailsException, BadLocationException, OperationCancelledByAiIgnoreException {
    
    ContextInfo contextInfo = null;


    // Without an extractor there is no open document. Only a SHOW_RESPONSE action with no input
    // type can go on, and it gets the empty context; every other action fails here.
    if (prefixExtractor != null) {
      contextInfo = getTextToProcessInternal(details, prefixExtractor, imagesReaderFactory, 
          authorDocumentControllerCreator, hrefInfoResolver);
      
      // The selection check runs only on context taken from a document. The empty context from the
      // branch below never reaches it.
      handleActionsThatRequireSelection(details, contextInfo);
      
    } else {
      if (ActionType.SHOW_RESPONSE == details.getComputedType() && details.getInputType() == null){
        // Show response type and no document
        contextInfo = ContextInfo.EMPTY_CONTEXT_INFO;
      } else {
        throw new CannotComputeCompletionDetailsException(
            "Action only available when a document is open. Please open a document to use this feature.");
      }
    }
    return contextInfo;
  }

  /**
   * Handles certain operations that must be done based on the extracted context information.
   *  
   * @param details       Details about the action
   * @param contextInfo   Context information that should be used as input text
   * 
   * @throws CannotComputeCompletionDetailsException Thrown when the contextInfo is empty and the action
   *                                                 requires as input an edited document.
   */
  private static void handleActionsThatRequireSelection(AIActionDetails details,
      ContextInfo contextInfo) throws CannotComputeCompletionDetailsException {
    // Actions that can only work with selection
    boolean isActionThatRequiresSelection = isActionThatRequiresSelection(details);

    // An empty context is an error only for actions that need editor input. Chat messages, the
    // instruction-based rewrite, schema-aware inserts and actions with input context NONE go on
    // with empty content.
    if (contextInfo.isEmpty() && isActionThatRequiresSelection) {
      
      throw new CannotComputeCompletionDetailsException(
          "There is no selection in the editor. Please select text before invoking the action."
          );
    }
  }

  /**
   * @return <code>true</code> if the AI action described by these details requires an edited document (and in turn selection).
   */
  private static boolean isActionThatRequiresSelection(AIActionDetails details) {
    String actionId = details.getId();
    
    // A null id does not count as a chat message, so such an action still needs a selection unless
    // its type or input context rules that out. Keep these id tests in step with the same tests in
    // getTextToProcessInternal.
    return (actionId == null || !actionId.startsWith("pseudoaction.chat.message"))
        && !"pseudoaction.copilot.rewrite.content.based.on.instructions".equals(actionId)
        && details.getComputedType() != ActionType.INSERT_SCHEMA_AWARE
        && details.getInputContext() != InputContext.NONE;
  }

  /**
   * Obtain the text to process from the user selection / cursor position.
   * <p>
   * <strong>NOTE:</strong>Do not call directly; please call the static {@code computeContext()} version.
   * 
   *
   * @param details                 - Details of the action
   * @param prefixExtractor         - an extractor for the input prompt/context
   * @param imagesReaderFactory     - a helper for obtaining images.
   * @param authorDocumentControllerCreator - creator for AuthorDocumentController needed when computing the input 
   *                                  (because the action needs to be computed on a read-only file).
   * @param hrefInfoResolver      - resolver for the HrefInformation of an element (maybe the action
   *                              needs to be applied on an image)
   * 
   * @return The extracted text.
   * @throws CannotComputeCompletionDetailsException - Problem computing the details needed for the operation. For example
   *  the action is not applied on an image (or images).
   * @throws BadLocationException      - Context information cannot be extracted.
   * @throws OperationCancelledByAiIgnoreException - The operation was not completed 
   *         because of AIIgnore limitations.
   */
  private static ContextInfo getTextToProcessInternal(
      AIActionDetails details,
      DocumentContentInteractor prefixExtractor, 
      ImageAttachmentsFilter imagesReaderFactory,
      AuthorDocumentModelCreator authorDocumentControllerCreator,
      HrefInfoResolver hrefInfoResolver) 
          throws CannotComputeCompletionDetailsException, BadLocationException, OperationCancelledByAiIgnoreException {
    ContextInfo toReturn = null;

    // A missing input type counts as markup, so the extracted text keeps its tags.
    boolean obtainEntireTextIncludingMarkup = 
        details.getInputType() == null 
          || details.getInputType() == InputType.MARKUP;
    
    ActionType actionType = details.getComputedType();
    // The type branches are tested before the chat id check, so a chat pseudo-action with one of
    // these types follows its type branch.
    if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == actionType) {
      toReturn = prefixExtractor.getCurrentContextInfo(obtainEntireTextIncludingMarkup, details.getInputContext());
      // With no selection or context, fall back to text computed from the caret. A
      // BadLocationException there is dropped and the context stays empty, so the selection check
      // in computeContext decides.
      if (toReturn.isEmpty()) {
        try {
          String usableContent = prefixExtractor.computePromptTextFromCaret(prefixExtractor.getCaretOffset()); 
          toReturn = new ContextInfo(
              usableContent, 
              prefixExtractor.getCaretOffset(), 
              prefixExtractor.getCaretOffset());
        } catch (BadLocationException e) {
          // Skip
        }
      }
    } else if (ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT == actionType) {
      try {
        // The text before the caret and the action's own context share a 6000-character budget.
        // For example, a context length of 1000 leaves 5000 characters.
        int maxNoOfChars = 6000 - details.getContextLength();
        toReturn = new ContextInfo(
            prefixExtractor.computeUserInputFromDocument(prefixExtractor.getCaretOffset(), maxNoOfChars),
            prefixExtractor.getCaretOffset(),
            prefixExtractor.getCaretOffset());
      } catch (BadLocationException e) {
        // Unlike the caret fallback above, a bad offset here stops the action.
        throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
      }
    } else if (ActionType.REPLACE_SELECTION_BASED_ON_IMAGE_ANALYSIS == actionType) {
      toReturn = getSelectedImageContextInfo(
          prefixExtractor, imagesReaderFactory,
          obtainEntireTextIncludingMarkup,
          authorDocumentControllerCreator,
          hrefInfoResolver);
    } else if (ActionType.GENERATE_DOCUMENTATION_DRAFT == actionType) {
      toReturn = prefixExtractor.getEntireDocumentContent(obtainEntireTextIncludingMarkup);
    } else if (ActionType.UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES == actionType) {
      toReturn = newContextWithImageAttachmentsAsEditorVariables(
          prefixExtractor, imagesReaderFactory,
          authorDocumentControllerCreator,
          hrefInfoResolver);
    } else if ((details.getId() != null && details.getId().startsWith("pseudoaction.chat.message")) 
        || "pseudoaction.copilot.rewrite.content.based.on.instructions".equals(details.getId())) {
      toReturn = prefixExtractor.getCurrentContextInfo(
          obtainEntireTextIncludingMarkup,
          details.getInputContext()
      );
    } else if (ActionType.SHOW_RESPONSE != actionType 
        && ActionType.INSERT_SCHEMA_AWARE != actionType
        && ActionType.REPLACE_SELECTION != actionType
        ) {
      toReturn = prefixExtractor.getCurrentContextInfo(
          obtainEntireTextIncludingMarkup,
          details.getInputContext()
      );
    } 
    else {
      toReturn = getInputContentFromActionDetails(details, prefixExtractor);
      
      // Null means there is no input_content property, or none of the listed types gave content.
      if(toReturn == null) {
        // No input content specified by the action, use the input context of the action.
        InputContext inputContext = details.getInputContext();
        if (inputContext == null && ActionType.INSERT_SCHEMA_AWARE == actionType) {
          // Default to the selection, falling back to the document.
          inputContext = InputContext.AUTO_SELECTION_DOCUMENT;
        }
        
        toReturn = prefixExtractor.getCurrentContextInfo(
            obtainEntireTextIncludingMarkup, 
            inputContext
        );
      }
    }
    
    return toReturn;
  }

  /**
   * Get the information about the selected images.
   * 
   * 
   * @param contentExtractor        - content extractor from the document.
   * @param imagesReaderFactory     - a helper for obtaining images.
   * @param authorDocModelCreator   - creator for AuthorDocumentController needed when computing the input 
   *                                  (because the action needs to be computed on a read-only file).
   * @param hrefInfoResolver        - resolver for the HrefInformation of an element.
   * 
   * @return The images content of the selection.
   * @throws CannotComputeCompletionDetailsException - Problem computing the information of the selected images.
   * @throws BadLocationException      - problem while extracting context.
   * @throws OperationCancelledByAiIgnoreException - The operation was not completed because of AIIgnore limitations.
   */
  private static ContextInfo getSelectedImageContextInfo(
      DocumentContentInteractor contentExtractor,
      ImageAttachmentsFilter imagesReaderFactory,
      boolean obtainEntireTextIncludingMarkup,
      AuthorDocumentModelCreator authorDocModelCreator,
      HrefInfoResolver hrefInfoResolver) 
          throws BadLocationException, CannotComputeCompletionDetailsException, OperationCancelledByAiIgnoreException {
    ContextInfo imageInfo = null;
    // Only the selection is parsed, so images outside it are ignored.
    ContextInfo contextInfo = contentExtractor.getCurrentContextInfo(
        obtainEntireTextIncludingMarkup, 
        InputContext.SELECTION
    );
    
    String originalUsableContent = contextInfo.getUsableContent();
    if (originalUsableContent != null && !originalUsableContent.isEmpty()) {
      try {
        // The selected text is parsed as a separate document at the editor location, and the image
        // reference is resolved from that document.
        AuthorDocumentModel documentModel = authorDocModelCreator.createDocumentModel( 
            contentExtractor.getEditorLocation(),
            new StringReader(originalUsableContent));
        
        // Only the first image found is used. Other images in the selection are neither attached
        // nor referenced.
        AuthorNode[] imageNodes = documentModel.getDocumentController().
            findNodesByXPath("//image", true, true, true);
        
        if (imageNodes.length > 0
            && (imageNodes[0] instanceof AuthorNode)) {
          HrefInfo hrefInformation = hrefInfoResolver.getHrefInformation(imageNodes[0]);
          Optional<URL> referenceURL = Optional.ofNullable(hrefInformation)
              .map(HrefInfo::getReferenceURL);
          
          if (referenceURL.isPresent()) {
            // The image must pass the attachment filter before the variable is built. An
            // InvalidAttachmentException thrown here stops the action.
            imagesReaderFactory.accept(referenceURL.get());
            
            // The prompt holds up to 500 characters before the caret, then the selection, then
            // "${attach(" with the cleaned URL and ")". The filter gets the full URL, but the
            // variable only shows the cleaned one.
            String usableContent = 
                contentExtractor.computeUserInputFromDocument(contentExtractor.getCaretOffset(), 500)
                + originalUsableContent 
                + String.format(ATTACHMENT_VAR_TEMPLATE, imagesReaderFactory.cleanSensitiveInfo(referenceURL.get()).toExternalForm());
            // The offsets stay those of the selection, not of the text with the prefix added.
            imageInfo = new ContextInfo(usableContent, contextInfo.getStartOffset(), contextInfo.getEndOffset());
          }
        }
      } catch (InvalidAttachmentException | AuthorOperationException e) {
        throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
      } catch (IOException e) {
        // A failure to parse the selection gives the same message as a selection with no image.
        throw new CannotComputeCompletionDetailsException(I18N.getTranslation("Action_works_only_with_selected_image"), e);
      }
    }

    // This is reached when the selection is empty, holds no image, or the image has no reference
    // URL.
    if (imageInfo == null) {
      // We do not have any images.
      throw new CannotComputeCompletionDetailsException(I18N.getTranslation("Action_works_only_with_selected_image"));
    }

    return imageInfo;
  }


  /**
   * Get the content from the AIActionDetails information (as described by the addtional_info input_content field).
   * 
   * @param details           - the details about the action.
   * @param prefixExtractor   - an extractor for document content.
   * @return the content extracted from the document, <code>null</code> if it is not specified.
   * 
   * @throws BadLocationException Content cannot be extracted.
   * @throws OperationCancelledByAiIgnoreException Content cannot be extracted because of AIIgnore settings.
   */
  private static ContextInfo getInputContentFromActionDetails(
      AIActionDetails details, 
      DocumentContentInteractor prefixExtractor) throws BadLocationException, OperationCancelledByAiIgnoreException {
    ContextInfo toReturn = null;
    AdditionalInfo additionalInfo = details.getAdditionalInfo();
    if (additionalInfo != null) {
      // The property is a comma-separated list, for example "selection, node". The entries are
      // tried in order and the first non-null result wins.
      String inputContentTypes = additionalInfo.getProperties().get("input_content");
      if (inputContentTypes != null && !inputContentTypes.isEmpty()) {
        // Extract input content from a list separated by commas.
        String[] inputTypes = inputContentTypes.split(",");
        
        // Same default as in getTextToProcessInternal: no input type means markup.
        boolean includeMarkup = details.getInputType() == null 
            || details.getInputType() == InputType.MARKUP;
        for (String inputType : inputTypes) {
          toReturn = getInputContentFromInputType(prefixExtractor, includeMarkup, inputType);
          if (toReturn != null) {
            // Go with the first one available.
            break;
          }
        }
        
      }
    }
    return toReturn;
  }

  /**
   * Get the content for one input type ("selection", "node" or "document").
   * 
   * @return the extracted content, <code>null</code> if not available or the type is unknown.
   */
  private static ContextInfo getInputContentFromInputType(DocumentContentInteractor prefixExtractor, boolean includeMarkup, String inputType)
      throws BadLocationException, OperationCancelledByAiIgnoreException {
    ContextInfo toReturn = null;
    // Entries are stripped, so spaces after commas are allowed. Matching is case-sensitive.
    if ("selection".equals(inputType.strip())) {
      // With no selection, "selection" gives null, so the next listed type is tried.
      if (prefixExtractor.hasSelection()) {
        toReturn = prefixExtractor.getCurrentContextInfo(
            includeMarkup,
            InputContext.SELECTION
        );
      }
    } else if ("node".equals(inputType.strip())) {
      toReturn = prefixExtractor.getCurrentNodeContent(includeMarkup);
    } else if ("document".equals(inputType.strip())) {
      toReturn = prefixExtractor.getEntireDocumentContent(includeMarkup);
    } else {
      // Unknown types are logged and skipped, not rejected.
      log.error("Unknown input type: '{}' ", inputType);
    }
    return toReturn;
  }


  /**
   * Extract characters from document and obtain the URLs for all document images. The image URLs 
   * are introduced in the left editor context as Oxygen editor variables.
   * 
   * @param contentExtractor        - content extractor from the document.
   * @param imagesReaderFactory     - a filter for the image attachments.
   * @param authorDocumentControllerCreator         - an object that helps with parsing the editor content.
   * @param hrefInfoResolver      - resolver for the HrefInformation of an element (maybe the action
   *                              needs to be applied on an image)
   * 
   * @return A new ContextInfo object with the images as editor variabes inserted in the left context.
   * 
   * @throws BadLocationException               - Reading document failed.
   * @throws OperationCancelledByAiIgnoreException - Context cannot be retrieved because of AIIgnore settings.
   */
  private static ContextInfo newContextWithImageAttachmentsAsEditorVariables(
      DocumentContentInteractor contentExtractor,
      ImageAttachmentsFilter imagesReaderFactory,
      AuthorDocumentModelCreator authorDocumentControllerCreator,
      HrefInfoResolver hrefInfoResolver) throws BadLocationException, OperationCancelledByAiIgnoreException{
    // The content is always taken with markup, whatever the action's input type, because it is
    // parsed as XML below.
    ContextInfo contextInfo = contentExtractor.getEntireDocumentContent(true);
    String usableContent = contextInfo.getUsableContent();
    if (usableContent != null && !usableContent.isEmpty()) {
      try {
        AuthorDocumentModel documentModel = authorDocumentControllerCreator.createDocumentModel(contentExtractor.getEditorLocation(), new StringReader(usableContent));
        AuthorDocumentController ctrl = documentModel.getDocumentController();
        // Images are matched by DITA class, so specializations count too. Unlike the selection
        // case, every image is processed.
        AuthorNode[] images = ctrl.findNodesByXPath("//*[contains(@class, ' topic/image ')]", true, true, false);
        for (AuthorNode authorNode : images) {
          if (authorNode instanceof AuthorElement) {
            AuthorElement imgElement = (AuthorElement) authorNode;

            HrefInfo hrefInformation = hrefInfoResolver.getHrefInformation(imgElement);
            Optional<URL> referenceURL = Optional.ofNullable(hrefInformation)
                .map(HrefInfo::getReferenceURL);
            if (referenceURL.isPresent()) {
              imagesReaderFactory.accept(referenceURL.get());
              // The variable is inserted right after the image element, in the parsed copy, not in
              // the edited document.
              ctrl.insertXMLFragment(String.format(ATTACHMENT_VAR_TEMPLATE, imagesReaderFactory.cleanSensitiveInfo(referenceURL.get()).toExternalForm()), imgElement.getEndOffset() + 1);
            }
          }
        }
        String updatedContent = IOUtil.read(documentModel.getContentReader()).toString();
        contextInfo = new ContextInfo(updatedContent, contextInfo.getStartOffset(), contextInfo.getEndOffset());
      } catch (AuthorOperationException | IOException | InvalidAttachmentException e) {
        if (log.isDebugEnabled()) {
          log.debug(e.getMessage(), e);
        }
      }
    }
    return contextInfo;
  }
  
  /**
   * @param editorLocation The editor location (or null).
   * @param contentSupplier Operation that supplies the text context.
   * @param isCurrentEditedDocument True if this is the current edited document.
   * 
   * @return A message describing the access denied situation, or the actual content if access is granted.
   */
  public static String getContentOrAccessDeniedMessage(String editorLocation, Supplier<String> contentSupplier, boolean isCurrentEditedDocument) {
    return getContentOrAccessDeniedMessage(
        editorLocation, 
        contentSupplier, 
        isCurrentEditedDocument, 
        FunctionsAndRAGHelperProvider.getProjectRAGHelper());
  }
  
  /**
   * @param editorLocation The editor location (or null).
   * @param contentSupplier Operation that supplies the text context.
   * @param isCurrentEditedDocument True if this is the current edited document.
   * @param projectHelper Exposes project operations to the AI chat handler.
   * 
   * @return A message describing the access denied situation, or the actual content if access is granted.
   */
  public static String getContentOrAccessDeniedMessage(
	  String editorLocation, 
	  Supplier<String> contentSupplier, 
	  boolean isCurrentEditedDocument,
      FunctionsAndRAGHelper projectHelper) {
	String toRet = null;
	try {
	  // With no editor location the permission check is skipped and the content is supplied
	  // directly.
	  if (editorLocation != null) {
        projectHelper
	        .checkDocumentAccessPermissions(editorLocation, isCurrentEditedDocument, false);
	  }
      // The supplier runs only after the check passes, so denied content is never computed.
      toRet = contentSupplier.get(); 
    } catch (AccessDeniedException e) {
      // A denial is returned as text, not thrown, so callers always get a string.
      toRet = e.getMessage();
    }
	return toRet;
  }  
  
  
  /**
   * Read document content, trying to use Oxygen URL API. If not successful, use IOUtil readURL method.
   * 
   * @param docURL given document URL.
   * 
   * @return document content.
   * 
   * @throws IOException problem reading the file from url.
   */
  public static String readDocumentContent(URL docURL) throws IOException {
    String docContent = null;
    
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    // The workspace reader is used when it is available. With no workspace, no util access or a
    // null reader, the URL is read directly. Both paths decode as UTF-8.
    if (pw != null && pw.getUtilAccess() != null) {
      Reader reader = pw.getUtilAccess().createReader(docURL, StandardCharsets.UTF_8.name());
      if (reader != null) {
        docContent = IOUtil.read(reader).toString();
      }
    }
    
    if (docContent == null) {
      docContent = IOUtil.readURL(docURL, "UTF-8");
    }
    return docContent;
  }

}
