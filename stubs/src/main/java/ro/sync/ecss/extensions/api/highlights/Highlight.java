/* Stand-in for the host editor's API type Highlight: a highlight added to a page. */
package ro.sync.ecss.extensions.api.highlights;

public interface Highlight {

  Object getAdditionalData();
}
