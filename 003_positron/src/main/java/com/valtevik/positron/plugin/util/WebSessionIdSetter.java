package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.util.attach.SessionIdSetter;

import java.net.MalformedURLException;
import java.net.URL;

import ro.sync.basic.util.URLUtil;

/**
 * Attaches the web author session ID to the attachment URLs, as their user info, so the
 * attachments are read in the context of the user's session.
 */
public class WebSessionIdSetter implements SessionIdSetter {

  /**
   * The session ID.
   */
  private final String sessionId;

  /**
   * Constructor.
   * 
   * @param sessionId The session ID.
   */
  public WebSessionIdSetter(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public URL setSessionId(URL url) {
    if (sessionId == null) {
      return url;
    }
    try {
      return URLUtil.attachUserInfo(url, sessionId, null, false);
    } catch (MalformedURLException e) {
      return url;
    }
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }
}
