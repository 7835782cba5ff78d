package com.valtevik.positron.plugin.chat.editorvariables;

import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Manages the editor variables expansion.
 */
public class EditorVariablesManager {

  /**
   * The <code>${document}</code> editor variable.
   */
  private static final String DOCUMENT_EDITOR_VARIABLE = "${document}";

  /**
   * Creates the editor variables splitter drop-down.
   * 
   * @param pluginResourceBundle             The plugin resource bundle.
   * @param userInputTextArea                The user input text area.
   *
   * @return The created editor variable insertion drop-down.
   */
  public static SplitMenuButton createEditorVariablesDropDown(PluginResourceBundle pluginResourceBundle,
      JTextArea userInputTextArea) {
    SplitMenuButton useEditorVariables =
        OxygenUIComponentsFactory.createSplitMenuButton(null,
            Icons.loadIcon("/images/InsertEditorVariables16.png"), false,
            false, true, false);
    useEditorVariables.setToolTipText(pluginResourceBundle.getMessage("Insert_vars_tooltip"));

    // Label prefix for the menu item. The inserted text is only the variable itself.
    final String inputFormat = "${selection} - ";

    AbstractAction selEdVariable = new AbstractAction(inputFormat + 
        pluginResourceBundle.getMessage("Current_selected_content")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Inserts at the caret without replacing any selected text in the input area.
        userInputTextArea.insert("${selection}", userInputTextArea.getCaretPosition());
      }
    };;
    useEditorVariables.add(selEdVariable);
    
    AbstractAction docEdVariable = new AbstractAction(
        DOCUMENT_EDITOR_VARIABLE + " - " 
            + pluginResourceBundle.getMessage("Entire_document_content")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        userInputTextArea.insert(DOCUMENT_EDITOR_VARIABLE, userInputTextArea.getCaretPosition());
      }
    };;
    useEditorVariables.add(docEdVariable);
    
    // Starts disabled.
    useEditorVariables.setEnabled(false);
    
    // The button starts disabled, and the caller has to enable it.
    return useEditorVariables;
  }

  /**
   * Get the contents for the known editor variables expansions referenced by the
   * given sentence.
   * 
   * @param pluginResourceBundle Plugin resource bundle.
   * @param defaultActionProvider A provider of the {@link DefaultActionInteractor}.
   * @param userInput            A sentence potentially having editor variables
   *                             references in.
   * @return The content for the known editor variables expansions referenced by
   *         the given sentence.
   * @throws EditorVariablesExpandException If some error occurs while expanding.
   */
  public static String expandEditorVariables(
      PluginResourceBundle pluginResourceBundle,
      DefaultActionInteractorProvider defaultActionProvider,
      String userInput) throws EditorVariablesExpandException {
    // May be null. This only matters when the input references a variable, because
    // checkDocumentIsOpened then throws.
    DefaultActionInteractor defaultActionInteractor = defaultActionProvider.getDefaultActionInteractor();

    // ${selection} is expanded before ${document}. If the selected text itself contains
    // ${document}, that occurrence is expanded too.
    if (userInput.contains("${selection}")) {
      // Make sure we have a document opened!
      checkDocumentIsOpened(defaultActionInteractor, pluginResourceBundle);

      // Replace ${selection}.
      String sel = defaultActionInteractor.getSelectedContent();
      // Only null counts as "no selection". An empty selection replaces the variable with an empty
      // string.
      if (sel == null) {
        // No selected content.
        throw new EditorVariablesExpandException(pluginResourceBundle.getMessage("No_content_selected"));
      } else {
        // Replaces every occurrence, not just the first.
        userInput = userInput.replace("${selection}", sel);
      }
    }

    if (userInput.contains(DOCUMENT_EDITOR_VARIABLE)) {
      // Make sure we have a document opened!
      checkDocumentIsOpened(defaultActionInteractor, pluginResourceBundle);

      // Replace ${document}.
      String docContent = defaultActionInteractor.getEntireDocumentContent();
      // If the document content is null, ${document} stays in the text literally and no error is
      // raised.
      if (docContent != null) {
        userInput = userInput.replace(DOCUMENT_EDITOR_VARIABLE, docContent);
      }
    }

    // Input with no known variables comes back unchanged.
    return userInput;
  }

  /**
   * Checks that there is a document opened, throws an exception otherwise.
   * 
   * @param actionInteractor     Action interactor.
   * @param pluginResourceBundle Plugin resource bundle.
   * 
   * @throws EditorVariablesExpandException If there is no document opened.
   */
  private static void checkDocumentIsOpened(
      DefaultActionInteractor actionInteractor,
      PluginResourceBundle pluginResourceBundle) throws EditorVariablesExpandException {
    // A null interactor is treated the same as having no document open.
    if (actionInteractor == null || !actionInteractor.isDocumentOpened()) {
      throw new EditorVariablesExpandException(pluginResourceBundle.getMessage("No_document_opened"));
    }
  }
}
