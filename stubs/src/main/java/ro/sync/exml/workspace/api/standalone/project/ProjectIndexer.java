/* Stand-in for the host editor's API type ProjectIndexer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public interface ProjectIndexer {
  void addProgressMonitor(ProjectIndexerProgressMonitor progressMonitor);
  void removeProgressMonitor(ProjectIndexerProgressMonitor progressMonitor);
  void updateIndex(boolean forceReindex);
  void cancelUpdateIndex();
  void clearIndex() throws IOException;
  boolean isIndexingInProgress();
  List<URL> search(String searchString, int maxMatches) throws ProjectIndexerException;
  List<IndexedReusableComponent> searchInReusableComponents(String searchString, int maxMatches) throws ProjectIndexerException;
  boolean hasData();
}
