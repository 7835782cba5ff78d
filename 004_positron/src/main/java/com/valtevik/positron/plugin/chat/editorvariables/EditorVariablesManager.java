package com.valtevik.positron.plugin.chat.editorvariables;

import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.plugin.Translator;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.component.AuthorComponentException;
import ro.sync.ecss.extensions.api.component.AuthorComponentFactory;
import ro.sync.ecss.extensions.api.component.EditorComponentProvider;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Utility class that groups operation with editor variables of Positron AI Chat.
 *
 */
public class EditorVariablesManager {
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(EditorVariablesManager.class);
  
  
  /**
   * Tokens are matched literally with contains and replace. ${selection} has no constant and is
   * written inline wherever it is used.
   */
  public static final String DOCUMENT_EDITOR_VARIABLE = "${document}";
  public static final String SELECTION_ORIGINAL_EDITOR_VARIABLE = "${selection-original}";
  public static final String SELECTION_FINAL_EDITOR_VARIABLE = "${selection-final}";
  public static final String ATTACH_EDITOR_VARIABLE_DESCRIPTOR = "${attach(...)}";
  
  /**
   * @param userInput The AI user input.
   *  
   * @return <code>true</code> if the user input contains at least one of these AI variables, <code>false</code> otherwise:
   * ${selection}, ${selection-final}, ${selection-original} and ${document}.
   */
  public static boolean containsContentRelatedEditorVariables(String userInput) {
    // A null input holds no variables, so the result is false.
    if (userInput != null) {
      // "${selection}" closes its brace right after "selection". It therefore never matches inside
      // "${selection-original}" or "${selection-final}", and these checks do not overlap.
      return userInput.contains("${selection}")
          || userInput.contains(EditorVariablesManager.DOCUMENT_EDITOR_VARIABLE)
          || userInput.contains(EditorVariablesManager.SELECTION_FINAL_EDITOR_VARIABLE)
          || userInput.contains(EditorVariablesManager.SELECTION_ORIGINAL_EDITOR_VARIABLE);
    }

    return false;
  }
  
  /**
   * Expand editor variables from a user input text. Expandable variables are:
   *   - document content: ${document}
   *   - selection content: ${selection}
   *   - original selection content(selection excluding inserted FTCs, including deleted): ${selection-original} 
   *   - final selection content(selection including inserted FTCs, excluding deleted): ${selection-final}
   * 
   * @param defaultActionProvider Provider of default action interactor that manages opened editor information
   * @param userInput The user input.
   * 
   * @return The user input text with expanded variables.
   * 
   * @throws EditorVariablesExpandException When no document is opened or no content is selected.
   * @throws BadLocationException
   * @throws OperationCancelledByAiIgnoreException
   */
  public static String expandEditorVariables(DefaultActionInteractorProvider defaultActionProvider, String userInput) throws EditorVariablesExpandException, BadLocationException,
  OperationCancelledByAiIgnoreException {
    DefaultActionInteractor defaultActionInteractor = defaultActionProvider.getDefaultActionInteractor();
    // userInput must not be null. Variables are expanded in order: ${selection}, ${document}, then
    // the tracked-change ones. Text inserted by an earlier step that contains a later token gets
    // expanded too.
    if (userInput.contains("${selection}")) {
      //Validate if document is opened.
      checkDocumentIsOpened(defaultActionInteractor);

      // Get the selected content.
      String sel = defaultActionInteractor.getSelectedContent();
      if (sel != null) {
        userInput = userInput.replace("${selection}", sel);
      } else {
        // A missing selection is an error, unlike ${document}, which is left in place when its
        // content is null.
        throw new EditorVariablesExpandException(Translator.getInstance().getTranslation("No_content_selected"));
      }
    }
    if (userInput.contains(DOCUMENT_EDITOR_VARIABLE)) {
      //Validate if document is opened.
      checkDocumentIsOpened(defaultActionInteractor);

      //Get the entire document content.
      String docContent = defaultActionInteractor.getEntireDocumentContent();
      if (docContent != null) {
        // Every occurrence of the token is replaced by the whole document content.
        userInput = userInput.replace(DOCUMENT_EDITOR_VARIABLE, docContent);
      }
    }

    if (userInput.contains(SELECTION_ORIGINAL_EDITOR_VARIABLE) || userInput.contains(SELECTION_FINAL_EDITOR_VARIABLE)) {
      //Validate if document is opened.
      checkDocumentIsOpened(defaultActionInteractor);

      // Both tracked-change variables share one temporary load of the document.
      userInput = expandOriginalAndFinalTrackedChangesVariables(userInput, defaultActionInteractor);

    }
    return userInput;
  }

  /**
   * Expand the editorial variables that are dependent of the change tracking capabilities.
   * 
   * @param userInput The user input string which may contain variables.
   * @param defaultActionInteractor Contains information of the opened AI action.
   * 
   * @return The user input with the parsed variables related to FTCs.
   */
  private static String expandOriginalAndFinalTrackedChangesVariables(
      String userInput,
      DefaultActionInteractor defaultActionInteractor) {
    //Load the document in a separate editor component where the FTCs can be accepted/rejected.
    Optional<EditorComponentProvider> editorComponent = 
        createEditorComponent(defaultActionInteractor.getDocumentLocation(), defaultActionInteractor.createDocumentReader());

    // If the copy cannot be loaded, both tracked-change variables stay unexpanded in the text.
    if (editorComponent.isPresent()) {
      try {
        WSAuthorEditorPage currentPage = (WSAuthorEditorPage) editorComponent.get().getWSEditorAccess().getCurrentPage();
        AuthorDocumentController documentController = currentPage.getDocumentController();
        //Convert the offsets of the AI action.
        Position startPos = documentController.createPositionInContent(defaultActionInteractor.getSelectionStart());
        Position endPos = documentController.createPositionInContent(defaultActionInteractor.getSelectionEnd());

        AuthorReviewController reviewController = currentPage.getReviewController();
        // Final is expanded before original. Each step undoes its own edit, so the next one starts
        // from the copy as it was loaded.
        userInput = expandSelectionFinal(userInput, reviewController, documentController, startPos, endPos);
        userInput = expandSelectionOriginal(userInput, reviewController, documentController, startPos, endPos);

      } catch (BadLocationException e) {
        // A bad offset is only logged, and the variables not yet replaced remain in the text.
        logger.error(e.getMessage(), e);
      } finally {
        // The temporary editor component is disposed on every path once it has been created.
        AuthorComponentFactory.getInstance().disposeEditorComponentProvider(editorComponent.get());
      }
    }

    return userInput;
  }
  
  

  /**
   * @param location The document location.
   * @param reader The reader of the document content.
   * 
   * @return The loaded editor component provider for the given reader.
   */
  private static Optional<EditorComponentProvider> createEditorComponent(String location, Reader reader) {

    EditorComponentProvider editorComponent = null;
    try {
      editorComponent =
          AuthorComponentFactory.getInstance().createEditorComponentProvider(new String[] {"Author"}, "Author");
      // A location that is not a valid URL, or a failed load, gives an empty Optional instead of
      // an exception.
      editorComponent.load(new URL(location), reader);

      return Optional.of(editorComponent);
    } catch (AuthorComponentException | MalformedURLException e) {
      logger.error(e.getMessage(), e);
      if (editorComponent != null) {
        AuthorComponentFactory.getInstance().disposeEditorComponentProvider(editorComponent);
      }
      closeReader(reader);
      return Optional.empty();
    }
  }

  /**
   * @param reader The reader to close.
   */
  private static void closeReader(Reader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
    }
  }

    /**
     * Expand the selection original variable with the content that would be obtained if the FTCs from
     * the original selection would be rejected.
     * 
     * @param userInput Used to replace the ${selection-original} variable with the actual value.
     * @param authorReviewController Used to reject the ${selection-original} FTCs.
     * @param documentController The document controller.
     * @param startPos Selection start position.
     * @param endPos Selection end position.
     * 
     * @return The user input with the ${selection-original} variable replaced
     */
  private static String expandSelectionOriginal(
      String userInput,
      AuthorReviewController authorReviewController,
      AuthorDocumentController documentController,
      Position startPos,
      Position endPos) {
    if (userInput.contains(SELECTION_ORIGINAL_EDITOR_VARIABLE)) {
      try {
        // Rejecting changes the loaded copy, not the document the user is editing.
        authorReviewController.rejectSelection(startPos.getOffset(), endPos.getOffset());

        //Extract the new original selection.
        String originalContent = serializeContent(documentController, startPos.getOffset(), endPos.getOffset());

        userInput = userInput.replace(SELECTION_ORIGINAL_EDITOR_VARIABLE, originalContent);
      } catch (BadLocationException e) {
        logger.error(e.getMessage(), e);
      } finally {
        //The selection original value has been exported, perform undo to return to the original state.
        documentController.getUndoManager().undo();
      }
    }

    // The undo in the finally block also runs when rejecting or serializing fails.
    return userInput;
  }

  /**
   * Expand the selection final variable with the content that would be obtained if the FTCs from
   * the original selection would be accepted.
   * 
   * @param userInput Used to replace the ${selection-final} variable with the actual value.
   * @param authorReviewController Used to accept the ${selection-final} FTCs.
   * @param documentController The document controller.
   * @param startPos Selection start position.
   * @param endPos Selection end position.
   * 
   * @return The user input with the ${selection-final} variable replaced
   * */
  private static String expandSelectionFinal(
      String userInput, 
      AuthorReviewController authorReviewController,
      AuthorDocumentController documentController, 
      Position startPos, 
      Position endPos) {
    if (userInput.contains(SELECTION_FINAL_EDITOR_VARIABLE)) {

      try {
        // Accepting changes the loaded copy. The undo in the finally block reverts it even when a
        // step fails.
        authorReviewController.acceptSelection(startPos.getOffset(), endPos.getOffset());

        //Extract the new final selection.
        String finalContent = serializeContent(documentController, startPos.getOffset(), endPos.getOffset());
        userInput = userInput.replace(SELECTION_FINAL_EDITOR_VARIABLE, finalContent);

      } catch (BadLocationException e) {
        logger.error(e.getMessage(), e);
      } finally {
        //Revert to the original state.
        documentController.getUndoManager().undo();
      }
    }

    return userInput;
  }

  /**
   * Serialize a document fragment given by it's offsets to XML.
   * 
   * @param docCtrl The document controller.
   * @param start The start offset.
   * @param end The end offset.
   * 
   * @return The serialized content.
   * 
   * @throws BadLocationException
   */
  private static String serializeContent(AuthorDocumentController docCtrl, int start, int end) throws BadLocationException {
    // The end is treated as exclusive and passed as end - 1. For example, offsets 10 and 20 copy
    // content from 10 through 19.
    AuthorDocumentFragment frag = docCtrl.createDocumentFragment(start, end - 1, true);
    return docCtrl.serializeFragmentToXML(frag);
  }

  /**
   * Validation method that check if a document is opened and throw exception if not.
   * 
   * @param actionInteractor The AI default action interactor
   * 
   * @throws EditorVariablesExpandException Thrown when there is no active document.
   */
  private static void checkDocumentIsOpened(DefaultActionInteractor actionInteractor) throws EditorVariablesExpandException {
    // A null interactor counts the same as no opened document.
    if (actionInteractor == null || !actionInteractor.isDocumentOpened()) {
      throw new EditorVariablesExpandException(Translator.getInstance().getTranslation("No_document_opened"));
    }
  }
}
