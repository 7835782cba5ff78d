package com.valtevik.positron.core.util.attach;

import com.valtevik.positron.core.plugin.Translator;

import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Picks one check per URL: by extension when the workspace knows the type, otherwise by reading
 * the content.
 */
public class ImageAttachmentsFilterImpl implements ImageAttachmentsFilter {
  private ExtensionAttachmentFilter extensionAttachmentsFilter = new ExtensionAttachmentFilter();
  private ImageReaderAttachmentFilter readerAttachmentsFilter = new ImageReaderAttachmentFilter();
  
  @Override
  public void accept(URL resourceURL) throws InvalidAttachmentException {
    if (resourceURL != null) {
      UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
      String ext = utilAccess.getExtension(resourceURL);
      // Known types go to the extension check, so a known non-image type is rejected without
      // opening it. A missing extension or an unrecognized type falls back to reading the content.
      if (ext != null && !ext.isEmpty() && !isUnknownResource(resourceURL, utilAccess)) {
        extensionAttachmentsFilter.accept(resourceURL);
      } else {
        readerAttachmentsFilter.accept(resourceURL);
      }
    } else {
      // A null URL gets the same user message as any invalid attachment.
      throw new InvalidAttachmentException(Translator.getInstance().getTranslation(
          "Invalid_Attachment_Message"));
    }
  }

  /**
   * We validate the resource with the extension if possible. When the content
   * type is not clear we read and test the resource.
   * 
   * @param resourceURL The resource to validate.
   * @param utilAccess  Util access used to query information about the resource. 
   * 
   * @return <code>true</code> if the resource needs to be validated on content.
   */
  private static boolean isUnknownResource(URL resourceURL, UtilAccess utilAccess) {
    // A recognized image format, no need to validate by content.
    return !utilAccess.isSupportedImageURL(resourceURL)
        // An unhandled binary resource, validate with the extension.
        && !utilAccess.isUnhandledBinaryResourceURL(resourceURL)
        // Ask the workspace about this resource.
        && utilAccess.getContentType(resourceURL.toString()) == null;
  }
}
