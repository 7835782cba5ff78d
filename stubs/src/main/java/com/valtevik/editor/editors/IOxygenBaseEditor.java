/* Stand-in for the host's Eclipse API type IOxygenBaseEditor: implemented by the editors that the host opens in
   Eclipse. Members called by the plugin only. */
package com.valtevik.editor.editors;

import org.eclipse.jface.text.ITextViewerExtension6;

public interface IOxygenBaseEditor {
  /**
   * @return The text viewer of the editor, which holds its undo manager.
   */
  ITextViewerExtension6 getOxygenBaseEditor();
}
