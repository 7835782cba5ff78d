/*
 * Builds a popup menu button whose entries each insert an editor-variable placeholder into the
 * chat input text area at its caret. The four plain entries insert fixed tokens, while the last
 * reuses AttachFileToChatMessageAction, which asks for a file and inserts an attach token holding
 * its absolute path. The helper keeps no state, so each call returns a new menu bound to the given
 * text area.
 */
package com.valtevik.positron.eclipse.chat.editorvariables;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.chat.actions.AttachFileToChatMessageAction;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.StyledText;

public class EditorVariablesManagerUIHelper {
  
  /**
   * Shown as the attach entry's label prefix only; the text actually inserted carries the chosen
   * file path instead of the dots.
   */
  public static final String ATTACH_EDITOR_VARIABLE_DESCRIPTOR = "${attach(...)}";

  /**
   * Private so the class is used only through its static factory method.
   */
  private EditorVariablesManagerUIHelper() {}

  /**
   * Create editor vars dropdown actions.
   * @param userInputTextArea Text area with user input.
   * @return The menu with vars actions.
   */
  public static PopupMenuAction createEditorVariablesDropDown(StyledText userInputTextArea) {
    Translator translator = Translator.getInstance();
    
    PopupMenuAction editorVarsMenuButton = 
        new PopupMenuAction(
            translator.getTranslation("Insert_vars_tooltip"), 
            IconsLoader.loadIcon("/images/InsertEditorVariables16.png"));

    // Populate menu with list of editor vars

    // ${selection}
    Action selectionEdVarAction = new Action("${selection} - " + translator.getTranslation("Current_selected_content")) {
      @Override
      public void run() {
        userInputTextArea.insert("${selection}");
      }
    };
    editorVarsMenuButton.addAction(selectionEdVarAction);

    // ${selection-original}
    final Action originalContentAction = 
        new Action("${selection-original} - " + translator.getTranslation("Selection_original_shortdesc")) {
      @Override
      public void run() {
        userInputTextArea.insert("${selection-original}");
      }
    };
    // Only the two selection variants get a tooltip, explaining the extra meaning their short
    // label cannot hold.
    originalContentAction.setToolTipText(translator.getTranslation("Selection_original_editor_variable_tooltip"));
    editorVarsMenuButton.addAction(originalContentAction);
    
    // ${selection-final}
    final Action finalContentAction = 
        new Action("${selection-final} - " + translator.getTranslation("Selection_final_shortdesc")) {
      @Override
      public void run() {
        userInputTextArea.insert("${selection-final}");
      }
    };
    finalContentAction.setToolTipText(translator.getTranslation("Selection_final_editor_variable_tooltip"));
    editorVarsMenuButton.addAction(finalContentAction);

    // ${document}
    Action documentEdVarAction = new Action("${document} - " + translator.getTranslation("Entire_document_content")) {
      @Override
      public void run() {
        userInputTextArea.insert("${document}");
      }
    };
    editorVarsMenuButton.addAction(documentEdVarAction);

    // ${attach(...)}
    final AttachFileToChatMessageAction attachFileToChatMessageAction = 
        new AttachFileToChatMessageAction(
            userInputTextArea, 
            ATTACH_EDITOR_VARIABLE_DESCRIPTOR + " - " + 
                translator.getTranslation("Attach_tooltip") + ".", 
            null);
    // A null image leaves this entry without an icon; its constructor also sets a tooltip from the
    // same translation key.
    editorVarsMenuButton.addAction(attachFileToChatMessageAction);

    // Each call builds new actions, so callers should create one menu per text area.
    return editorVarsMenuButton;
  }

}
