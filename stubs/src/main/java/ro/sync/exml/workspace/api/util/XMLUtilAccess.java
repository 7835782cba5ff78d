/* Stand-in for the host editor's API type XMLUtilAccess, members called by the plugin only. */
package ro.sync.exml.workspace.api.util;

public interface XMLUtilAccess {
  void addPriorityURIResolver(javax.xml.transform.URIResolver resolver);
}
