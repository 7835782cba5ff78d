/* Stand-in for the host editor's API type AuthorReviewViewController, members called by the plugin only. */
package ro.sync.ecss.extensions.api.review;

public interface AuthorReviewViewController {
  void addReviewActionsProvider(ReviewActionsProvider provider);

  void removeReviewActionsProvider(ReviewActionsProvider provider);
}
