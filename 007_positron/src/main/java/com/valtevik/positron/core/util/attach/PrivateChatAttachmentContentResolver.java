package com.valtevik.positron.core.util.attach;

/**
 * Handler for resolving attachments that follow an Oxygen Web Author format. 
 * 
 */
public interface PrivateChatAttachmentContentResolver {
  /**
   * Checks if the specified Uniform Resource Identifier (URI)
   * is a chat attachment.
   * 
   * @param attachmentURIPath The URI to check.
   * @return true The URI is a chat attachment.
   */
  static boolean isChatAttachment(String attachmentURIPath) {
    return attachmentURIPath != null && attachmentURIPath.startsWith("attachment://");
  }
  
  /**
   * Get the attachment content.
   * 
   * @param sessionID The session ID.
   * @param attachmentPath The attachment path.
   * 
   * @return The attachment content or null if it cannot be obtained.
   */
  byte[] getContent(String sessionID, String attachmentPath);
}
