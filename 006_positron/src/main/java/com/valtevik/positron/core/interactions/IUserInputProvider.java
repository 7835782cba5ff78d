package com.valtevik.positron.core.interactions;

/**
 * This interface provides a mechanism for asking the user for input via a custom dialog.
 */
public interface IUserInputProvider {

  /**
   * Asks the user for input via a dialog box.
   * 
   * @param title  The title displayed on the dialog window.
   * @param message   The message that prompts the user for input.
   * @param defaultValue  The default text to display in the input field.
   * @return  The user's input, or a default/fallback value if the input 
   *          is empty or canceled.
   */
  String askUserForInput(String title, String message, String defaultValue);
}
