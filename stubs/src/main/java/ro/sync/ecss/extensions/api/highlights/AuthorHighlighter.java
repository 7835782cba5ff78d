/* Stand-in for the host editor's API type AuthorHighlighter, members called by the plugin only. */
package ro.sync.ecss.extensions.api.highlights;

import java.util.Map;

import javax.swing.text.BadLocationException;

public interface AuthorHighlighter {
  Highlight addHighlight(int startOffset, int endOffset, ColorHighlightPainter painter, Map<String, String> additionalData) throws BadLocationException;

  void removeHighlight(Highlight highlight);

  Highlight[] getHighlights();
}
