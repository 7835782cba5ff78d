/* Part of the desktop host stand-in: the review support of an author page (track changes flag, reviewer
   name, comments held as positions over the plain document, and the menus of the comment callouts and of the
   review view, which the plugins customize). */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Position;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.callouts.AuthorCalloutsController;
import ro.sync.ecss.extensions.api.callouts.CalloutActionsProvider;
import ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight;
import ro.sync.ecss.extensions.api.review.AuthorReviewViewController;
import ro.sync.ecss.extensions.api.review.ReviewActionsProvider;

/**
 * The review of one author page. Comments are kept beside the text, as positions that move with edits.
 */
public class DesktopReview {

  /** The label of the host's action that removes a comment. */
  public static final String REMOVE_COMMENT = "Remove Comment";

  private final JTextArea area;
  private final AuthorAccess authorAccess;
  private final AuthorReviewController host = HostObjects.implement(this, AuthorReviewController.class);
  private final List<Comment> comments = new ArrayList<>();
  private final List<CalloutActionsProvider> calloutProviders = new ArrayList<>();
  private final List<ReviewActionsProvider> reviewProviders = new ArrayList<>();
  private boolean tracking;
  private String reviewer = System.getProperty("user.name");

  DesktopReview(JTextArea area, AuthorAccess authorAccess) {
    this.area = area;
    this.authorAccess = authorAccess;
  }

  /**
   * @return The host's review controller.
   */
  public AuthorReviewController getHost() {
    return host;
  }

  /**
   * Comments the content from start to end (inclusive), as the host's "Add Comment" does.
   */
  public AuthorPersistentHighlight addComment(int start, int end, String text) throws BadLocationException {
    Comment comment = new Comment(area.getDocument().createPosition(start), area.getDocument().createPosition(end + 1), text);
    comment.tag = area.getHighlighter().addHighlight(start, end + 1, new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW));
    comments.add(comment);
    return comment;
  }

  /**
   * @return The comments over the offset.
   */
  public List<AuthorPersistentHighlight> getCommentsAt(int offset) {
    List<AuthorPersistentHighlight> at = new ArrayList<>();
    comments.stream().filter(c -> c.getStartOffset() <= offset && offset <= c.getEndOffset()).forEach(at::add);
    return at;
  }

  /**
   * @return The actions of the comment's callout: the host's, as the plugins customized them (null is a separator).
   */
  public List<AbstractAction> getCalloutActions(AuthorPersistentHighlight comment) {
    List<AbstractAction> actions = List.of(removeAction(comment));
    for (CalloutActionsProvider provider : new ArrayList<>(calloutProviders)) {
      actions = provider.getActions(authorAccess, comment, actions);
    }
    return actions;
  }

  /**
   * @return The context menu of the review view for the selected comments, as the plugins customized it.
   */
  public JPopupMenu createReviewMenu(AuthorPersistentHighlight... selected) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(removeAction(selected));
    for (ReviewActionsProvider provider : new ArrayList<>(reviewProviders)) {
      provider.customizeContextualMenuActions(authorAccess, selected, menu);
    }
    return menu;
  }

  private AbstractAction removeAction(AuthorPersistentHighlight... removed) {
    return new AbstractAction(REMOVE_COMMENT) {
      @Override
      public void actionPerformed(ActionEvent e) {
        for (AuthorPersistentHighlight comment : removed) {
          area.getHighlighter().removeHighlight(((Comment) comment).tag);
          comments.remove(comment);
        }
      }
    };
  }

  // The host's review controller.

  public boolean isTrackingChanges() {
    return tracking;
  }

  public void toggleTrackChanges() {
    tracking = !tracking;
  }

  public String getReviewerAuthorName() {
    return reviewer;
  }

  public void setReviewerAuthorName(String reviewerName) {
    this.reviewer = reviewerName;
  }

  public AuthorCalloutsController getAuthorCalloutsController() {
    return HostObjects.implement(this, AuthorCalloutsController.class);
  }

  public AuthorReviewViewController getAuthorReviewViewController() {
    return HostObjects.implement(this, AuthorReviewViewController.class);
  }

  public void addCalloutActionsProvider(CalloutActionsProvider provider) {
    calloutProviders.add(provider);
  }

  public void removeCalloutActionsProvider(CalloutActionsProvider provider) {
    calloutProviders.remove(provider);
  }

  public void addReviewActionsProvider(ReviewActionsProvider provider) {
    reviewProviders.add(provider);
  }

  public void removeReviewActionsProvider(ReviewActionsProvider provider) {
    reviewProviders.remove(provider);
  }

  /**
   * A comment: its range (end inclusive) and its text as the "comment" property.
   */
  private static final class Comment implements AuthorPersistentHighlight {
    private final Position start;
    private final Position end;
    private final String text;
    private Object tag;

    Comment(Position start, Position end, String text) {
      this.start = start;
      this.end = end;
      this.text = text;
    }

    @Override
    public PersistentHighlightType getType() {
      return PersistentHighlightType.COMMENT;
    }

    @Override
    public String getProperty(String name) {
      return "comment".equals(name) ? text : null;
    }

    @Override
    public int getStartOffset() {
      return start.getOffset();
    }

    @Override
    public int getEndOffset() {
      return end.getOffset() - 1;
    }

    @Override
    public String toString() {
      return "Comment: " + text;
    }
  }
}
