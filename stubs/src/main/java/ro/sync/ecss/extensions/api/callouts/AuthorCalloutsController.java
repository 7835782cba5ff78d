/* Stand-in for the host editor's API type AuthorCalloutsController, members called by the plugin only. */
package ro.sync.ecss.extensions.api.callouts;

public interface AuthorCalloutsController {
  void addCalloutActionsProvider(CalloutActionsProvider provider);

  void removeCalloutActionsProvider(CalloutActionsProvider provider);
}
