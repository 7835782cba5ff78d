/* Stand-in for the host editor's API type PluginWorkspace, members called by the plugin only. */
package ro.sync.exml.workspace.api;

import ro.sync.exml.workspace.api.license.LicenseInformationProvider;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import ro.sync.ecss.extensions.api.node.AuthorDocumentProvider;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.exml.workspace.api.util.validation.ValidationUtilAccess;

/**
 * Declares only the workspace calls the plugin makes: finding and opening editors by URL and
 * editing area, options and global properties, building Author documents from a reader, and
 * dialogs through WorkspaceUtilities. No method has a body, so all behavior comes from the host's
 * implementation.
 */
public interface PluginWorkspace extends WorkspaceUtilities {
  /** The main editing area. */
  int MAIN_EDITING_AREA = 0;
  /** The DITA maps editing area. */
  int DITA_MAPS_EDITING_AREA = 1;

  WSEditor getCurrentEditorAccess(int editingArea);

  WSEditor getEditorAccess(URL location, int editingArea);

  boolean open(URL url);

  boolean open(URL url, String imposedEditorPage, String imposedContentType);

  Object getGlobalObjectProperty(String key);

  WSOptionsStorage getOptionsStorage();

  UtilAccess getUtilAccess();

  ValidationUtilAccess getValidationUtilAccess();

  /** Tells the host about changes made to many resources at once (reached by the plugin by reflection). */
  ro.sync.exml.workspace.api.listeners.BatchOperationsListener getBatchOperationsListenersAccess();

  ApplicationType getApplicationType();

  AuthorDocumentProvider createAuthorDocumentProvider(URL systemID, Reader documentReader) throws IOException;

  AuthorDocumentProvider createAuthorDocumentProvider(URL systemID, Reader documentReader, boolean strictMode) throws IOException;

  LicenseInformationProvider getLicenseInformationProvider();

  String getApplicationName();

  String getVersion();

  boolean open(URL url, String imposedEditorPage);

  ro.sync.exml.workspace.api.results.ResultsManager getResultsManager();

  void showPreferencesPages(String[] pageKeys, String initialPageKey, boolean showChildrenOfInitialPage);

  String getUserInterfaceLanguage();

  ro.sync.exml.workspace.api.util.XMLUtilAccess getXMLUtilAccess();

  ro.sync.exml.workspace.api.util.CompareUtilAccess getCompareUtilAccess();

  ro.sync.exml.workspace.api.images.ImageUtilities getImageUtilities();

  void addEditorChangeListener(ro.sync.exml.workspace.api.listeners.WSEditorChangeListener listener, int editingArea);

  void removeEditorChangeListener(ro.sync.exml.workspace.api.listeners.WSEditorChangeListener listener, int editingArea);

  URL[] getAllEditorLocations(int editingArea);

  URL createNewEditor(String extension, String contentType, String content);

  void openInExternalApplication(URL url, boolean isDirectory);

  ro.sync.exml.workspace.api.util.ColorTheme getColorTheme();
}
