/*
 * Accepts an attachment only when its leading bytes are recognised by some ImageIO reader, so the
 * check goes by content rather than by file name. accept opens a URL connection, wraps its stream
 * for ImageIO and asks for matching readers. It returns false when no reader matches or when
 * opening or reading fails, and on every path it restores the JVM-wide cache flag and closes the
 * streams.
 */
package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.util.AttachmentsFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * An implementation for attachments filter based on file/image signature.
 */
public class FileSignatureAttachmentFilter implements AttachmentsFilter {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(FileSignatureAttachmentFilter.class);
  
  @Override
  public boolean accept(URL resource) {
    // ImageIO's cache flag is global to the JVM, so the previous value is saved here and put back
    // in finally.
    boolean oldUseCache = ImageIO.getUseCache();
    URLConnection openConnection = null;
    InputStream inputStream = null;
    ImageInputStream imageStream = null;
    try {
      // With caching off, ImageIO does not create a temporary cache file while probing the stream.
      ImageIO.setUseCache(false);
      openConnection = URLUtil.openConnection(resource);
      inputStream = openConnection.getInputStream();
      imageStream = ImageIO.createImageInputStream(inputStream);
      // Readers are picked by checking the stream's leading bytes against each format's signature;
      // no image is decoded.
      Iterator<ImageReader> iterator = ImageIO.getImageReaders(imageStream);
      if (!iterator.hasNext()) {
        return false;
      }
      
      return true;
    } catch (IOException ex) {
      log.debug(ex.getMessage(), ex);
    } finally {
      ImageIO.setUseCache(oldUseCache);
      // The image stream wrapper is closed before the input stream beneath it, and the connection
      // is released last.
      if (imageStream != null) {
        try {
          imageStream.close();
        } catch (IOException e) {
          if (log.isDebugEnabled()) {
            log.debug(e.getMessage(), e);
          }
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          if (log.isDebugEnabled()) {
            log.debug(e.getMessage(), e);
          }
        }
      }
      URLUtil.disconnect(openConnection);
    }
    
    // Reached only after an IOException, because both paths inside the try block return.
    return false;
  }

}
