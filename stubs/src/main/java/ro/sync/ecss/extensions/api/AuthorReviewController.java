/* Stand-in for the host editor's API type AuthorReviewController, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

public interface AuthorReviewController {
  boolean isTrackingChanges();

  void toggleTrackChanges();

  String getReviewerAuthorName();

  void setReviewerAuthorName(String reviewerName);

  void rejectSelection(int startOffset, int endOffset);

  void acceptSelection(int startOffset, int endOffset);

  ro.sync.ecss.extensions.api.callouts.AuthorCalloutsController getAuthorCalloutsController();

  ro.sync.ecss.extensions.api.review.AuthorReviewViewController getAuthorReviewViewController();
}
