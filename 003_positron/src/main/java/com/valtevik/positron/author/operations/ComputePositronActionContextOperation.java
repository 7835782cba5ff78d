/*
 * Builds the context for one Positron action and returns it to the web client as JSON. doOperation
 * parses the action details, and ContextExtractorUtil computes the usable content and its offsets
 * using a prefix extractor, the attachment filter below, a document model creator and an href
 * provider. Those offsets are recorded under the chat session id through ActionPositionsUtil, so
 * later operations for the same session can find them. An action interactor built for the same
 * details is given a web content inserter and supplies the expanded parameters. The nested filter
 * decides which referenced images may enter the context.
 */
package com.valtevik.positron.author.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.author.operations.dto.GetInputForPositronResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.core.util.AuthorDocumentModelCreator;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.core.util.StanaloneHrefInfoProvider;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.core.util.attach.ExtensionAttachmentFilter;
import com.valtevik.positron.core.util.attach.ImageAttachmentsFilter;
import com.valtevik.positron.core.util.attach.InvalidAttachmentException;
import com.valtevik.positron.plugin.actions.WebActionInteractorFactory;
import com.valtevik.positron.plugin.util.FileSignatureAttachmentFilter;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.ecss.extensions.api.webapp.plugin.URLStreamHandlerWithContextUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * <p>
 * Gets a Positron action details and computes the available and excluded
 * content for the action call.
 */
@WebappRestSafe
@WebappCompatible
public class ComputePositronActionContextOperation extends AuthorOperationWithResult {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ComputePositronActionContextOperation.class);
  
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    String actionResult = "";
    try {
      // Parse the action details
      GetInputForPositronResponse actionResponse = new GetInputForPositronResponse();
      ObjectMapper mapper = new ObjectMapper();
      // The argument is converted with String.valueOf before Jackson maps it to AIActionDetails;
      // malformed JSON raises a JsonProcessingException that the catch below handles.
      AIActionDetails actionDetails = mapper.readValue(
          String.valueOf(args.getArgumentValue("actionDetails")), AIActionDetails.class);
      
      // This id keys the stored positions; a missing argument becomes the text "null" through
      // String.valueOf, so all such calls share that key.
      String chatSessionId = String.valueOf(args.getArgumentValue("chatSessionId"));
      
      // Simulate the action interaction.
      WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
      AuthorDocumentController controller = model.getAuthorDocumentController();
      // The returned ContextInfo supplies both the content sent back to the client and the start
      // and end offsets stored next.
      ContextInfo contextInfo = ContextExtractorUtil.computeContext(actionDetails,
              new OpenAIPrefixExtractorForAuthorPage(controller, page),
              new AttachmentsFilterImpl(model, page),
              createDocModelCreator(),
              new StanaloneHrefInfoProvider());
      actionResponse.setUsableContent(contextInfo.getUsableContent());
      // The offsets are kept in a per-editing-context object keyed by chat session id; an offset
      // that cannot be turned into a position throws BadLocationException, which aborts the whole
      // operation through the catch below.
      ActionPositionsUtil.storePositions(model, contextInfo.getStartOffset(), contextInfo.getEndOffset(), chatSessionId);

      // Compute positron response content insertion info.
      BaseActionInteractor interactor = WebActionInteractorFactory.createActionInteractor(actionDetails);
      // Errors reported by the inserter are shown as workspace error messages. The inserter is
      // attached to the interactor before getExpandedActionParams is called, matching this step's
      // aim of computing insertion info for the response.
      DefaultContentInserterForAuthorPage contentInserter = new WebDefaultContentInserter(controller, page,
              (message) -> page.getAuthorAccess().getWorkspaceAccess().showErrorMessage(message), null);
      interactor.setCompletionInserter(contentInserter);
      
      actionResponse.setActionExpandedParams(interactor.getExpandedActionParams());
      
      actionResult = mapper.writeValueAsString(actionResponse);
    } catch (CannotComputeCompletionDetailsException | BadLocationException | JsonProcessingException
        | OperationCancelledByAiIgnoreException ex) {
      // Every listed failure reaches the client as an operation rejected on purpose that carries
      // only the original message; the cause is not attached.
      AuthorOperationException exception = new AuthorOperationException(ex.getMessage());
      exception.setOperationRejectedOnPurpose(true);
      throw exception;
    }
    
    return actionResult;
  }
  
  /**
   * @return The document model creator.
   */
  protected AuthorDocumentModelCreator createDocModelCreator() {
    // Subclasses can override this to give computeContext a different document model creator.
    return new WebappAuthorDocumentModelCreatorImpl();
  }
  
  /**
   * Resource URL filter which allows to insert images in the text.
   */
  private class AttachmentsFilterImpl implements ImageAttachmentsFilter {
    /**
     * The document model.
     */
    private final AuthorDocumentModel model;
    /**
     * The input page used to process the URLs.
     */
    private final WSAuthorEditorPage currentPage;
    /**
     * File extension filter
     */
    private final ExtensionAttachmentFilter extensionAttachmentFilter = new ExtensionAttachmentFilter();
    /**
     * File signature filter
     */
    private final FileSignatureAttachmentFilter fileSignatureAttachmentFilter= new FileSignatureAttachmentFilter();
    
    /**
     * Constructor.
     * 
     * @param model        The document model.
     * @param currentPage  The input page used to process the URLs.
     */
    public AttachmentsFilterImpl(AuthorDocumentModel model, WSAuthorEditorPage currentPage) {
      this.model = model;
      this.currentPage = currentPage;
    }
    
    @Override
    public void accept(URL resource) throws InvalidAttachmentException {
      // Resources on a local drive are refused at once. Other resources must pass a location check
      // and then the image check. When the editing context has a "projectUrl" attribute, the
      // resource must lie under that project; otherwise it must share the protocol and host of the
      // edited document.
      boolean accept = !URLUtil.isFromLocalDrive(resource);
      if(accept) {
        String projectURLStr = (String) model.getAuthorAccess().getEditorAccess().getEditingContext().getAttribute("projectUrl");
        if(projectURLStr != null) {
          accept = isSameProjectURL(resource, projectURLStr) && checkIfIsImageResource(resource);
        } else {
          accept = isSameProtocolAndHost(resource) && checkIfIsImageResource(resource);
        }
      } else {
        if(log.isDebugEnabled()) {
          log.debug("Filtering unsafe file: " + resource); 
        }
      }
      // Rejection is signalled by throwing rather than by a return value, so every refused
      // resource produces an exception naming it, whichever check refused it.
      if (!accept) {
        throw new InvalidAttachmentException("The attachment is not accepted: " + resource);
      }
    }

    /**
     * @param resource The resource URL
     * @param projectURLStr The project URL
     * @return <code>true</code> if resource is from same project.
     */
    private boolean isSameProjectURL(URL resource, String projectURLStr) {
      boolean accept = false;
      try {
        // A project URL that cannot be parsed makes the resource refused instead of letting the
        // error propagate.
        URL projectURL = new URL(projectURLStr);
        // The resource is accepted only when the common ancestor of the two URLs is the project
        // URL itself, meaning the project URL contains the resource.
        if(projectURL.equals(URLUtil.getCommonAncestorURL(projectURL, resource))) {
          accept = true;
        }
      } catch (MalformedURLException ex) {
        if(log.isDebugEnabled()) {
          log.debug("Cannot compute URL from resource: " + resource); 
        }
        accept = false;
      }
      return accept;
    }
    
    /**
     * @param resource The resource URL
     * @return <code>true</code> if the resource is accepted by the extension filter, or by the
     * file signature filter when it has no extension.
     */
    private boolean checkIfIsImageResource(URL resource) {
      String extension = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().getExtension(resource);
      // With a null or blank extension, the file signature alone decides. Otherwise only the
      // extension filter decides, and the signature is not checked.
      if (TextUtils.isNullOrBlank(extension)) {
        return fileSignatureAttachmentFilter.accept(resource);
      }
      try {
        // The extension filter reports rejection by throwing, and that is turned into false here.
        extensionAttachmentFilter.accept(resource);
        return true;
      } catch (InvalidAttachmentException e) {
        return false;
      }
    }

    /**
     * @param resource The resource URL
     * @return <code>true</code> if resource is on the same <code>protocol</code> and <code>host</code>.
     */
    private boolean isSameProtocolAndHost(URL resource) {
      URL editorLocation = currentPage.getAuthorAccess().getEditorAccess().getEditorLocation();
      // Objects.equals treats two null values as equal; a resource on the same host but over a
      // different protocol is refused.
      return Objects.equals(editorLocation.getProtocol(), resource.getProtocol())
          &&
          Objects.equals(editorLocation.getHost(), resource.getHost());
    }

    @Override
    public URL cleanSensitiveInfo(URL resource) {
      // Returns a URL rebuilt from the stripped external form produced by the webapp URL stream
      // handler utility.
      return URLUtil.convertToURL(URLStreamHandlerWithContextUtil.getInstance().toStrippedExternalForm(resource));
    }
    
  }
}
