package com.valtevik.positron.plugin.chat.editorvariables;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;
import com.valtevik.positron.plugin.chat.actions.AttachFileToChatMessageAction;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * 
 * Utility class that groups operation with editor variables that are needed to create an AI User Input object.  
 *
 */
public class EditorVariablesManagerUIHelper {
  
  /**
   * Variable editor descriptor.
   */
  public static final String ATTACH_EDITOR_VARIABLE_DESCRIPTOR = "${attach(...)}";
  
  /**
   * Private constructor.
   */
  private EditorVariablesManagerUIHelper() {}
  
  /**
   * Creates the split menu button that is used to add editor variables. The button displays a list of editor
   * variables that will be used/expanded by the AI in order to generate the response:
   *  - document content: ${document}
   *  - selection content: ${selection}
   *  - original selection content(selection excluding inserted FTCs, including deleted): ${selection-original} 
   *  - final selection content(selection including inserted FTCs, excluding deleted): ${selection-final} 
   * 
   * @param userInputTextUpdater The object that manages the representation of AI User input.
   * 
   * @return The AI editor variables split menu button.
   */
  public static SplitMenuButton createEditorVariablesDropDown(UserInputTextHandler userInputTextUpdater) {
    //Creates the menu button list that contains editor variables that can be used in a chat message.
    Translator translator = Translator.getInstance();

    // The button shows only the icon and no text, so the tooltip set next is its only textual
    // hint.
    SplitMenuButton editorVarsMenuButton = 
        OxygenUIComponentsFactory.createSplitMenuButton(null, IconsLoader.loadIcon("/images/InsertEditorVariables16.png"), false, false, true, false);
    editorVarsMenuButton.setToolTipText(translator.getTranslation("Insert_vars_tooltip"));

    // The action used to insert ${selection} editor variable at the current position in the chat input text field.
    AbstractAction selectionEdVarAction = new AbstractAction(
        "${selection}"
        + " - " + translator.getTranslation("Current_selected_content")) {
      /**
       * Invoked when an action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        // The inserted token must match exactly what EditorVariablesManager searches for. It is
        // written literally because no constant exists for it.
        userInputTextUpdater.insertTextAtCurrentPosition("${selection}");
      }
    };
    // Items appear in the order they are added: selection, original, final, document, attach.
    editorVarsMenuButton.add(selectionEdVarAction);

    // The action used to insert the ${selection-original} editor variable at the current position in the chat input text field.
    AbstractAction originalContentAction = new AbstractAction(
        EditorVariablesManager.SELECTION_ORIGINAL_EDITOR_VARIABLE
        + " - " + translator.getTranslation("Selection_original_shortdesc")) {
      /**
       * Invoked when an action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        // The constant is shared with EditorVariablesManager, so the inserted token and the
        // expanded token cannot drift apart.
        userInputTextUpdater.insertTextAtCurrentPosition(EditorVariablesManager.SELECTION_ORIGINAL_EDITOR_VARIABLE);
      }
    };
    // The short label cannot explain the tracked-change meaning, so the longer explanation goes in
    // the item tooltip.
    originalContentAction.putValue(
        AbstractAction.SHORT_DESCRIPTION,
        translator.getTranslation("Selection_original_editor_variable_tooltip"));
    editorVarsMenuButton.add(originalContentAction);

    // The action used to insert the ${selection-final} editor variable at the current position in the chat input text field.
    AbstractAction finalContentAction = new AbstractAction(
        EditorVariablesManager.SELECTION_FINAL_EDITOR_VARIABLE
        + " - " + translator.getTranslation("Selection_final_shortdesc")) {
      /**
       * Invoked when an action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        userInputTextUpdater.insertTextAtCurrentPosition(EditorVariablesManager.SELECTION_FINAL_EDITOR_VARIABLE);
      }
    };
    // This tooltip pairs with the original-selection one and describes the accepted-changes view.
    finalContentAction.putValue(
        AbstractAction.SHORT_DESCRIPTION,
        translator.getTranslation("Selection_final_editor_variable_tooltip"));
    editorVarsMenuButton.add(finalContentAction);
    
    // The action used to insert ${document} editor variable at the current position in the chat input text field.
    AbstractAction documentEdVarAction = new AbstractAction(EditorVariablesManager.DOCUMENT_EDITOR_VARIABLE + " - " +
        translator.getTranslation("Entire_document_content")) {
      /**
       * Invoked when an action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        // The inserted token is the one expandEditorVariables replaces with the whole document.
        userInputTextUpdater.insertTextAtCurrentPosition(EditorVariablesManager.DOCUMENT_EDITOR_VARIABLE);
      }
    };    
    editorVarsMenuButton.add(documentEdVarAction);
    
    // The action used to trigger the attach file chooser in order to include the file content in the chat input text field.
    AttachFileToChatMessageAction  attachFileAction = new AttachFileToChatMessageAction(userInputTextUpdater, ATTACH_EDITOR_VARIABLE_DESCRIPTOR + " - " +
        translator.getTranslation("Attach_tooltip") + ".", null);
    // Attach opens a file chooser instead of inserting a fixed token. Its descriptor has the same
    // text as the constant in EditorVariablesManager. Unlike the other labels, this one ends with
    // a period.
    editorVarsMenuButton.add(attachFileAction);
    
    //Disable initially this split menu button until a document is opened.
    editorVarsMenuButton.setEnabled(false);
    
    // The button is returned disabled. Callers must enable it once a document is opened.
    return editorVarsMenuButton;
  }
}
