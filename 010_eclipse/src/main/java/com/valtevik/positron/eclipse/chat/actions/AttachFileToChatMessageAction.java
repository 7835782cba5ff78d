package com.valtevik.positron.eclipse.chat.actions;

import com.valtevik.positron.core.plugin.Translator;

import java.util.Optional;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.StyledText;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Open dialog to select a file to attach to the message.
 *
 */
public class AttachFileToChatMessageAction extends Action {

  /**
   * All accepted files extensions.
   */
  private static final String[] ACCEPTED_FILES_EXTENSIONS = new String[] {
      "png",
      "jpg",
      "jpeg",
      "dita",
      "xml",
      "md",
      "docx",
      "pdf",
      "text",
      "txt"
  };
  
  // Translator instance.
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Text area with user input.
   */
  private StyledText userInputTextArea;

  /**
   * Constructor
   * 
   * @param userInputTextArea Text area with user input.
   * @param name                   The action name.
   * @param image                  The action image icon.
   */
  public AttachFileToChatMessageAction(StyledText userInputTextArea, String name, ImageDescriptor image) {
    super(name, image);
    this.userInputTextArea = userInputTextArea;

    // The tooltip is the translated text plus a period. The same key without the period is used as
    // the chooser title.
    setToolTipText(TRANSLATOR.getTranslation("Attach_tooltip") + ".");
    
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    // A null choice inserts nothing. Otherwise the absolute path replaces the selection at the
    // caret, e.g. "${attach(/tmp/a.png)}".
    Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
        TRANSLATOR.getTranslation("Attach_tooltip"), 
        ACCEPTED_FILES_EXTENSIONS, 
        TRANSLATOR.getTranslation("Attach_file_filter_description")))
      .ifPresent(file -> userInputTextArea.insert("${attach(" + file.getAbsolutePath() + ")}"));
  }

}
