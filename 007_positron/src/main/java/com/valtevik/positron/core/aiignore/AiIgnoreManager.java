package com.valtevik.positron.core.aiignore;

import java.net.URL;
import java.util.List;

/**
 * Interface for managing ai-ignore files and checking URL restrictions.
 * <p>
 * It's the responsibility of implementations to cache information in case its
 * access is expensive (eg the files are on a remote location).
 */
public interface AiIgnoreManager {

  /**
   * Checks if an URL is present in .ai-ignore file.
   * 
   * @param resourceToCheck The URL to check.
   *
   * @return <code>true</code> if there is a .ai-ignore file in one of the parent directories of the given {@link URL}
   *         which specifies that the resource from given {@link URL} must be ignored.
   *         <code>false</code> otherwise.
   */
  boolean isIgnoredFromAiIgnoreFile(URL resourceToCheck);

  /**
   * Add the given list of resources in the ai-ignore files. The resources can be a files(names) eventually with wildcard
   * characters or directories. If a directory is specified, all the resources from this directory are ignored.
   * 
   * @param resourcesToAdd {@link List} with files or directories to be added to the ai-ignore.
   */
  void addToAiIgnore(List<URL> resourcesToAdd);

}
