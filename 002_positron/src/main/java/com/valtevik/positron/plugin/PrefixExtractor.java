package com.valtevik.positron.plugin;

import javax.swing.text.BadLocationException;

/**
 * Abstraction which provides the base functionality for extracting prefixes(user input before before current offset).
 * 
 *
 */
public interface PrefixExtractor {
  
  /**
   * Extracts user input text from the document, 
   * by getting text from the location of the caret until the last new line is reached 
   * or until {@code maxNumberOfChars} characters are retrieved.
   * 
   * @param offset The current offset.
   * @param maxNumberOfChars The maximum number of characters to retrieve.
   * 
   * @return User input prefix text.
   * 
   * @throws BadLocationException
   */
  public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException;
  
  /**
   * Computes prompt text from comment to the left of the caret.
   * 
   * @param offset The current offset.
   * 
   * @return The prompt text.
   * @throws BadLocationException
   */
  public String computePromptTextFromCaret(int offset) throws BadLocationException;

}
