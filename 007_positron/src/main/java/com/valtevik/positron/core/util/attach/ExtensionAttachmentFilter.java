/*
 * Rejects a URL unless the workspace's utility access reports it as a supported image URL. It
 * judges by URL alone and never reads the content.
 */
package com.valtevik.positron.core.util.attach;

import com.valtevik.positron.core.plugin.Translator;

import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Detects the attachment using the URL extension.
 */
public class ExtensionAttachmentFilter implements ImageAttachmentsFilter {
  @Override
  public void accept(URL resource) throws InvalidAttachmentException {
    // On failure, the message key is translated each time.
    if (!PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().isSupportedImageURL(resource)) {
      throw new InvalidAttachmentException(Translator.getInstance().getTranslation(
          "Invalid_Attachment_Message"));
    }
  }
}
