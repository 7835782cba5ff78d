package com.valtevik.positron.plugin.diff;

import java.net.URL;
import java.net.URLStreamHandler;

import ro.sync.exml.plugin.lock.LockHandler;
import ro.sync.exml.plugin.urlstreamhandler.URLHandlerReadOnlyCheckerExtension;
import ro.sync.exml.plugin.urlstreamhandler.URLStreamHandlerWithLockPluginExtension;

/**
 * Installs the current and modified content view extension.
 */
public class CustomProtocolURLHandlerExtension implements URLStreamHandlerWithLockPluginExtension, URLHandlerReadOnlyCheckerExtension {
  /**
   * The prefix for our URLs.
   */
  private static final String PREVIEW_PREFIX = "preview-";

  @Override
  public URLStreamHandler getURLStreamHandler(String protocol) {
    // Our protocol
    URLStreamHandler urlStreamHandler = null;
    // Any protocol with the prefix gets a new handler, whatever hint follows it; every other
    // protocol gets null.
    if (protocol.startsWith(PREVIEW_PREFIX)) {
      urlStreamHandler = new PreviewURLHandler();
    }
    
    return urlStreamHandler;
  }

  @Override
  public LockHandler getLockHandler() {
    // No lock handler
    return null;
  }

  @Override
  public boolean isLockingSupported(String protocol) {
    return false;
  }

  @Override
  public boolean canCheckReadOnly(String protocol) {
    // If the protocol is ours
    return protocol.startsWith(PREVIEW_PREFIX);
  }

  /**
   * "preview-modified-file" is read-only, while "preview-modifiededitable-file" is not, as its
   * protocol lacks the "-modified-" substring.
   */
  @Override
  public boolean isReadOnly(URL url) {
    // Read-only URLs are identified by the presence of "-modified-" in the protocol.
    return url.getProtocol().contains("-modified-");
  }
}
