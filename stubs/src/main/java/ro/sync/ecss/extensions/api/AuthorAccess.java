/* Stand-in for the host editor's API type AuthorAccess, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.access.AuthorWorkspaceAccess;

import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;

public interface AuthorAccess {
  AuthorEditorAccess getEditorAccess();

  AuthorWorkspaceAccess getWorkspaceAccess();

  AuthorReviewController getReviewController();

  AuthorDocumentController getDocumentController();
}
