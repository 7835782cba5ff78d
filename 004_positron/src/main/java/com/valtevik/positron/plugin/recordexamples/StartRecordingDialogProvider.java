package com.valtevik.positron.plugin.recordexamples;

/**
 * Creates the dialog shown before recording examples.
 */
@FunctionalInterface
public interface StartRecordingDialogProvider {

  /**
   * @return A new dialog.
   */
  StartRecordingDialogInterface getStartRecordingDialog();
}
