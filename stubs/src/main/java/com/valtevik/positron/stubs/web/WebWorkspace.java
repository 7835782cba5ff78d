/* Part of the web host stand-in: the web host's workspace (options storage, util access, licence information, session store, translations). */
package com.valtevik.positron.stubs.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.webapp.SessionStore;
import ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.util.editorvars.EditorVariables;

/**
 * The workspace of the web host stand-in. Options live in memory and, when an options file is
 * given, in that properties file. Secrets are encrypted with AES-GCM under a key kept in the data
 * folder. The host holds no licence: the licence information lists no component.
 */
public class WebWorkspace {

  private final Properties options = new Properties();
  private final File optionsFile;
  private final List<WSOptionListener> optionListeners = new ArrayList<>();
  private final Map<String, Map<String, Object>> sessionValues = new ConcurrentHashMap<>();
  private final Map<String, String> translations = new HashMap<>();
  private final SecretKeySpec key;
  private final SecureRandom random = new SecureRandom();
  private final WebappPluginWorkspace host = HostObjects.implement(this, WebappPluginWorkspace.class);

  /**
   * @param dataDir     The web application's data folder.
   * @param optionsFile The properties file the options are kept in, or null.
   */
  public WebWorkspace(File dataDir, File optionsFile) throws IOException {
    this.optionsFile = optionsFile;
    if (optionsFile != null && optionsFile.isFile()) {
      try (InputStream in = new FileInputStream(optionsFile)) {
        options.load(in);
      }
    }
    File keyFile = new File(dataDir, "host-secret.key");
    if (!keyFile.isFile()) {
      byte[] bytes = new byte[16];
      random.nextBytes(bytes);
      Files.write(keyFile.toPath(), bytes);
    }
    key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
  }

  /**
   * @return The host workspace object.
   */
  public WebappPluginWorkspace getHost() {
    return host;
  }

  /**
   * Loads the plugin's translations (i18n/translation.xml), English texts.
   */
  public void loadTranslations(File translationFile) throws Exception {
    if (translationFile.isFile()) {
      NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(translationFile).getElementsByTagName("key");
      for (int i = 0; i < keys.getLength(); i++) {
        Element keyElement = (Element) keys.item(i);
        NodeList values = keyElement.getElementsByTagName("val");
        if (values.getLength() > 0) {
          translations.put(keyElement.getAttribute("value"), values.item(0).getTextContent());
        }
      }
    }
  }

  // The workspace.

  public WSOptionsStorage getOptionsStorage() {
    return HostObjects.implement(this, WSOptionsStorage.class);
  }

  public UtilAccess getUtilAccess() {
    return HostObjects.implement(new Util(), UtilAccess.class);
  }

  public LicenseInformationProvider getLicenseInformationProvider() {
    return HostObjects.implement(this, LicenseInformationProvider.class);
  }

  /**
   * @return The licensed components: none, the stand-in host holds no licence.
   */
  public List<String> getComponents() {
    return List.of();
  }

  public String getApplicationName() {
    return "Web Author (stand-in)";
  }

  public String getVersion() {
    return "1.0";
  }

  /**
   * @return null: the stand-in host has no global properties set (such as accepting every certificate).
   */
  public Object getGlobalObjectProperty(String key) {
    return null;
  }

  public ProxyDetailsProvider getProxyDetailsProvider() {
    return HostObjects.implement(this, ProxyDetailsProvider.class);
  }

  /**
   * @return No proxy: connections are direct.
   */
  public ProxyConnectionInfo getProxyConnectionInfo(URL url) {
    return null;
  }

  public PluginResourceBundle getResourceBundle() {
    return HostObjects.implement(this, PluginResourceBundle.class);
  }

  /**
   * @return The English text of the key, or null.
   */
  public String getMessage(String key) {
    return translations.get(key);
  }

  public SessionStore getSessionStore() {
    return HostObjects.implement(new SessionValues(), SessionStore.class);
  }

  // The options storage.

  public synchronized String getOption(String key, String defaultValue) {
    return options.getProperty(key, defaultValue);
  }

  public void setOption(String key, String value) {
    String oldValue;
    List<WSOptionListener> listeners;
    synchronized (this) {
      oldValue = value == null ? (String) options.remove(key) : (String) options.setProperty(key, value);
      if (optionsFile != null) {
        try (OutputStream out = new FileOutputStream(optionsFile)) {
          options.store(out, "Options of the web host stand-in");
        } catch (IOException e) {
          throw new IllegalStateException(e.getMessage(), e);
        }
      }
      // As in the host, the listeners hear only of a value that changed.
      listeners = java.util.Objects.equals(oldValue, value) ? List.of() : new ArrayList<>(optionListeners);
    }
    for (WSOptionListener listener : listeners) {
      if (key.equals(listener.getOptionKey())) {
        listener.optionValueChanged(new WSOptionChangedEvent(key, oldValue, value));
      }
    }
  }

  public synchronized void addOptionListener(WSOptionListener listener) {
    optionListeners.add(listener);
  }

  public synchronized void removeOptionListener(WSOptionListener listener) {
    optionListeners.remove(listener);
  }

  /**
   * The util access.
   */
  public class Util {

    public String encrypt(String toEncrypt) {
      if (toEncrypt == null) {
        return null;
      }
      try {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(toEncrypt.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }

    /**
     * @return The decrypted text, or null when the text was not encrypted by this host.
     */
    public String decrypt(String toDecrypt) {
      if (toDecrypt == null) {
        return null;
      }
      try {
        byte[] all = Base64.getDecoder().decode(toDecrypt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException | IllegalArgumentException e) {
        return null;
      }
    }

    public String getExtension(URL url) {
      return URLUtil.getExtension(url.getPath());
    }

    /**
     * @return The content type told by the file's extension, or null for a file without an extension.
     */
    public String getContentType(String systemID) {
      String extension = URLUtil.getExtension(systemID).toLowerCase();
      if (extension.isEmpty()) {
        return null;
      } else if ("json".equals(extension)) {
        return "application/json";
      } else if ("md".equals(extension)) {
        return "text/markdown";
      }
      return Set.of("xml", "dita", "ditamap").contains(extension) ? "text/xml" : "text/plain";
    }

    public boolean isSupportedImageURL(URL url) {
      return Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(getExtension(url).toLowerCase());
    }

    public Reader createReader(URL url, String defaultEncoding) throws IOException {
      return new InputStreamReader(url.openStream(), defaultEncoding == null ? "UTF-8" : defaultEncoding);
    }

    public String expandEditorVariables(String pattern, URL currentEditedFileURL) {
      return EditorVariables.expandEditorVariables(pattern, currentEditedFileURL == null ? null : currentEditedFileURL.toExternalForm());
    }
  }

  /**
   * The values kept per session.
   */
  public class SessionValues {

    public Object get(String sessionId, String key) {
      return sessionValues.getOrDefault(sessionId, Map.of()).get(key);
    }

    public void put(String sessionId, String key, Object value) {
      if (value == null) {
        remove(sessionId, key);
      } else {
        sessionValues.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(key, value);
      }
    }

    public void putWithoutSessionCookieRefresh(String sessionId, String key, Object value) {
      put(sessionId, key, value);
    }

    public void remove(String sessionId, String key) {
      sessionValues.getOrDefault(sessionId, new HashMap<>()).remove(key);
    }
  }
}
