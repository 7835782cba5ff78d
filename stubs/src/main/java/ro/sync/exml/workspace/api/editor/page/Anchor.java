/* Stand-in for the host editor's API type Anchor, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page;

public interface Anchor {
  int getOffset();
}
