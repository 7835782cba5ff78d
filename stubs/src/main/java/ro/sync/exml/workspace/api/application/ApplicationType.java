/* Stand-in for the host editor's API type ApplicationType, members called by the plugin only. */
package ro.sync.exml.workspace.api.application;

public enum ApplicationType {
  XML_EDITOR
}
