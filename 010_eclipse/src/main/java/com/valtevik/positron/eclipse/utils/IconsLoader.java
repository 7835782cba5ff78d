package com.valtevik.positron.eclipse.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Single place for icons loading.
 *
 */
@UtilityClass
@Slf4j
public class IconsLoader {

  /**
   * Get icon from given location.
   * 
   * @param icon The icon path.
   * 
   * @return ImageDescriptor icon descriptor.
   */
  public static ImageDescriptor loadIcon(String icon) {
    ImageDescriptor imgIcon = null;
    // A null path, or a resource the class loader cannot find, gives null.
    if (icon != null) {
      URL resource = Thread.currentThread().getContextClassLoader().getResource(icon);
      if (resource != null) {
        try {
          // If resolving fails, the unresolved URL is kept and used as it is.
          resource = FileLocator.resolve(resource);
        } catch (IOException e) {
          // Do nothing. 
        }
      }
      if (resource != null) {
        imgIcon = ImageDescriptor.createFromURL(resource);
      }
    }
    return imgIcon;
  }
  
  /**
   * Get images from icon location.
   * 
   * @param icon The icon path.
   * 
   * @return The images.
   */
  public static ImageData[] loadAnimatedIcon(String icon) {
    ImageData[] imageDataArray = null;
    if (icon != null) {
      // Returns one ImageData per frame. A null path, a missing resource or a read error gives
      // null.
      URL resource = Thread.currentThread().getContextClassLoader().getResource(icon);
      try {
        if (resource != null) {
          resource = FileLocator.resolve(resource);
        }
        if (resource != null) {
          ImageLoader loader = new ImageLoader();
          try (InputStream in = resource.openStream()) {
            imageDataArray = loader.load(in);
          }
        }
      } catch (IOException e) {
        // Read errors are only logged, and the caller gets null.
        log.warn(e.getMessage(), e);
      }
    }
    return imageDataArray;
  }
}
