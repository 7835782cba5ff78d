/* Part of the desktop host stand-in: the host's window (main menu, editor area, view area, results view, preferences
   dialog). */
package com.valtevik.positron.stubs.desktop;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;

/**
 * The window: the main menu, the editors on the left, the plugin views on the right, the results below.
 */
public class DesktopWindow {

  /** The tab of the host's validation problems. */
  private static final String PROBLEMS = "Problems";

  private final DesktopWorkspace workspace;
  private final JFrame frame = new JFrame("XML Editor (desktop host stand-in)");
  private final JTabbedPane editorArea = new JTabbedPane();
  private final JTabbedPane viewArea = new JTabbedPane();
  private final Map<String, ViewInfo> views = new LinkedHashMap<>();
  private final Map<Component, DesktopEditor> editors = new LinkedHashMap<>();
  private final JTabbedPane resultsArea = new JTabbedPane();
  private final Map<String, DefaultListModel<DocumentPositionedInfo>> results = new LinkedHashMap<>();

  /**
   * @param workspace The workspace.
   * @param onClose   Run when the user closes the window.
   */
  public DesktopWindow(DesktopWorkspace workspace, Runnable onClose) {
    this.workspace = workspace;
    workspace.setWindow(this);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) {
        onClose.run();
      }
    });
    editorArea.addChangeListener(e -> {
      DesktopEditor editor = getSelectedEditor();
      if (editor != null) {
        workspace.select(editor);
      }
    });
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorArea, viewArea);
    split.setResizeWeight(0.6);
    JSplitPane withResults = new JSplitPane(JSplitPane.VERTICAL_SPLIT, split, resultsArea);
    withResults.setResizeWeight(0.85);
    frame.getContentPane().add(withResults, BorderLayout.CENTER);

    JMenuBar menuBar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(action("Open...", e -> openChosenFile()));
    file.add(action("Save", e -> saveCurrent())).setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
    file.add(action("Close", e -> {
      DesktopEditor editor = getSelectedEditor();
      if (editor != null) {
        workspace.close(editor);
      }
    }));
    file.add(action("Project Files...", e -> {
      // The project view: the chosen files are selected and their context menu is shown.
      JFileChooser chooser = new JFileChooser();
      chooser.setMultiSelectionEnabled(true);
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        workspace.setSelectedFiles(chooser.getSelectedFiles());
        workspace.createProjectPopupMenu().show(frame.getJMenuBar(), 0, frame.getJMenuBar().getHeight());
      }
    }));
    file.addSeparator();
    file.add(action("Exit", e -> onClose.run()));
    menuBar.add(file);
    JMenu tools = new JMenu("Tools");
    tools.add(action("XPath...", e -> {
      String expression = javax.swing.JOptionPane.showInputDialog(frame, "XPath expression:");
      if (expression != null) {
        evaluate(() -> workspace.evaluateXPath(expression));
      }
    }));
    tools.add(action("XSLT Transformation...", e -> {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        evaluate(() -> workspace.transform(chooser.getSelectedFile().toURI().toURL()));
      }
    }));
    tools.add(action("Validate", e -> validateCurrent()));
    menuBar.add(tools);
    JMenu options = new JMenu("Options");
    options.add(action("Preferences...", e -> showPreferences(null)));
    menuBar.add(options);
    frame.setJMenuBar(menuBar);
    frame.setSize(1200, 800);
  }

  private static Action action(String name, java.util.function.Consumer<ActionEvent> run) {
    return new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        run.accept(e);
      }
    };
  }

  /**
   * Runs an evaluation off the AWT thread (the AI functions wait for the AI service) and shows its result.
   */
  private void evaluate(java.util.concurrent.Callable<String> evaluation) {
    new Thread(() -> {
      try {
        workspace.showInformationMessage(evaluation.call());
      } catch (Exception ex) {
        workspace.showErrorMessage(ex.getMessage());
      }
    }, "Evaluation").start();
  }

  private void openChosenFile() {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
      try {
        workspace.open(chooser.getSelectedFile().toURI().toURL());
      } catch (MalformedURLException ex) {
        workspace.showErrorMessage(ex.getMessage());
      }
    }
  }

  /**
   * Saves the current editor.
   */
  public void saveCurrent() {
    DesktopEditor editor = getSelectedEditor();
    if (editor != null) {
      try {
        editor.save();
      } catch (Exception ex) {
        workspace.showErrorMessage("Cannot save: " + ex.getMessage());
      }
    }
  }

  /**
   * Lets the plugins customize the main menu and the views declared by their descriptors.
   */
  public void customize(Iterable<String> viewIDs) {
    for (MenuBarCustomizer customizer : workspace.getMenuBarCustomizers()) {
      customizer.customizeMainMenu(frame.getJMenuBar());
    }
    for (String viewID : viewIDs) {
      ViewInfo info = new ViewInfo(viewID);
      for (ViewComponentCustomizer customizer : workspace.getViewCustomizers()) {
        customizer.customizeView(info);
      }
      if (info.getComponent() != null) {
        views.put(viewID, info);
        viewArea.addTab(info.getTitle() != null ? info.getTitle() : viewID, info.getIcon(), info.getComponent());
      }
    }
    frame.getJMenuBar().revalidate();
  }

  void addEditor(DesktopEditor editor) {
    editors.put(editor.getPages(), editor);
    String path = editor.getEditorLocation().getPath();
    editorArea.addTab(path.substring(path.lastIndexOf('/') + 1), editor.getPages());
  }

  void removeEditor(DesktopEditor editor) {
    editors.remove(editor.getPages());
    editorArea.remove(editor.getPages());
  }

  void selectEditor(DesktopEditor editor) {
    if (editorArea.getSelectedComponent() != editor.getPages()) {
      editorArea.setSelectedComponent(editor.getPages());
    }
  }

  DesktopEditor getSelectedEditor() {
    return editors.get(editorArea.getSelectedComponent());
  }

  /**
   * Validates the current editor's document with the host's validation and lists the problems in the Problems tab.
   */
  private void validateCurrent() {
    DesktopEditor editor = getSelectedEditor();
    if (editor != null) {
      DesktopWorkspace.Results all = workspace.getResults();
      all.clear(PROBLEMS);
      new DesktopValidation().validateResources(List.of(editor.getEditorLocation()).iterator(),
          url -> editor.getTextPage().getTextArea().getText(), true, problems -> {
            for (DocumentPositionedInfo problem : problems) {
              all.addResult(PROBLEMS, problem, ResultsManager.ResultType.PROBLEM, true, true);
            }
          });
    }
  }

  /**
   * Lists the results of the tab: choosing one selects it, and the context menu is the tab's.
   */
  void showResults(String tabKey, List<DocumentPositionedInfo> tabResults) {
    DefaultListModel<DocumentPositionedInfo> model = results.get(tabKey);
    if (model == null) {
      model = new DefaultListModel<>();
      results.put(tabKey, model);
      JList<DocumentPositionedInfo> list = new JList<>(model);
      list.setCellRenderer((l, value, index, selected, focused) -> new DefaultListCellRenderer()
          .getListCellRendererComponent(l, value.getSeverityAsString() + ": " + value.getMessage()
              + (value.getLine() > 0 ? " (" + value.getLine() + ":" + value.getColumn() + ")" : ""),
              index, selected, focused));
      list.addListSelectionListener(e -> {
        if (!e.getValueIsAdjusting()) {
          workspace.getResults().select(tabKey, list.getSelectedValuesList());
        }
      });
      onPopupTrigger(list, e -> {
        int index = list.locationToIndex(e.getPoint());
        if (index >= 0) {
          if (!list.isSelectedIndex(index)) {
            list.setSelectedIndex(index);
          }
          workspace.getResults().createPopUpMenu(tabKey).show(list, e.getX(), e.getY());
        }
      });
      resultsArea.addTab(tabKey, new JScrollPane(list));
    }
    model.clear();
    model.addAll(tabResults);
    resultsArea.setSelectedIndex(new ArrayList<>(results.keySet()).indexOf(tabKey));
  }

  /**
   * Calls the handler when the platform's context-menu gesture is made over the component.
   */
  static void onPopupTrigger(Component component, java.util.function.Consumer<java.awt.event.MouseEvent> handler) {
    component.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent e) {
        if (e.isPopupTrigger()) {
          handler.accept(e);
        }
      }

      @Override
      public void mouseReleased(java.awt.event.MouseEvent e) {
        if (e.isPopupTrigger()) {
          handler.accept(e);
        }
      }
    });
  }

  /**
   * Shows the DITA Maps Manager in the view area.
   */
  void showMaps(JComponent maps) {
    if (viewArea.indexOfComponent(maps) < 0) {
      viewArea.addTab("DITA Maps Manager", maps);
    }
    viewArea.setSelectedComponent(maps);
  }

  void showView(String viewID) {
    ViewInfo info = views.get(viewID);
    if (info != null) {
      viewArea.setSelectedComponent(info.getComponent());
    }
  }

  JComponent getView(String viewID) {
    ViewInfo info = views.get(viewID);
    return info == null ? null : info.getComponent();
  }

  void bindShortcut(String actionID, KeyStroke keyStroke, Action action) {
    frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionID);
    frame.getRootPane().getActionMap().put(actionID, action);
  }

  /**
   * Shows the plugins' option pages; OK applies them.
   */
  void showPreferences(String initialPageKey) {
    JDialog dialog = new JDialog(frame, "Preferences", true);
    JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
    // The dialog lists only the pages that the plugins contribute, unlike the host's Preferences,
    // which also holds the host's own option pages beside them.
    for (OptionPagePluginExtension page : workspace.getOptionPages()) {
      tabs.addTab(page.getTitle(), page.init(workspace.getStandaloneHost()));
      if (page.getKey().equals(initialPageKey)) {
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
      }
    }
    JPanel buttons = new JPanel();
    buttons.add(new javax.swing.JButton(action("Restore Defaults", e -> {
      workspace.getOptionPages().get(tabs.getSelectedIndex()).restoreDefaults();
    })));
    buttons.add(new javax.swing.JButton(action("OK", e -> {
      workspace.getOptionPages().forEach(p -> p.apply(workspace.getStandaloneHost()));
      dialog.dispose();
    })));
    buttons.add(new javax.swing.JButton(action("Cancel", e -> dialog.dispose())));
    dialog.getContentPane().add(tabs, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.setSize(900, 650);
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }

  /**
   * @return The window.
   */
  public JFrame getFrame() {
    return frame;
  }

  /**
   * Opens the files given on the command line.
   */
  void openFiles(Iterable<File> files) throws MalformedURLException {
    for (File f : files) {
      workspace.open(f.getAbsoluteFile().toURI().toURL());
    }
  }
}
