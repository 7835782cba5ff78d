package com.valtevik.positron.eclipse;

import com.valtevik.positron.stubs.eclipse.EclipseHost;
import com.valtevik.positron.stubs.eclipse.EclipseWorkspace;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.Assumptions;

/**
 * The plugin started in the Eclipse host stand-in as its launcher starts it: an editor area and the view in a shell.
 */
class EclipseSession implements AutoCloseable {
  final Display display;
  final Shell shell;
  final EclipseHost host;
  final EclipseWorkspace workspace;
  final Composite editorArea;
  final Composite viewArea;
  final ViewPart view;

  EclipseSession(Path dir) throws Exception {
    Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
    display = Display.getDefault();
    shell = new Shell(display);
    shell.setLayout(new FillLayout());
    File bundle = new File("../010_eclipse").exists() ? new File("../010_eclipse") : new File("010_eclipse");
    host = new EclipseHost(bundle);
    workspace = new EclipseWorkspace(dir.resolve("options.properties").toFile());
    editorArea = new Composite(shell, 0);
    editorArea.setLayout(new FillLayout());
    workspace.setEditorArea(editorArea);
    host.start(workspace.getHost());
    viewArea = new Composite(shell, 0);
    viewArea.setLayout(new FillLayout());
    view = host.showView(viewArea);
    dispatch();
  }

  /**
   * Runs the queued UI work.
   */
  void dispatch() {
    for (int i = 0; i < 200 && display.readAndDispatch(); i++) {
      // Runs the queued work.
    }
  }

  /**
   * @return The controls of a type under a control, in the order they were created, that match a condition.
   */
  static <T extends Control> List<T> find(Control root, Class<T> type, Predicate<T> condition) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root) && condition.test(type.cast(root))) {
      found.add(type.cast(root));
    }
    if (root instanceof Composite) {
      for (Control child : ((Composite) root).getChildren()) {
        found.addAll(find(child, type, condition));
      }
    }
    return found;
  }

  @Override
  public void close() throws Exception {
    host.stop();
    shell.dispose();
  }
}
