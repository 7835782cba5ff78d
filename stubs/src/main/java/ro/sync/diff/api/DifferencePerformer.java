/* Stand-in for the host editor's API type DifferencePerformer, members called by the plugin only. */
package ro.sync.diff.api;

public interface DifferencePerformer {
  java.util.List<Difference> performDiff(java.io.Reader left, java.io.Reader right, Object leftContentType,
      Object rightContentType, Object ancestor, DiffOptions options, Object progress) throws DiffException;
}
