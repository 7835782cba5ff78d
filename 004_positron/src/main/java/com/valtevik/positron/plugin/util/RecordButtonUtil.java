package com.valtevik.positron.plugin.util;

import java.util.function.Supplier;

import javax.swing.JButton;

import com.valtevik.positron.actions.RecordMicAction;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Creates the microphone button that dictates text into a user input.
 */
public class RecordButtonUtil {

  private RecordButtonUtil() {
  }

  /**
   * Create the microphone button.
   * 
   * @param userInput The input that receives the dictated text.
   * @param aiCompletionProvider Gives the provider that converts the speech to text.
   * 
   * @return The button.
   */
  public static JButton createRecordMicButton(UserInputTextHandler userInput,
      Supplier<AICompletionDetailsProvider> aiCompletionProvider) {
    return OxygenUIComponentsFactory.createToolbarButton(new RecordMicAction(userInput, aiCompletionProvider, false), false);
  }

  /**
   * Show the microphone button only when the provider converts speech to text.
   * 
   * @param recordMicButton The microphone button.
   * @param aiCompletionProvider The current provider, may be <code>null</code>.
   */
  public static void reconfigureRecordMicButtonVisibility(JButton recordMicButton,
      AICompletionDetailsProvider aiCompletionProvider) {
    recordMicButton.setVisible(aiCompletionProvider != null && aiCompletionProvider.isEnabledSpeechToText());
  }
}
