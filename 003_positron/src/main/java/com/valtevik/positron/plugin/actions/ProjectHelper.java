/*
 * Implements ProjectRAGHelper so that every interface method reports retrieval, write and
 * confirmation features as off and returns null for every content lookup. Only the two extra
 * methods at the end read workspace options, and each turns an option string into a boolean.
 */
package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.utilities.functions.DocumentOverview;
import com.valtevik.positron.utilities.functions.ProjectRAGException;
import com.valtevik.positron.utilities.functions.ProjectRAGHelper;
import com.valtevik.positron.utilities.functions.RelatedReusableComponent;

import java.util.List;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

public class ProjectHelper implements ProjectRAGHelper {

  @Override
  public boolean isRagAvailable() {
    return false;
  }

  @Override
  public String getRelatedProjectContent(String keywords) throws ProjectRAGException {
    return null;
  }

  @Override
  public List<DocumentOverview> getRelatedProjectResourcesOverview(String keywords) throws ProjectRAGException {
    // Returns null rather than an empty list, so callers must check for null before iterating; the
    // same holds for getRelatedReusableComponents.
    return null;
  }

  @Override
  public String getRelatedWebHelpContent(String query, String webhelpUrl) throws ProjectRAGException {
    return null;
  }

  @Override
  public List<RelatedReusableComponent> getRelatedReusableComponents(String query) throws ProjectRAGException {
    return null;
  }

  @Override
  public boolean isWebHelpRagEnabled() {
    return false;
  }

  @Override
  public boolean isExternalRagEnabled() {
    return false;
  }

  @Override
  public String getWebHelpSiteDescription() {
    return null;
  }

  @Override
  public boolean isReusableComponentsRagAvailable() {
    return false;
  }

  @Override
  public boolean isRAGEnabledForChatAndActions() {
    return false;
  }

  @Override
  public boolean isWriteEnabledForChatAndActions() {
    return false;
  }

  @Override
  public boolean isAskConfirmationRAGFunctions() {
    return false;
  }

  @Override
  public boolean isAskConfirmationWriteFunctions() {
    return false;
  }

  @Override
  public String getDocumentContent(String docId) {
    return null;
  }
  
  /**
   * Reads "oxygen.positron.plugin.enable.chat.rag" as text, passing "true" as the default, and
   * parses it with Boolean.parseBoolean. Only a case-insensitive "true" gives true, so "on" gives
   * false. With no options storage it returns true.
   */
  public boolean isRAGEnabledInChat() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableChatValue = optionsStorage.getOption(
          "oxygen.positron.plugin.enable.chat.rag", 
          String.valueOf(true));
      return Boolean.parseBoolean(enableChatValue);
    }
    return true;
  }
  
  /**
   * Same steps as isRAGEnabledInChat but for the
   * "oxygen.positron.plugin.enable.project.rag.for.actions" option. A stored "false" or any other
   * non-"true" text disables it, and a missing storage enables it.
   */
  public boolean isRAGEnabledForActions() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {
      String enableActionValue = optionsStorage.getOption(
          "oxygen.positron.plugin.enable.project.rag.for.actions", 
          String.valueOf(true));
      return Boolean.parseBoolean(enableActionValue);
    }
    return true;
  }

}
