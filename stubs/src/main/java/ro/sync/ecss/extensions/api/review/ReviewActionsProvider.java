/* Stand-in for the host editor's API type ReviewActionsProvider, members called by the plugin only. */
package ro.sync.ecss.extensions.api.review;

public interface ReviewActionsProvider {
  void customizeContextualMenuActions(ro.sync.ecss.extensions.api.AuthorAccess authorAccess,
      ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight[] selectedHighlights, Object popupMenu);
}
