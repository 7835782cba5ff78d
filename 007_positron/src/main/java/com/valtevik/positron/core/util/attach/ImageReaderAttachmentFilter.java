/*
 * Validates a URL by reading its content: the connection's stream is wrapped in an ImageIO input
 * stream and accepted only if some registered image reader recognizes it. The streams and the
 * connection are closed in finally, and a failure then becomes a translated exception.
 */
package com.valtevik.positron.core.util.attach;

import com.valtevik.positron.core.plugin.Translator;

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
 * Validates the attachment cheking the image reader.
 */
class ImageReaderAttachmentFilter implements ImageAttachmentsFilter {
  
  private static final Logger log = LoggerFactory.getLogger(ImageReaderAttachmentFilter.class);

  @Override
  public void accept(URL resourceURL) throws InvalidAttachmentException {
    // ImageIO's cache setting is process-wide, so the prior value is saved here and restored in
    // finally.
    boolean useCacheBackupp = ImageIO.getUseCache();
    boolean valid = false;
    URLConnection con = null;
    InputStream inputStream = null;
    ImageInputStream iis = null;
    ImageIO.setUseCache(false);
    try {
      con = URLUtil.openConnection(resourceURL);
      inputStream = con.getInputStream();
      iis = ImageIO.createImageInputStream(inputStream);
      Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
      // The URL is valid as soon as at least one reader claims the stream; the image itself is not
      // decoded.
      valid = it.hasNext();
    } catch (IOException ex) {
      // Read failures leave valid false, so they end up as the invalid-attachment exception below.
      log.debug(ex.getMessage(), ex);
    } finally {
      ImageIO.setUseCache(useCacheBackupp);
      
      if (iis != null) {
        try {
          iis.close();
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
      
      URLUtil.disconnect(con);
    }
    
    if (!valid) {
      throw new InvalidAttachmentException(Translator.getInstance().getTranslation(
          "Invalid_Attachment_Message"));
    }
  }
}
