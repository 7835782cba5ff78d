package com.valtevik.positron.core.tools.internal;

import java.net.URL;
import java.util.Collection;

/**
 * An interface which defines a document change.
 */
public interface ToolsDocumentsChangesManager{
  
  /**
   * Store a proposed change.
   * 
   * @param changeId Change id.
   * @param fileUrl Document URL.
   * @param originalContent The original document content.
   * @param modifiedContent The modified content.
   */
  void storeChange(String changeId, URL fileUrl, String originalContent, String modifiedContent);

  /**
   * Show the changes that are not approved or rolled back.
   */
  void showChangesForApproval();

  /**
   * Rolls back a change.
   * 
   * @param changeId Change id to roll back.
   */
  void rollback(String changeId);

  /**
   * Rollback multiple changes.
   * 
   * @param changes Collection of change ids.
   */
  void rollback(Collection<String> changes);

  /**
   * Highlights a change in Oxygen.
   * 
   * @param changeId Change id.
   */
  void seeChanges(String changeId);

  /**
   * Highlights multiple changes.
   * 
   * @param changeIds Collection of change ids.
   */
  void seeChanges(Collection<String> changeIds);

  /**
   * Check if there are any changes to review.
   * 
   * @return <code>true</code> if there are any changes to review.
   */
  boolean hasChanges();

  /**
   * Check if there is a particular change to review.
   * @param changeId The ID of the change to search for.
   * @return <code>true</code> if there are any changes to review.
   */
  boolean hasChanges(String changeId);
}
