package com.valtevik.positron.core.util.attach;

import java.net.URL;

/**
 * Checks if an attachment is valid or not. 
 */
public interface ImageAttachmentsFilter {
  /**
   * Accept a resource if it matches the implementation. If not it throws an
   * exception with the not valid reason.
   * 
   * @param resourceURL A URL pointing to the resource.
   * 
   * @throws InvalidAttachmentException Based on the implementation.
   */
  void accept(URL resourceURL) throws InvalidAttachmentException;
  
  /**
   * Clean the sensitive information inside the given URL.
   * 
   * @param resourceURL The initial URL.
   * 
   * @return The cleaned URL.
   */
  default URL cleanSensitiveInfo(URL resourceURL) {
    // By default the URL is returned unchanged. Implementations that can spot sensitive parts in
    // it should override this.
    return resourceURL;
  }
}
