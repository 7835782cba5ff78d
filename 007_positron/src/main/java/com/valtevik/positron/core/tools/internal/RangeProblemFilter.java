package com.valtevik.positron.core.tools.internal;

import java.net.URL;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

/**
 * Problem filter that allows only problems from a given range.
 * 
 *
 */
public class RangeProblemFilter implements IProblemFilter {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(RangeProblemFilter.class);

  /**
   * Start offset in the edited document.
   */
  private int startOffset;
  
  /**
   * End offset in the edited document.
   */
  private int endOffset;

  /**
   * The url of the edited document.
   */
  private URL docUrl;
  
  /**
   * Constructor.
   * 
   * @param docUrl The url of the edited document.
   * @param startOffset Start offset in the edited document.
   * @param endOffset End offset in the edited document.
   */
  public RangeProblemFilter(URL docUrl, int startOffset, int endOffset) {
    this.docUrl = docUrl;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  /**
   * The range is inclusive at both ends. With 10..20, offsets 10 and 20 pass and 21 does not.
   * Problems whose offset stays -1 are always kept.
   */
  @Override
  public boolean isInclude(DocumentPositionedInfo dpi) {
    // See if there is a problem start offset. This information may not always be available.
    int dpiOffset = dpi.getOffset();
    // Some problems carry only line and column, so the offset is resolved through the open editor.
    if (dpiOffset == -1) {
      dpiOffset = determineDPIOffsetFromEditorPage(dpi);
    }
    
    // Problems with an unknown offset are included.
    return dpiOffset == -1 ? true : (dpiOffset >= startOffset && dpiOffset <= endOffset); 
  }

  /**
   * Determine the offset of the problem from the text page of the editor opened for the document.
   *  
   * @param dpi The problem.
   * 
   * @return The offset of the problem in the editor, or -1 if it cannot be determined.
   */
  private int determineDPIOffsetFromEditorPage(DocumentPositionedInfo dpi) {
    int dpiOffset = -1;
    PluginWorkspace workspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (workspace != null) {
      // Main editing area.
      WSEditor editor = workspace.getEditorAccess(docUrl, PluginWorkspace.MAIN_EDITING_AREA);
      // No open editor for docUrl in the main editing area, or a current page that is not text
      // based, leaves -1, which includes the problem.
      if (editor != null) {
        WSEditorPage currentPage = editor.getCurrentPage();
        if (currentPage instanceof WSTextBasedEditorPage) {
          // The current page is text based editor.
          try {
            int[] startEndOffsets = ((WSTextBasedEditorPage) currentPage).getStartEndOffsets(dpi);
            if (startEndOffsets != null) {
              // Only the start offset is compared with the range, so a problem that begins inside
              // it and ends outside is kept.
              dpiOffset = startEndOffsets[0];
            }
          } catch (BadLocationException e) {
            // The DPI is not ok.
            log.debug(e.getMessage(), e);
          }
        }
      }
    }
    return dpiOffset;
  }
}
