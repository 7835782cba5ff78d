/* Stand-in for the host's Eclipse API type EclipsePluginWorkspace: the plugin workspace handed to the
   workspace-access extension in Eclipse. Members called by the plugin only. */
package com.valtevik.workspace.api.eclipse;

import ro.sync.exml.workspace.api.PluginWorkspace;

public interface EclipsePluginWorkspace extends PluginWorkspace {
  void setGlobalObjectProperty(String key, Object value);
}
