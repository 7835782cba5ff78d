package com.valtevik.positron.plugin.util;

import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import ro.sync.basic.util.PlatformDetector;

/**
 * Helper methods related to the support for submitting forms using keyboard.
 */
public class KeyboardUtilities {
  /** Submit shortcut id. */
  private static final String SUBMIT_SHORTCUT = "submitShortcut";
  
  /**
   * Ctor.
   */
  private KeyboardUtilities() {
    // Throwing also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Sets the specified action as the "Submit" action for an user input text area. 
   * Also sets a keyboard shortcut to trigger the submit action.
   * 
   * @param userInputTextArea Text area to which the keyboard shortcut will be registered.
   * @param submitButton Submit button.
   * @param submitAction Submit action.
   */
  public static void setSubmitKeyboardShortcut(JTextArea userInputTextArea, JButton submitButton, Action submitAction) {
    // Command+Enter on macOS, Ctrl+Enter elsewhere.
    int modifierKey = PlatformDetector.isMacOS() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    KeyStroke submitKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifierKey);
    // WHEN_FOCUSED: the shortcut fires only while the text area has focus. Plain Enter still
    // inserts a new line.
    userInputTextArea.getInputMap(JComponent.WHEN_FOCUSED).put(submitKeyStroke, SUBMIT_SHORTCUT);
    userInputTextArea.getActionMap().put(SUBMIT_SHORTCUT, submitAction);
    
    // The accelerator lets components showing this action display the same keystroke.
    submitAction.putValue(Action.ACCELERATOR_KEY, submitKeyStroke);
    
    // Tooltip example elsewhere: "<name> (Ctrl+Enter)". On macOS the symbol string already ends
    // with a space, so it reads Command symbol, space, "+Enter".
    tootipActionShortcutToButton(submitButton, submitAction, submitKeyStroke);
  }

  /**
   * Shows the keyboard shortcut of an action in the tooltip of its button.
   * 
   * @param submitButton The button.
   * @param submitAction The action.
   * @param submitKeyStroke The shortcut of the action.
   */
  public static void tootipActionShortcutToButton(JButton submitButton, Action submitAction, KeyStroke submitKeyStroke) {
    submitButton.setToolTipText(
        submitAction.getValue(Action.NAME) 
        + " (" 
        + (PlatformDetector.isMacOS() ? 
            UIUtil.getMacOSKeyModifiersSymbol(submitKeyStroke.getModifiers()) : 
            InputEvent.getModifiersExText(submitKeyStroke.getModifiers())) 
        + "+"
        + KeyEvent.getKeyText(submitKeyStroke.getKeyCode())
        + ")");
  }

  /**
   * Makes Tab and Shift+Tab move the focus out of a text area instead of inserting a tab.
   * 
   * @param textArea The text area.
   */
  public static void enableTabAndShiftTabFocusTraversal(JTextArea textArea) {
    textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
  }
}
