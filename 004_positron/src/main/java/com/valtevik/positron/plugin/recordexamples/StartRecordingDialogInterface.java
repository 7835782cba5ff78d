package com.valtevik.positron.plugin.recordexamples;

/**
 * The dialog that asks for the instructions before recording examples.
 */
public interface StartRecordingDialogInterface {

  /**
   * Show the dialog and wait until it is closed.
   * 
   * @return 1 when the user confirmed the dialog.
   */
  int showDialog();

  /**
   * @return The instructions written by the user.
   */
  String getPromptDescription();
}
