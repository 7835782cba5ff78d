/* Stand-in for the host editor's API type CalloutActionsProvider, members called by the plugin only. */
package ro.sync.ecss.extensions.api.callouts;

public interface CalloutActionsProvider {
  java.util.List<javax.swing.AbstractAction> getActions(ro.sync.ecss.extensions.api.AuthorAccess authorAccess,
      ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight highlight,
      java.util.List<javax.swing.AbstractAction> defaultActionsList);
}
