/* Part of the Eclipse host stand-in: the workspace handed to the plugin 010. Its options storage, util access and
   licence information are the plain ones of the web host stand-in; it adds the global properties and an editor area
   whose text page is an SWT StyledText holding the opened file. */
package com.valtevik.positron.stubs.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.WebWorkspace;
import com.valtevik.workspace.api.eclipse.EclipsePluginWorkspace;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The workspace of the Eclipse host stand-in.
 */
public class EclipseWorkspace {

  private final WebWorkspace base;
  private final Map<String, Object> globalProperties = new HashMap<>();
  private final EclipsePluginWorkspace host = HostObjects.implement(this, EclipsePluginWorkspace.class);
  private StyledText currentText;
  private URL currentLocation;

  /**
   * @param optionsFile The properties file the options are kept in.
   */
  public EclipseWorkspace(File optionsFile) throws IOException {
    File dataDir = optionsFile.getAbsoluteFile().getParentFile();
    base = new WebWorkspace(dataDir, optionsFile);
    PluginWorkspaceProvider.setPluginWorkspace(host);
  }

  /**
   * @return The host workspace object.
   */
  public EclipsePluginWorkspace getHost() {
    return host;
  }

  public WSOptionsStorage getOptionsStorage() {
    return base.getOptionsStorage();
  }

  public UtilAccess getUtilAccess() {
    return base.getUtilAccess();
  }

  public LicenseInformationProvider getLicenseInformationProvider() {
    return base.getLicenseInformationProvider();
  }

  public String getApplicationName() {
    return "Eclipse host stand-in";
  }

  public String getVersion() {
    return EclipseHost.HOST_VERSION;
  }

  public Object getGlobalObjectProperty(String key) {
    return globalProperties.get(key);
  }

  public void setGlobalObjectProperty(String key, Object value) {
    globalProperties.put(key, value);
  }

  /**
   * Open a file in the editor area: its text page is a StyledText holding the file's text.
   *
   * @param editorArea The editor area.
   * @param location   The file.
   */
  public void open(Composite editorArea, URL location) throws IOException {
    if (currentText != null) {
      currentText.dispose();
    }
    currentText = new StyledText(editorArea, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    currentText.setText(new String(Files.readAllBytes(Paths.get(URLs.toURI(location))), StandardCharsets.UTF_8));
    currentLocation = location;
    editorArea.layout(true, true);
  }

  /**
   * @return The location of the file in the editor area, or null.
   */
  public URL getCurrentLocation() {
    return currentLocation;
  }

  /**
   * Turns URLs into URIs.
   */
  private static final class URLs {
    static java.net.URI toURI(URL url) throws IOException {
      try {
        return url.toURI();
      } catch (java.net.URISyntaxException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }
}
