/* Stand-in for the host editor's API type RelativeInsertPosition, members called by the plugin only. */
package ro.sync.exml.editor.xmleditor.operations.context;

public enum RelativeInsertPosition {
  INSERT_LOCATION_BEFORE,
  INSERT_LOCATION_AFTER,
  INSERT_LOCATION_AS_FIRST_CHILD,
  INSERT_LOCATION_AS_LAST_CHILD
}
