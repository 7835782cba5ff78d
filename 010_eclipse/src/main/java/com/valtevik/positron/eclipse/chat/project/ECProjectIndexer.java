/*
 * Meets the ProjectIndexer contract without keeping any index. Monitor registration, index
 * updates, cancelling and clearing all do nothing. Indexing is never in progress, hasData is
 * false, and both searches return null. ECProjectHelper treats that null as no matches.
 */
package com.valtevik.positron.eclipse.chat.project;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.swt.widgets.Display;

import ro.sync.exml.workspace.api.standalone.project.IndexedReusableComponent;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerProgressMonitor;

/**
 * Eclipse project indexer. Indexing is not implemented, so the operations do nothing.
 */
public class ECProjectIndexer implements ProjectIndexer {
  
  @Override
  public void addProgressMonitor(ProjectIndexerProgressMonitor progressMonitor) {
  }

  @Override
  public void removeProgressMonitor(ProjectIndexerProgressMonitor progressMonitor) {
  }

  @Override
  public void updateIndex(boolean forceReindex) {
  }

  @Override
  public void cancelUpdateIndex() {
  }

  @Override
  public void clearIndex() throws IOException {
  }

  @Override
  public boolean isIndexingInProgress() {
    return false;
  }

  @Override
  public List<URL> search(String searchString, int maxMatches) throws ProjectIndexerException {
    // The result is null, not an empty list, so callers must check for null before iterating.
    return null;
  }
  
  @Override
  public List<IndexedReusableComponent> searchInReusableComponents(String searchString, int maxMatches)
      throws ProjectIndexerException {
    return null;
  }

  @Override
  public boolean hasData() {
    return false;
  }
  
  public void runAsync(Runnable runnable) {
    // asyncExec queues the runnable on the default display's UI thread and returns immediately,
    // before it has run.
    Display.getDefault().asyncExec(runnable);
  }
}
