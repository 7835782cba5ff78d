package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.plugin.AIPositronInfoProvider;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Opens a link: the marker of the AI service configuration opens that preferences page, any other
 * link opens in the browser.
 */
public class LinkOpener {

  /**
   * The link that opens the AI service configuration page.
   */
  private static final String OPEN_CONFIG_PAGE_MARKER = "marker.open.config.page.action";

  /**
   * Opens web pages.
   */
  private final BrowserOpener opener;

  /**
   * Constructor.
   * 
   * @param opener Opens web pages.
   */
  public LinkOpener(BrowserOpener opener) {
    this.opener = opener;
  }

  /**
   * Open a link.
   * 
   * @param uri The link.
   */
  public void openLink(String uri) {
    if (OPEN_CONFIG_PAGE_MARKER.equals(uri)) {
      String key = AIPositronInfoProvider.getInstance().getInfo().getAIServiceConfigurationPageKey();
      PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(new String[] {key}, key, true);
    } else {
      opener.openWebpage(uri);
    }
  }
}
