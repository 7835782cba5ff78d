/*
 * Clears the Positron highlights from the editor. It fetches every highlight and keeps those whose
 * additional data is a map with a "type" entry equal to
 * InsertReplaceOperation.POSITRON_HIGHLIGHTS_TYPE_ATTR. It removes those one by one and leaves all
 * other highlights in place.
 */
package com.valtevik.positron.author.operations;

import java.util.Map;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;
import ro.sync.ecss.extensions.api.highlights.Highlight;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;

@WebappRestSafe
public class RemoveHighlights extends AuthorOperationWithResult {
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws AuthorOperationException {
    AuthorAccess authorAccess = model.getAuthorAccess();
    AuthorHighlighter highlighter = authorAccess.getEditorAccess().getHighlighter();
    Highlight[] allHighlights = highlighter.getHighlights();
    // A null array means there is nothing to remove; the operation still returns an empty string.
    if (allHighlights != null) {
      for (Highlight highlight : allHighlights) {
        if (isPositronHighlight(highlight)) {
          highlighter.removeHighlight(highlight);
        }
      }
    }
    return "";
  }

  /**
   * Check if the given highlight is a highlight which was created by the Positron plugin
   * @param highlight A highlight.
   * @return True if the given highlight is created by the Positron plugin
   */
  public boolean isPositronHighlight(Highlight highlight) {
    boolean toRet = false;
    // Data that is null or not a Map fails the instanceof test, and a map without a "type" entry
    // gives null, which equals rejects; both cases yield false.
    Object data = highlight.getAdditionalData();
    if (data instanceof Map) {
      @SuppressWarnings("unchecked")
      String type = ((Map<String, String>)data).get("type");
      if (InsertReplaceOperation.POSITRON_HIGHLIGHTS_TYPE_ATTR.equals(type)) {
        toRet = true;
      }
    }
    
    return toRet;
  }
}
