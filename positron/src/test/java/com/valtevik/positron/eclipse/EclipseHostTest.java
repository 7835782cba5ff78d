package com.valtevik.positron.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.stubs.eclipse.EclipseHost;
import com.valtevik.positron.stubs.eclipse.EclipseWorkspace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Assumptions;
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
    Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    shell.setLayout(new FillLayout());
    try {
      File bundle = new File("../010_eclipse").exists() ? new File("../010_eclipse") : new File("010_eclipse");
      EclipseHost host = new EclipseHost(bundle);
      EclipseWorkspace workspace = new EclipseWorkspace(dir.resolve("options.properties").toFile());
      Composite editorArea = new Composite(shell, 0);
      editorArea.setLayout(new FillLayout());
      workspace.setEditorArea(editorArea);
      host.start(workspace.getHost());
      Composite viewArea = new Composite(shell, 0);
      viewArea.setLayout(new FillLayout());
      host.showView(viewArea);
      Path file = Files.writeString(dir.resolve("topic.xml"), "<topic><title>T</title></topic>");
      workspace.open(editorArea, file.toUri().toURL());
      for (int i = 0; i < 50 && display.readAndDispatch(); i++) {
        // Runs the view's queued start-up.
      }

      assertTrue(((ToolBar) ((Composite) viewArea.getChildren()[0]).getChildren()[0]).getItemCount() > 0);
      WSTextEditorPage page = (WSTextEditorPage) workspace.getHost().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).getCurrentPage();
      page.getDocument().insertString(14, "New ", null);
      assertEquals("<topic><title>New T</title></topic>", ((StyledText) page.getTextComponent()).getText());
      assertThrows(InvalidLicenseException.class, () -> DirectConnectionLicenseManager.getInstance().checkDirectConnectionLicense());
      host.stop();
    } finally {
      shell.dispose();
    }
  }
}
