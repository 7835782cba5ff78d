/*
 * Validates a document for a tool call. execute chooses a URL, refuses files excluded by the
 * AI-ignore rules, and otherwise hands the URL and content to the shared validate content helper,
 * returning its text. Subclasses supply the current editor's URL and content, which are used when
 * the arguments do not carry them. Bad URLs and read failures become message strings, not
 * exceptions.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ValidateContentHelperProvider;
import com.valtevik.positron.utilities.functions.parameters.ValidateDocumentProperties;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Base executor for validating documents.
 *
 */
public abstract class ValidateFunctionExecutorBase implements FunctionExecutor {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ValidateFunctionExecutorBase.class);
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    if (log.isDebugEnabled()) {
      log.debug("Validate document content with arguments: " + arguments);
    }

    String toRet = null;
    ValidateDocumentProperties params = (ValidateDocumentProperties) arguments;

    try {
      URL url = null;
      // A url given in the arguments wins, and only without one is the current edited document's
      // URL used.
      if (params != null && params.url != null) {
        url = new URL(params.url);
      } else {
        url = getCurrentEditedDocumentURL();
      }

      if (url != null) {
        AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();

        // Without an ignore checker no file is treated as ignored. The denial message filters
        // passwords out of the URL before showing it.
        if (aiIgnoreChecker != null && aiIgnoreChecker.isIgnoredFromAiIgnoreFile(url)) {
          toRet = MessageFormat.format(Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"),
                  URLUtil.filterPasswords(url.toExternalForm()));
        } else {
          // Arguments that carry a url but no content pass null content to the helper. The editor
          // text is read only when there are no arguments at all.
          toRet = ValidateContentHelperProvider.getValidateContentHelper().validate(url, params != null ? params.content : getCurrentEditedDocumentContent(), null);
        }
      } else {
        toRet = "Could not determine location for file to validate";
      }
    } catch (MalformedURLException e) {
      // The string that failed to parse is echoed back in the message.
      toRet = "Could not create URL from " + (params != null ? params.url : null);
      log.error(e.getMessage(), e);
    } catch (IOException e) {
      toRet = "Could not obtain content from current document";
      log.error(e.getMessage(), e);
    }

    return toRet;
  }

  /**
   * Obtain current edited content URL.
   *
   * @return Current edited content URL.
   */
  protected abstract URL getCurrentEditedDocumentURL();

  /**
   * Obtain current edited content.
   *
   * @return Current edited content.
   *
   * @throws IOException Failed to obtain the current edited document content.
   */
  protected abstract String getCurrentEditedDocumentContent() throws IOException;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // ToolsExecutorBase returns this strategy when asked about either validate function's name.
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }

}
