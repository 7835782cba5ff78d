package com.valtevik.positron.plugin.util;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import ro.sync.basic.util.PlatformDetector;

/**
 * Utility methods for handling key strokes.
 */
public class KeyUtilities {

  /**
   * Private constructor to hide it.
   */
  private KeyUtilities() {
    // Throwing also blocks creating an instance through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  
  /**
   * Name used to retrieve the registered action.
   */
  private static final String SUBMIT_SHORTCUT = "submitShortcut";


  /**
   * Set the Ctrl + Enter keyboard shortcut to submit the given {@link Action} when the input text area is focused
   * and set the shortcut in the tooltip of the submit button.
   * 
   * @param userInputTextArea The target text area.
   * @param submitButton The targed submit button.
   * @param submitAction The submitted action.
   */
  public static void setSubmitKeyboardShortcut(
      JTextArea userInputTextArea,
      JButton submitButton,
      AbstractAction submitAction) {
    
    // Command on macOS, Ctrl elsewhere.
    int modifierKey = PlatformDetector.isMacOS() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    KeyStroke submitKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifierKey);

    // Set shortcut Ctrl + Enter or cmd + Enter and register the action
    userInputTextArea.getInputMap(JComponent.WHEN_FOCUSED).put(submitKeyStroke, SUBMIT_SHORTCUT);
    // The input map and the action map must use the same SUBMIT_SHORTCUT key, or the stroke
    // resolves to no action.
    userInputTextArea.getActionMap().put(SUBMIT_SHORTCUT, submitAction);
    // This only advertises the stroke on components built from the action. The binding itself is
    // the input map above.
    submitAction.putValue(Action.ACCELERATOR_KEY, submitKeyStroke);

    // Set tooltip
    submitButton.setToolTipText(
        submitAction.getValue(Action.NAME) + " (" + 
        (PlatformDetector.isMacOS() ?  UIUtil.getMacOSKeyModifiersSymbol(submitKeyStroke.getModifiers()): InputEvent.getModifiersExText(submitKeyStroke.getModifiers())) + "+" + 
        KeyEvent.getKeyText(submitKeyStroke.getKeyCode()) + ")");
  }

}
