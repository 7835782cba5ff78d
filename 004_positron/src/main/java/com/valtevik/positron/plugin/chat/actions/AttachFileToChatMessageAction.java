/*
 * Swing action that opens the plugin workspace's file chooser, limited to a fixed list of text,
 * image and office extensions, and inserts an attach placeholder holding the chosen file's
 * absolute path into the chat input at the current position. Its only state is the input handler
 * given at construction.
 */
package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;

import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class AttachFileToChatMessageAction extends AbstractAction {

  /**
   * Accepted files extensions.
   */
  private static final String[] ACCEPTED_FILES_EXTENSIONS = {"txt", "text", "md", "xml", "dita",
      "png", "jpg", "jpeg", "docx", "pdf", "pptx"};
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  
  /**
   * User input text handler.
   */
  private UserInputTextHandler userInputTextUpdater;
  
  
  /**
   * Constructor.
   * 
   * @param userInputTextUpdater User input text handler.
   * @param name Action name.
   * @param icon Action icon.
   */
  public AttachFileToChatMessageAction(UserInputTextHandler userInputTextUpdater, String name, Icon icon) {
    super(name, icon);
    this.userInputTextUpdater = userInputTextUpdater;
    // The tooltip is the translated attach text plus a period; the chooser title reuses the same
    // key without it.
    this.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Attach_tooltip") + ".");
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // When the chooser returns null nothing is inserted; a chosen file /tmp/a.md inserts
    // "${attach(/tmp/a.md)}".
    Optional
        .ofNullable(PluginWorkspaceProvider.getPluginWorkspace().chooseFile(TRANSLATOR.getTranslation("Attach_tooltip"),
            ACCEPTED_FILES_EXTENSIONS,
            TRANSLATOR.getTranslation("Attach_file_filter_description")))
        .ifPresent(
            file -> userInputTextUpdater.insertTextAtCurrentPosition("${attach(" + file.getAbsolutePath() + ")}"));
  }

}
