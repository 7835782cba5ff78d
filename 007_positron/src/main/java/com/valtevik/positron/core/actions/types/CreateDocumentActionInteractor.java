/*
 * Turns an AI response into a new editor document instead of editing the current one.
 * modifyDocument takes a file extension from the action's additional-info properties and asks the
 * plugin workspace for the matching content type. It then passes the extracted insertion content
 * to the document creator and reports the new document's URL to the listener itself. It returns no
 * offsets and silences the inherited offset-based notification, and preview and retargeting are
 * switched off.
 */
package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.interactions.IDocumentCreator;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.AdditionalInfo;

import java.net.URL;
import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Create document action interactor.
 *
 */
public class CreateDocumentActionInteractor extends BaseActionInteractor implements Cloneable {
  
  /**
   * Used for creating a new editor document with the content.
   */
  private final IDocumentCreator documentCreator;
  /**
   * Constructor.
   * 
   * @param details Action's details.
   * @param documentCreator Component creating a new editor document with the content.
   */
  public CreateDocumentActionInteractor(AIActionDetails details, IDocumentCreator documentCreator) {
    super(details);
    // May be null; modifyDocument then creates nothing and notifies no one.
    this.documentCreator = documentCreator;
  }
  
  @Override
  public int[] modifyDocument(String response) {
    // Provide a MIME type. If not returned, use "text/xml".
    
    String fileExtension = Optional.ofNullable(details.getAdditionalInfo())
        .map(AdditionalInfo::getProperties)
        .map(t -> t.get("file_extension"))
        .orElse("xml");
    
    // Only the extension matters for the lookup: file_extension "md" queries "untitled.md". A
    // missing workspace, util access or content type falls back to "text/xml".
    String contentType = Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
        .map(PluginWorkspace::getUtilAccess)
        .map(t -> t.getContentType("untitled." + fileExtension))
        .orElse("text/xml");
    
    if(documentCreator != null) {
      URL newDocumentUrl = documentCreator
          .createNewEditor(fileExtension, contentType, TextUtils.extractInsertionContentFromResponse(response));
      // Notify listener
      if(newDocumentUrl != null && this.contentChangedListener != null) {
        this.contentChangedListener.aiContentApplied(newDocumentUrl.toExternalForm());
      }
    }
    
    // Null offsets reach the overridden notifyAboutDocumentChanges below, which ignores them.
    return null;
  }
  
  @Override
  protected void notifyAboutDocumentChanges(int[] insertedOffsets, String response) {
    // We have other ways of notifying about document changes.
  }
  
  @Override
  public boolean canPreviewDocumentModifications() {
    return false;
  }

  @Override
  public boolean isOperationThatChangesThePageContent() {
    // The output goes to a separate editor, so the current page is reported as unchanged.
    return false;
  }

  @Override
  public String getActionChangeType() {
    return Translator.getInstance().getTranslation("Create_document");
  }
  
  @Override
  public String getActionChangeDescription() {
    return Translator.getInstance().getTranslation("Create_document_description");
  }
  
  @Override
  public String getActionChangeIconPath() {
    return "/images/CreateDocument16.png";
  }
  
  @Override
  public boolean allowsExecutionRetargeting() {
    return false;
  }
  
  @Override
  protected CreateDocumentActionInteractor clone() throws CloneNotSupportedException {
    // The inherited clone deep-copies details; documentCreator is final and the copy shares the
    // same instance.
    return (CreateDocumentActionInteractor) super.clone();
  }
}
