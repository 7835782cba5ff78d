/* Stand-in for the host editor's API type ExternalPersistentObject, members called by the plugin only. */
package ro.sync.exml.workspace.api.options;

public interface ExternalPersistentObject extends Cloneable {
  void checkValid() throws ro.sync.options.InvalidPersistentObjException;

  String[] getNotPersistentFieldNames();

  Object clone();
}
