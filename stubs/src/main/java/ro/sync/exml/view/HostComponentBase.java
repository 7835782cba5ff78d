/* Stand-in for the host editor's API type HostComponentBase, members called by the plugin only. */
package ro.sync.exml.view;

public interface HostComponentBase {
}
