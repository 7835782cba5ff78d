/*
 * Opens a one-title topic through the workspace into the session's editor area. In one pass it
 * then checks that the view's first toolbar has items, that text inserted through the current text
 * page's document shows up in its StyledText, and that the direct-connection licence check throws
 * InvalidLicenseException.
 */
package com.valtevik.positron.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * The plugin started in the Eclipse host stand-in as the launcher starts it (SWT, run under xvfb-run).
 */
class EclipseHostTest {

  @TempDir
  Path dir;

  @Test
  void viewOpensWithItsToolbarTheEditorIsHookedAndTheLicenceRefuses() throws Exception {
    try (EclipseSession session = new EclipseSession(dir)) {
      Path file = Files.writeString(dir.resolve("topic.xml"), "<topic><title>T</title></topic>");
      session.workspace.open(session.editorArea, file.toUri().toURL());
      // Runs the UI work queued by opening, so the editor exists before its page is fetched below.
      session.dispatch();

      assertTrue(EclipseSession.find(session.viewArea, ToolBar.class, t -> true).get(0).getItemCount() > 0);
      WSTextEditorPage page = (WSTextEditorPage) session.workspace.getHost().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).getCurrentPage();
      // Offset 14 falls just after "<topic>" and "<title>", seven characters each, so "New " goes
      // in front of "T" and gives the text asserted next.
      page.getDocument().insertString(14, "New ", null);
      assertEquals("<topic><title>New T</title></topic>", ((StyledText) page.getTextComponent()).getText());
      assertThrows(InvalidLicenseException.class, () -> DirectConnectionLicenseManager.getInstance().checkDirectConnectionLicense());
    }
  }
}
