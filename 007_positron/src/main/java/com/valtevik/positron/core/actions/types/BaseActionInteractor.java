package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.validation.AIContentAppliedListener;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.action.ActionsUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initial class for action interactors that perform document modifications.
 *
 */
public abstract class BaseActionInteractor implements ActionInteractor, Cloneable{
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseActionInteractor.class.getName());

  /**
   * i18n translator.
   */
  protected static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * The action details.
   */
  protected AIActionDetails details;
  
  /**
   * Used for inserting the completion.
   */
  protected ContentInserter completionInserter;
  /**
   * Sequence returned by the AI that is used as an initial suggestion for
   * what kind of change the user wants to apply to the document.
   */
  protected String initialSuggestion;
  
  /**
   * Positions in the document delimiting where the modifications should be performed.
   */
  protected Position beforeStartOffset;
  /**
   * The four offsets are kept as Positions so they move with later edits to the document.
   * beforeStartOffset and afterEndOffset sit one character outside the range. If an edit collapses
   * start and end onto the same point, getUpdatedStartAndEndOffsets can still recover the modified
   * range from them.
   */
  protected Position startOffset;
  protected Position endOffset;
  protected Position afterEndOffset;
  /**
   * <code>true</code> if action should be performed without user approval. It is useful especially when
   * re-targeting the document modifications.  
   */
  private boolean directlyPerformAction;
  /**
   * Listener for content change.
   */
  protected AIContentAppliedListener contentChangedListener;
  
  /**
   * Constructor.
   * 
   * @param details Details for the action.
   */
  public BaseActionInteractor(AIActionDetails details) {
    this.details = details;
  }

  public void setContentChangedListener(AIContentAppliedListener contentChangedListener) {
    this.contentChangedListener = contentChangedListener;
  }

  /**
   * Allow supply a completion inserter object.
   *
   * @param completionInserter The completion inserter.
   */
  public void setCompletionInserter(ContentInserter completionInserter) {
    this.completionInserter = completionInserter;
  }
  
  public void setAiInitialSuggestion(String aiInitialSuggestion, Position startOffset, Position endOffset) {
    overwriteAiSuggestion(aiInitialSuggestion, startOffset, endOffset);
  }

  /**
   * Without a completion inserter, both positions become null. A BadLocationException from
   * createPosition reaches the caller instead of being swallowed as in the Position overload.
   */
  public void setAiInitialSuggestion(String aiInitialSuggestion, int startOffset, int endOffset) throws BadLocationException {
    overwriteAiSuggestion(
        aiInitialSuggestion,
        completionInserter !=null? completionInserter.createPosition(startOffset): null,
        completionInserter !=null? completionInserter.createPosition(endOffset): null);
  }
  
  /**
   * Used for updating the AI suggestion for doing a follow-up. The modified start and end offsets should be updated.
   * 
   * @param aiInitialSuggestion      AI suggestion.
   * @param startOffset              The start offset.
   * @param endOffset                The end offset.
   * @throws BadLocationException
   */
  public void overwriteAiSuggestion(String aiInitialSuggestion, int startOffset, int endOffset) throws BadLocationException {
    overwriteAiSuggestion(
        aiInitialSuggestion,
        completionInserter !=null? completionInserter.createPosition(startOffset): null,
        completionInserter !=null? completionInserter.createPosition(endOffset): null);
  }
  
  /**
   * Update the initial AI suggestion and the modification offsets.
   * 
   * @param aiInitialSuggestion      AI suggestion.
   * @param startOffset              Start modification offset.
   * @param endOffset                End modification offset.
   */
  public void overwriteAiSuggestion(String aiInitialSuggestion, Position startOffset, Position endOffset) {
    // The outer positions are placed one character outside the range. For example, start 10 and
    // end 20 give 9 and 21.
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    try {
      // Each outer position is recomputed only when its inner position is non-null.
      if(startOffset != null) {
        this.beforeStartOffset = 
            completionInserter !=null? completionInserter.createPosition(startOffset.getOffset() - 1): null;
      }
      if(endOffset != null) {
        this.afterEndOffset = 
            completionInserter !=null? completionInserter.createPosition(endOffset.getOffset() + 1): null;
      }
    } catch (BadLocationException e) {
      // Just in case we have problems with the offsets.
    }
    // The suggestion is stored even when creating the outer positions failed.
    this.initialSuggestion = aiInitialSuggestion;
  }

  /**
   * @return The action's parameters with optional expanded values.
   */
  public Map<String, String> getExpandedActionParams() {
    return ParamsExpander.expandParams(details.getId(), details.getExpandParams(), completionInserter);
  }
  
  /**
   * @return <code>true</code> if the action can modify the content of the document.
   */
  public boolean isOperationThatChangesThePageContent() {
    return true;
  }
  
  /**
   * @return The inserter action details.
   */
  public AIActionDetails getActionDetails() {
    return this.details;
  }
  
  /**
   * Set the inserter action details.
   * @param details set the inserter action details.
   */
  public void setActionDetails(AIActionDetails details) {
    this.details = details;
  }
  
  @Override
  public boolean canModifyDocument() {
    // The base getActionChangeType returns null, so a subclass must override it with a non-null
    // value before the action can modify the document.
    return getActionChangeType() != null && this.initialSuggestion != null;
  }

  @Override
  public boolean canPreviewDocumentModifications() {
    // Preview also needs an inserter. It is never offered when the action is set to run without
    // user approval.
    return !directlyPerformAction 
        && getActionChangeType() != null 
        && this.completionInserter != null && this.initialSuggestion != null;
  }

  @Override
  public void applyChangesToDocument(String response) {
    // The document is neither modified nor reported to the listener in this case.
    if (completionInserter == null) {
      LOGGER.warn("Cannot apply changes to document: completionInserter is null. Action may have been interrupted by editor switch.");
      return;
    }
    int[] insertedOffsets  = modifyDocument(response);
    notifyAboutDocumentChanges(insertedOffsets, response);
  }

  /**
   * Notify the listener about the document changes.
   * 
   * @param insertedOffsets The inserted offsets (start and end offsets).
   * @param response The applied response.
   */
  protected void notifyAboutDocumentChanges(int[] insertedOffsets, String response) {
    // Notification needs both a listener and an inserter, and is skipped when the inserter reports
    // no editor location.
    if(this.contentChangedListener != null && this.completionInserter != null) {
      String url = completionInserter.getEditorLocation();
      if(url != null) {
        // Offsets returned by modifyDocument are used only when both are present and non-negative.
        // A null array or a -1 entry falls back to the tracked positions.
        if(insertedOffsets != null &&  insertedOffsets[0] >= 0 && insertedOffsets[1] >= 0) {
          this.contentChangedListener.aiContentApplied(url, insertedOffsets[0], insertedOffsets[1], response);
        } else {
          // Use best effort for the location of the modified offsets
          int[] offsets = getUpdatedStartAndEndOffsets();
          this.contentChangedListener.aiContentApplied(url, offsets[0], offsets[1], response);
        }
      }
    }
  }
  
  /**
   * Actually modify the document.
   * 
   * @param response The response that will own the document modifications.
   * 
   * @return The inserted content offsets.
   */
  protected abstract int[] modifyDocument(String response);

  @Override
  public void previewDocumentModifications(String response) {
    // Nothing to do
  }
  
  @Override
  public String getActionChangeType() {
    return null;
  }
  
  @Override
  public String getActionChangeDescription() {
    return TRANSLATOR.getTranslation("Perform_action_tooltip");
  }
  
  @Override
  public String getPreviewChangeDescription() {
    return TRANSLATOR.getTranslation("Preview_changes_tooltip");
  }
  
  @Override
  public String getActionChangeIconPath() {
    return null;
  }
  
  @Override
  protected BaseActionInteractor clone() throws CloneNotSupportedException {
    try {
      // super.clone is shallow, so the clone shares the positions, inserter and listener with this
      // instance. Only the details are deep-copied, through a JSON round trip. An IOException from
      // that copy is rethrown as CloneNotSupportedException.
      BaseActionInteractor clone = (BaseActionInteractor) super.clone();

      //deep clone of the ai action details
      clone.details = (AIActionDetails) ActionsUtil.cloneJSONSerializableObject(details, AIActionDetails.class);
      
      return clone;
    } catch (IOException e) {
      throw new CloneNotSupportedException(e.getMessage());
    }
  }

  /**
   * Set if action should be performed without user approval. It is useful especially when
   * re-targeting the document modifications.
   * 
   * @param directlyPerformAction <code>true</code> if action should be performed without user approval.
   */
  public void setDirectlyPerformAction(boolean directlyPerformAction) {
    this.directlyPerformAction = directlyPerformAction;
  }
  
  /**
   * Best effort to compute the start and end offsets of the modification done by an action.
   * @return The start and end offsets
   */
  public int[] getUpdatedStartAndEndOffsets() {
    // -1 stands for a missing position.
    int so = startOffset != null? startOffset.getOffset(): -1;
    int eo = endOffset != null? endOffset.getOffset(): -1;
    
    // Equal start and end means the range has collapsed, for example after the original text was
    // removed. In that case the bounds are rebuilt from the outer positions.
    if(so == eo) {
      if(beforeStartOffset != null 
          && afterEndOffset != null) {
        // Maybe now at this position we have a new start/end offset.
        int newStart = beforeStartOffset.getOffset() + 1;
        // For example, with before at 9 and after at 26, the recovered range is 10..25.
        int newEnd = afterEndOffset.getOffset() - 1;
        
        // The recovered range is accepted only when it is non-empty and both ends are positive.
        // Otherwise the collapsed offsets are kept.
        if(newStart != newEnd && newStart > 0 && newEnd > 0) {
          so = newStart;
          eo = newEnd;
        }
      }
    }
    
    // As a last resort, a collapsed range is replaced by the current selection, but only when that
    // selection is non-empty. Subclasses can turn this off.
    if(completionInserter != null && so == eo && fallbackOffsetsComputationOnSelection()) {
      int ss = completionInserter.getSelectionStart();
      int se = completionInserter.getSelectionEnd();
      if(ss >= 0 && se >= 0 && ss != se) {
        so = ss;
        eo = se;
      }
    }
    
    // The result is {-1, -1} when there are no positions and no usable selection.
    return new int[] {so, eo};
  }
  
  /**
   * @return <code>true</code> to compute the offsets fallback on the current document selection.
   */
  protected boolean fallbackOffsetsComputationOnSelection() {
    return true;
  }

  @Override
  public boolean isDirectlyPerformAction() {
    return directlyPerformAction;
  }

  /**
   * @return The initial AI suggestion.
   */
  public String getInitialSuggestion() {
    return initialSuggestion;
  }
}
