/*
 * Reads plugin options from the workspace options storage to decide which retrieval and write
 * functions chat and actions may use, and how much retrieved text is passed on. Most checks first
 * call areFunctionsAvailable, so turning off that one option disables the RAG, write, external and
 * web help paths together. The confirmation checks do not consult it. Document reads and web help
 * searches both cap their text with getRAGCharacterLimit.
 */
package com.valtevik.positron.core.tools.project;

import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelper;
import com.valtevik.positron.utilities.functions.RAGException;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * RAG functions.
 * 
 *
 */
public abstract class ProjectHelperBase implements FunctionsAndRAGHelper{
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ProjectHelperBase.class);
  /**
   * The maximum number of tokens to send in the prompt.
   */
  public static final int DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT = 15000;
  
  @Override
  public String getDocumentContent(String docUrl) throws IOException {
    // A null URL returns null without reading anything.
    if (docUrl != null) {
      String content = ContextExtractorUtil.readDocumentContent(new URL(docUrl));
      
      // Limit the size of the content.
      int maxRAGInputChars = getRAGCharacterLimit();
      // Keeps only the first characters up to the limit, e.g. with the default limit of 60000 a
      // 70000-character document is cut to 60000.
      if (content.length() > maxRAGInputChars) {
        content = content.substring(0, maxRAGInputChars);
      }
      return content;
    }
    return null;
  }
  
  /**
   * @return The number of characters that we use in the RAG input. Takes into account that 1 text 
   * token usually has 4 characters. 
   */
  protected int getRAGCharacterLimit() {
    int limitContent;
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // The stored value is a token count. It is read only when storage exists and functions are
    // available; otherwise the default applies.
    if (optionsStorage != null && areFunctionsAvailable()) {
      String limitContentValue = optionsStorage.getOption("oxygen.positron.plugin.limit.content.rag", Integer.toString(DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT));
      try {
        // Tokens become characters at four per token, e.g. an option of "15000" gives 60000 and
        // "2000" gives 8000.
        limitContent = (int)(NumberParserUtil.parseInt(limitContentValue) * 4.0f);
      } catch (ro.sync.basic.util.NumberFormatException e) {
        log.warn(e.getMessage(), e);
        // The characters for the default of 15000 tokens
        limitContent = DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT * 4;
      }
    } else {
      limitContent = DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT * 4;
    }
    return limitContent;
  }
  
  @Override
  public boolean isRAGEnabledForChatAndActions() {
    // Checked before reading the specific option, so the per-feature option is ignored while
    // functions are off.
    if (!areFunctionsAvailable()) {
      // They are not even enabled.
      return false;
    }
    
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableActionValue =
          optionsStorage.getOption("oxygen.positron.plugin.enable.project.rag.for.chat.actions",
              String.valueOf(true));
      return Boolean.parseBoolean(enableActionValue);
    }
    
    return true;
  }
  
  @Override
  public boolean isAskConfirmationRAGFunctions() {
    // This check is not gated by areFunctionsAvailable and defaults to asking when the option is
    // unset.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableActionValue =
          optionsStorage.getOption("oxygen.positron.plugin.ask.confirmation.rag",
              String.valueOf(true));
      return Boolean.parseBoolean(enableActionValue);
    }
    
    return true;
  }
  
  @Override
  public boolean isAskConfirmationWriteFunctions() {
    // Write functions always require confirmation; no option is consulted.
    return true;
  }
  
  @Override
  public boolean isWriteEnabledForChatAndActions() {
    if (!areFunctionsAvailable()) {
      // They are not even enabled.
      return false;
    }

    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableActionValue =
          optionsStorage.getOption("oxygen.positron.plugin.enable.project.write",
              String.valueOf(true));
      return Boolean.parseBoolean(enableActionValue);
    }

    return true;
  }
  
  /**
   * @return <code>true</code> if web help RAG is enabled.
   */
  public boolean isWebHelpRagEnabled() {
    // Web help needs external RAG enabled and a configured token that is not blank after trimming.
    // isExternalRagEnabled already includes the availability check.
    if (isExternalRagEnabled() && areFunctionsAvailable()) {
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
      if (optionsStorage != null) {
        String token = optionsStorage.getOption("oxygen.positron.plugin.webhelp.token", "");
        return token != null && !token.trim().isEmpty();
      }
    }
    
    return false;
  }
  
  /**
   * @return <code>true</code> if external RAG is enabled.
   */
  public boolean isExternalRagEnabled() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null && areFunctionsAvailable()) {
      String enableExternalRagValue = optionsStorage.getOption("oxygen.positron.plugin.enable.external.rag", Boolean.toString(true));
      return Boolean.valueOf(enableExternalRagValue);
    }
    
    return false;
  }
  
  @Override
  public String getRelatedWebHelpContent(String imposedSiteToken, String keywords)
      throws RAGException {
    // An imposed token always takes precedence over the configured one.
    String feedbackToken = imposedSiteToken;
    if (feedbackToken == null) {
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
      if (optionsStorage != null && areFunctionsAvailable()) {
        String token = optionsStorage. getOption("oxygen.positron.plugin.webhelp.token", "");
        // A blank configured token leaves the token null, and WebHelpSearchHelper then returns
        // null without sending any request.
        if (token != null && !token.trim().isEmpty()) {
          feedbackToken = token;
        }
      }
    }
    
    // The same character limit used for document reads caps the combined text of the fetched
    // pages.
    return WebHelpSearchHelper.getRelatedWebHelpContent(feedbackToken, keywords, getRAGCharacterLimit());
  }
  
  public String getWebHelpSiteDescription() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // Returns an empty string when the option is unset, but null when storage is missing or
    // functions are off.
    if (optionsStorage != null && areFunctionsAvailable()) {
      return optionsStorage.getOption("oxygen.positron.plugin.webhelp.site.description", "");
    }
    
    return null;
  }
  
  /**
   * @return <code>true</code> if the option that enables RAG is enabled.
   */
  public boolean areFunctionsAvailable() {
    // This option is the master switch for the checks above. It defaults to true when unset, but
    // the method returns false when no options storage exists.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableRAGOption =
          optionsStorage.getOption("oxygen.positron.plugin.enable.rag", String.valueOf(true));
      return Boolean.parseBoolean(enableRAGOption);
    }

    // No options storage, not available
    return false;
  }
}
