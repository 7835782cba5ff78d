/*
 * Answers the tool call for the location of the document in the main editor. It returns the editor
 * URL passed through URLUtil.clearUserInfo, or a translated access-denied message built around
 * that value when the AI ignore checker excludes the file.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCurrentEditorFileLocationFunctionSignature;

import java.net.URL;
import java.text.MessageFormat;

import ro.sync.basic.util.URLUtil;

/**
 * Function executor that returns the location of the opened file.
 */
public class GetCurrentEditorFileLocationFunctionExecutor extends DocumentAccessFunctionExecutor {

  /**
   * Function definition.
   */
  private final GetCurrentEditorFileLocationFunctionSignature functionDef;

  /**
   * Constructor.
   */
  public GetCurrentEditorFileLocationFunctionExecutor() {
    functionDef = new GetCurrentEditorFileLocationFunctionSignature();
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }

  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    // Kept when there is no content extractor or the editor has no location.
    Object toReturn = "No document is opened in the application main editor area.";
    
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if (documentContentExtractor!= null) {
      URL editorLocation = documentContentExtractor.getEditorLocation();
      if (editorLocation != null) {
        toReturn = URLUtil.clearUserInfo(editorLocation);

        AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
        // The ignore check uses the original editor URL, while the message shows the cleared
        // value. A missing checker means nothing is excluded.
        if(aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(editorLocation)) {
          toReturn = MessageFormat.format(Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"), toReturn);
        }
      }
    }    

    return toReturn;
  }
  
  /**
   * Only the last pending call is kept, as for the other readers of the current editor.
   */
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
