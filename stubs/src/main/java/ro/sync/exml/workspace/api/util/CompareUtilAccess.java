/* Stand-in for the host editor's API type CompareUtilAccess, members called by the plugin only. */
package ro.sync.exml.workspace.api.util;

public interface CompareUtilAccess {
  ro.sync.diff.api.DifferencePerformer createDiffPerformer();
}
