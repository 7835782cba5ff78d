package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.util.AuthorTextUtil;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Abstract class with common functionality used to extract text to the left/right of the caret.
 * 
 *
 */
public abstract class PrefixExtractorForAuthorPage implements PrefixExtractor{
  
  /**
   * Used to manipulate the DOM tree when retrieving block level text.
   * Must be initialize before using the other methods of this class.
   */
  private AuthorTextUtil authorTextUtil;
  
  

  /**
   * Constructor.
   * 
   * @param controller API for manipulating the DOM tree of the current Author editor.
   * @param stylesProvider Provides HTML styles.
   */
  protected PrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesProvider stylesProvider){
    // This overridable factory runs from the constructor, so an override executes before the
    // subclass's own fields are initialized.
    authorTextUtil = createAuthorTextUtil(controller, stylesProvider);
  }

  /**
   * Creates an AuthorTextUtil object.
   * 
   * @param controller API for manipulating the DOM tree of the current Author editor.
   * @param stylesProvider Provides HTML styles.
   * @return The AuthorTextUtil object.
   */
  protected AuthorTextUtil createAuthorTextUtil(AuthorDocumentController controller, AuthorStylesProvider stylesProvider) {
    return new AuthorTextUtil(controller, stylesProvider);
  }
  
  /**
   * Reads text from the author editor and adds new lines between block level
   * elements.
   * 
   * @param endOffset The auhor editor offset.
   * @param blockNode The block of text.
   * 
   * @return The text read from the given block.
   * 
   * @throws BadLocationException
   */
  protected String getTextWithNewlinesBetweenBlocks(
      int endOffset, AuthorNode blockNode) throws BadLocationException {
    // Reads from the start of blockNode, not from the caret line, up to endOffset.
    return getTextWithNewlinesBetweenBlocks(blockNode.getStartOffset(), endOffset);
  }
  
  /**
   * Reads text from the author editor and adds new lines between block level
   * elements.
   * 
   * @param startOffset Start offset in author.
   * @param endOffset End offf=set in author.
   * 
   * @return The text read from the given block.
   * 
   * @throws BadLocationException
   */
  protected String getTextWithNewlinesBetweenBlocks(
      int startOffset, int endOffset) throws BadLocationException {
    // Precondition: authorTextUtil has been set, which the constructor does through
    // createAuthorTextUtil.
    return authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset);
  }
  
  /**
   * Computes prompt text from caret in author.
   * 
   * @return The prompt text.
   * @throws BadLocationException
   */
  @Override
  public String computePromptTextFromCaret(int offset)
      throws BadLocationException {
    //currently not calculating text from caret
    return null;
  }

}
