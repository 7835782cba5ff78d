package com.valtevik.positron.eclipse.completion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

import ro.sync.basic.util.URLUtil;

/**
 * Makes an URL to be used as input in a Compare Viewer
 *
 */
public class URLInput implements IStreamContentAccessor, ITypedElement {

  private URL url;
  private String content;

  /**
   * Constructor.
   * 
   * @param url The URL.
   * @param content Content to specify to the viewer.
   */
  public URLInput(URL url, String content) {
    this.url = url;
    this.content = content;
  }

  /**
   * @return Input stream with specified content.
   */
  @Override
  public InputStream getContents() throws CoreException {
    // A null content is replaced with an empty string and kept, so every later read is also empty.
    if(content == null) {
      content = "";
    }
    return new ByteArrayInputStream(content.getBytes());
  }

  @Override
  public String getName() {
    // Only the URL path is used, without host or query. The compare viewer shows it as the name.
    return url.getPath();
  }

  @Override
  public Image getImage() {
    return null;
  }

  /**
   * @return Get the URL extension to be used by compare viewer.
   */
  @Override
  public String getType() {
    // The type is the extension of the path and picks the compare viewer. A path without an
    // extension has no usable type.
    return URLUtil.getExtension(getName());
  }

}
