package com.valtevik.positron.core.actions;

import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentExtractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default document inserter. Inserts the result at the caret position in the document.
 * 
 * 
 */
public class DefaultActionInteractor extends BaseActionInteractor implements Cloneable {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(DefaultActionInteractor.class);
  
  /**
   * Document extractor.
   */
  protected DocumentContentExtractor documentExtractor;
  
  /**
   * Constructor.
   * 
   * @param actionDetails The action details.
   */
  public DefaultActionInteractor(AIActionDetails actionDetails) {
    super(actionDetails);
  }

  /**
   * @see com.valtevik.positron.core.actions.ActionInteractor#getActionChangeType()
   */
  @Override
  public String getActionChangeType() {
    return Translator.getInstance().getTranslation("Insert");
  }


  @Override
  public boolean canModifyDocument() {
    return isDocumentOpened();
  }

  @Override
  public boolean canPreviewDocumentModifications() {
    // canModifyDocument() is false when completionInserter is null, so the short-circuit keeps
    // allowsPreview() from being called on a null inserter.
    return canModifyDocument() && completionInserter.allowsPreview();
  }

  @Override
  public void previewDocumentModifications(String response) {
    try {
      // A bad offset is logged and swallowed, so the caller sees no exception and the document
      // stays unchanged.
      int[] offsets = computeStartEndOffsets();
      completionInserter.previewInsert(offsets[0], offsets[1], response, null, true, true);
    } catch (BadLocationException e) {
      log.error(e.getMessage(), e);
    }
  }
  
  @Override
  public void modifyDocument(String response) {
    try {
      // Uses the same offsets as the preview, so the preview and the real change cover the same
      // range.
      int[] offsets = computeStartEndOffsets();
      completionInserter.insert(offsets[0], offsets[1], response, null, true, true);
    } catch (BadLocationException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * @return The offsets of the current context, or the caret offset twice when there is no context.
   */
  private int[] computeStartEndOffsets() throws BadLocationException {
    // documentExtractor must have been set through setDocumentExtractor first; unlike
    // getSelectedContent, there is no null check here.
    ContextInfo ctxt = this.documentExtractor.getCurrentContextInfo(true, false);
    
    int caretOffset = this.documentExtractor.getCaretOffset();
    // A non-empty context is replaced as a whole. Otherwise an empty range at the caret makes a
    // pure insert: caret 42 gives {42, 42}.
    return ctxt != null && !ctxt.isEmpty() ?
        new int [] {ctxt.getStartOffset(), ctxt.getEndOffset()} :
          new int [] {caretOffset, caretOffset};
  }

  /**
   * @return The contextual menu item description.
   */
  @Override
  public String getActionChangeDescription() {
    return Translator.getInstance().getTranslation("Insert_response_at_caret_position");
  }

  /**
   * @see com.valtevik.positron.core.actions.ActionInteractor#getPreviewChangeDescription()
   */
  @Override
  public String getPreviewChangeDescription() {
    return Translator.getInstance().getTranslation("Preview_insert_response_at_caret_position");
  }

  /**
   * 
   * @return the selected content. If it is the case.
   * @throws BadLocationException When the context offsets are not valid.
   */
  public String getSelectedContent() throws BadLocationException {
    String selContent = null;
    // Returns null when no extractor is set, or when the context is null or empty.
    if(this.documentExtractor != null) {
      ContextInfo ci = this.documentExtractor.getCurrentContextInfo(true, false);
      selContent = ci != null && !ci.isEmpty() ? ci.getUsableContent() : null;
    }

    return selContent;
  }

  /**
   * @param documentExtractor the documentExtractor to set
   */
  public void setDocumentExtractor(DocumentContentExtractor documentExtractor) {
    this.documentExtractor = documentExtractor;
  }

  public boolean isDocumentOpened() {
    // A document counts as open exactly when an inserter is present.
    return completionInserter != null;
  }

  public String getEntireDocumentContent() {
    // Call only when isDocumentOpened() is true, because a null inserter is not checked here.
    return completionInserter.getEntireDocumentContent();
  }

  /**
   * @return A shallow clone of this object.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The clone shares documentExtractor and the inherited inserter with this instance.
    return super.clone();
  }
}
