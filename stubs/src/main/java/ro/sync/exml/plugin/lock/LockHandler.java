/* Stand-in for the host editor's API type LockHandler, members called by the plugin only. */
package ro.sync.exml.plugin.lock;

public interface LockHandler {
}
