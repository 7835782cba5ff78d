package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action type solely responsible for the update of entire documents.
 */
public class UpdateEntireDocumentActionInteractor extends BaseActionInteractor implements Cloneable {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(UpdateEntireDocumentActionInteractor.class);

  /**
   * Regex for matching an element parent element.
   */
  private static final Pattern MATCH_ROOT_REGEX =
      Pattern.compile("<([\\w-]+)([^>]*)>(.*)</\\1>", Pattern.DOTALL);

  /**
   * Ctor.
   * 
   * @param details Details about the action.
   */
  public UpdateEntireDocumentActionInteractor(AIActionDetails details) {
    super(details);
  }

  @Override
  public String getActionChangeType() {
    return Translator.getInstance().getTranslation("Replace");
  }

  @Override
  public String getActionChangeIconPath() {
    return "/images/ReplaceQuickFix16.png";
  }

  @Override
  public void previewDocumentModifications(String response) {
    if (completionInserter != null) {
      // The preview inserts markup only for the image-based type, whereas modifyDocument always
      // inserts markup. The initial suggestion is used only when extraction from the response
      // yields null.
      completionInserter.previewReplaceSelectionWithSuggestion(
          Objects.requireNonNullElse(getRootContentOrOriginalContentWithoutMdCodeblock(response), 
              getRootContentOrOriginalContentWithoutMdCodeblock(initialSuggestion)), 
          details.getComputedType() == ActionType.UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES, 
          completionInserter.getRootStart(), 
          completionInserter.getRootEnd());  
    }
  }

  /**
   * Checks if the action is capable of modifying documents.
   * 
   * @return <code>true</code> if the action is eligible for document
   *         modifications; <code>false</code> otherwise.
   */
  @Override
  public boolean canModifyDocument() {
    return true;
  }

  /**
   * Checks if the action is capable of previewing modifications.
   * 
   * @return <code>true</code> if the action is eligible for modification previewing;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean canPreviewDocumentModifications() {
    // Preview needs an inserter. modifyDocument does nothing without one, even though
    // canModifyDocument always reports true.
    return completionInserter != null;
  }

  /**
   * Check if the selection and current element retargeting should take place.
   * 
   * If this is allowed, and there is no selection available and the current
   * element allows content selection, sets the selection on the current element.
   * 
   * @return <code>true</code> if the selection should take place; <code>false</code> 
   * if not possible or not allowed.
   */
  @Override
  public boolean allowsExecutionRetargeting() {
    // Always false. The whole root range is replaced regardless of any selection or current
    // element.
    return false;
  }

  @Override
  public int[] modifyDocument(String response) {
    int[] insertedOffsets = null;
    if (completionInserter != null) {
      // As in the preview, a null response falls back to the initial suggestion. The content is
      // always interpreted as markup.
      insertedOffsets = completionInserter.replaceSelectionWithSuggestion(
          getRootContentOrOriginalContentWithoutMdCodeblock(response != null ? response : initialSuggestion), 
          true, 
          completionInserter.getRootStart(), 
          completionInserter.getRootEnd(),
          false);
    }
    return insertedOffsets;
  }

  /**
   * Get the root content (current element) from the given content.
   *
   * @param content The response from the AI provider.
   * @return The root content if found; the content without the Markdown code block otherwise.
   */
  private static String getRootContentOrOriginalContentWithoutMdCodeblock(String content) {
    // Returns the first element up to the last end tag that repeats its start tag name, matched
    // across lines. Anything before or after it, such as a Markdown fence or an XML declaration,
    // is dropped. For example, "```xml\n<topic id=\"t\"><title>A</title></topic>\n```" gives
    // "<topic id=\"t\"><title>A</title></topic>". A root written as a self-closing tag does not
    // match, so the fence-filtered text is returned instead.
    try {
      Matcher matcher = MATCH_ROOT_REGEX.matcher(content);
      if (matcher.find()) {
        return matcher.group();
      }
    } catch (RuntimeException e) {
      // A null content makes the matcher throw NullPointerException. It is logged only at debug
      // level, and the code then falls through to the Markdown filter.
      if (log.isDebugEnabled()) {
        log.debug(e.getMessage(), e);
      }
    }
    // By default remove MD code block.
    return TextUtils.filterMdCodeblockSyntax(content);
  }
}
