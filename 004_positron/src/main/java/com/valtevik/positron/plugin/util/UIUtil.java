package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.plugin.ui.LinkLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.LFDetector;
import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.ui.theme.SAThemeColorProvider;

public class UIUtil {
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(UIUtil.class.getName());
  
  public static final String AI_POSITRON_LABEL = "AI Positron";

  /**
   * The macOS menu modifier key.
   */
  private final static char MAC_META_SYMBOL = '\u2318';
  /**
   * The Shift modifier key.
   */
  private final static char SHIFT_SYMBOL = '\u21E7';
  /**
   * The Alt modifier key.
   */
  private final static char ALT_SYMBOL = '\u2325';
  /**
   * The Ctrl modifier key.
   */
  private final static char CTRL_SYMBOL = '\u2303';
  
  
  /**
   * Used for spacing components that are logically related to each other.
   */
  public static final int INTERNAL_PADDING = 2;
  
  /**
   * Minimum spacing.
   */
  public static final int MIN_SPACING = 3;

  /**
   * Default component spacing for use inside a group of related components.
   */
  public static final int SPACING = 5;

  /**
   * The preferred horizontal or vertical spacing between unrelated components.
   */
  public static final int UNRELATED_COMPONENTS_SPACING = SPACING + 2;
  
  /**
   * The default space between two subordinate components (For example
   * between a label and a text field).
   */
  public static final int SUBORDINATE_SPACING = SPACING;
  
  private UIUtil() {
    // Private constructor
  }

  /**
   * Create a label to display some text that will be wrapped.
   *
   * @param text The text to display.
   *
   * @return The component to display.
   */
  public static JComponent createWrappedMessage(String text) {
    final JTextComponent area = UIUtil.createTransparentTextArea(true);
    area.setText(text);
    
    // An empty border and a non-opaque pane let the wrapped text blend into its parent.
    JScrollPane scPane = OxygenUIComponentsFactory.createScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scPane.setBorder(BorderFactory.createEmptyBorder());
    scPane.setOpaque(false);
    
    return scPane;
  }

  /**
   * Create a text area with transparent background and border.
   *
   * @param wrap <code>true</code> to wrap the text.
   *
   * @return The text area.
   */
  public static JTextComponent createTransparentTextArea(boolean wrap) {
    final JTextArea area = new JTextArea();
    area.setBorder(BorderFactory.createEmptyBorder());
    area.setEditable(false);
    // The caret is placed at 0 so the area shows its start.
    area.setCaretPosition(0);
    area.setOpaque(false);
    area.setEditable(false);
    if (wrap) {
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
    }
    return area;
  }

  /**
   * @return Spacing insets.
   */
  public static Insets getSpacingInsets() {
    return new Insets(SPACING, SPACING, SPACING, SPACING);
  }

  /**
   * @return Empty insets.
   */
  public static Insets getNoInsets() {
    return new Insets(0, 0, 0, 0);
   }
  
  public static Insets getSlimInsetsTop() {
    return new Insets(INTERNAL_PADDING, 0, 0, 0);
   }
  
  /**
   * @return Spacing insets without top inset.
   */
  public static Insets getSpacingInsetsNoTop() {
    return new Insets(0, SPACING, SPACING, SPACING);
  }

  /**
   * @return Spacing insets without bottom inset.
   */
  public static Insets getSpacingInsetsNoBottom() {
    return new Insets(SPACING, SPACING, 0, SPACING);    
  }

  /**
   * @return Spacing between components.
   */
  public static int getSpacing() {
    return SPACING;
  }
  
  /**
   * Create a link-like label that opens an URL on mouse click.
   *
   * @param uri       URI to be opened on click.
   * @param labelName Label to display.
   *
   * @return Link-like label.
   */
  public static JLabel createLinkLabel(String uri, String labelName) {
    return new LinkLabel(labelName) {
      @Override
      public void performAction() {
        // Invalid URIs and browse failures are ignored silently, so the click simply does nothing.
        try {
          Desktop.getDesktop().browse(new URI(uri));
        } catch (IOException | URISyntaxException e1) {
          // Ignored.
        }
      }
    };
  }
  
  
  /**
   * Aux button preferred size calculation
   */
  private static JButton auxBtn = null;

  public static int calculateMaxButtonPreferredWidth(List<PositronAIActionBase> actions, Insets buttonMargins) {

    // A call from another thread is only logged; the measurement still runs.
    if (!SwingUtilities.isEventDispatchThread()) {
      logger.warn("This method must be called from the AWT thread!");
    }

    // An empty action list gives 0.
    int maxWidth = 0;

    if (auxBtn == null) {
      auxBtn = new Button();
      // Try to prevent the margins to be to large for the macOS LaF
      if (PlatformDetector.isMacOS()) {
        // On macOS, a border whose right inset exceeds 12 px is replaced by an empty border with
        // 12 px left and right and 0 px top and bottom.
        final int macOSBorderLimit = 12;
        Border originalBorder = auxBtn.getBorder();
        if (originalBorder.getBorderInsets(auxBtn).right > macOSBorderLimit) { 
          // Change the border if it's insets are larger than the limit for macOS.
          auxBtn.setBorder(BorderFactory.createEmptyBorder(0, macOSBorderLimit, 0, macOSBorderLimit));
        }
      }
    }

    // Use the aux button to calculate the width of the action button
    for (PositronAIActionBase action : actions) {
      auxBtn.setText(action.getActionDetails().getTitle());
      // The margins are set before measuring, so each width includes them.
      auxBtn.setMargin(buttonMargins);
      // Get the preferred size and verify if the button is larger than the default
      Dimension preferredSize = auxBtn.getPreferredSize();
      if (preferredSize != null && preferredSize.width > maxWidth) {
        maxWidth = preferredSize.width;
      }
    }

    return maxWidth;
  }
  
  /**
   * Get MacOS specific symbols for modifiers.
   *
   * @param modifiers The primitive mask of modifiers.
   *
   * @return The preface for the shortcut humanReadable.
   */
  public static String getMacOSKeyModifiersSymbol(int modifiers) {
    // The order is always Ctrl, Alt, Shift, Meta, with each symbol followed by a space. For
    // example, Ctrl plus Shift gives the Ctrl symbol, a space, the Shift symbol and a space.
    StringBuilder result = new StringBuilder();

    if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
      result.append(CTRL_SYMBOL + " ");
    }
    if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
      result.append(ALT_SYMBOL + " ");
    }
    if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
      result.append(SHIFT_SYMBOL + " ");
    }
    if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
      result.append(MAC_META_SYMBOL + " ");
    }

    return result.toString();
  }

  public static void drawMultiLinePlaceholder(JTextComponent textComp, Graphics g, String placeholderMessage) {
    
    Graphics2D graphics = (Graphics2D) g;

    SAThemeColorProvider saThemeColorProvider = new SAThemeColorProvider();
    
    int[] inactiveTextColorVals = saThemeColorProvider.getInactiveTextColor();
    // The theme provider supplies the inactive text color as red, green and blue values.
    Color inactiveTextColor = new Color(inactiveTextColorVals[0], inactiveTextColorVals[1], inactiveTextColorVals[2]);
    graphics.setColor(inactiveTextColor);
    
    int availableWidth = textComp.getWidth();
    Insets insets = textComp.getInsets();
    // Fall back to a small horizontal margin when the component has no left inset
    if (insets == null || insets.left == 0) {
      // A component with no left inset gets 2 px on each side.
      insets = new Insets(0, 2, 0, 2);
    }
    // For example, a width of 200 with 2 px insets leaves 196 px for text.
    availableWidth -= insets.left + insets.right;

    String wrappedText = getWrappedText(placeholderMessage, graphics.getFontMetrics(), availableWidth);

    // The first line sits on the component's baseline, and each later line is one font height
    // lower.
    int yPos = textComp.getBaseline(textComp.getWidth(), textComp.getHeight());

    drawWrappedString(graphics, wrappedText, insets.left, yPos);
  }
  
  /**
   * Divides the text message in multiple lines based on the specified width.
   * 
   * @param message        The text message to be wrapped.
   * @param fontMetrics    The FontMetrics used to measure the text.
   * @param availableWidth The available width to place the text.
   * 
   * @return The message formatted in multiple lines.
   */
  private static String getWrappedText(String message, FontMetrics fontMetrics, int availableWidth) {
    StringBuilder wrappedText = new StringBuilder();
    int lineWidth = 0;
    
    // Splitting on runs of whitespace drops the message's own line breaks, so only width decides
    // where lines end.
    String[] text = message.split("\\s+");

    for (String word : text) {
      int wordWidth = fontMetrics.stringWidth(word);
      // A word that would overflow a non-empty line starts a new line. Every word, including the
      // last, is followed by a space.
      if (lineWidth > 0 && lineWidth + wordWidth > availableWidth) {
        wrappedText.append("\n");
        lineWidth = 0;
      }
      wrappedText.append(word).append(" ");
      // Each word is counted with one space. For example, at width 100 with words 40 and 50 wide
      // and a 5 px space, the first word brings the line to 45. The second fits (95 is not over
      // 100) and brings it to 100, so any further word wraps.
      lineWidth += wordWidth + fontMetrics.stringWidth(" ");
    }
    return wrappedText.toString();
  }
  
  /**
   * Draws a wrapped string on the graphics context.
   *
   * @param graphics The Graphics2D context.
   * @param text The text to draw.
   * @param x The x-coordinate for the text.
   * @param y The y-coordinate for the text.
   */
  private static void drawWrappedString(Graphics2D graphics, String text, int x, int y) {
    Map oldHints = updateAntialiasing(graphics);
    try {
      String[] lines = text.split("\n");
      for (String line : lines) {
        graphics.drawString(line, x, y);
        y += graphics.getFontMetrics().getHeight();
      }
    } finally {
      // Restoring the hints in finally keeps the caller's Graphics unchanged even if drawing
      // fails.
      graphics.setRenderingHints(oldHints);
    }
  }

  /**
   * Updates the Graphics to use antialiasing if possible.
   *
   * @param graphics The graphics of a Swing text component.
   *
   * @return the rendering hints that were used before setting antialias.
   */
  private static Map updateAntialiasing(Graphics graphics) {
    // Returns null when the graphics is not a Graphics2D; no hints are changed then.
    Map oldHints = null;
    Graphics2D g2d = null;

    if (graphics instanceof Graphics2D) {
      g2d = (Graphics2D) graphics;
      /*
       * Get the old hints, before adding the antialiasing. This is used below to
       * restore the rendering hints.
       */
      oldHints = g2d.getRenderingHints();
      /*
       * Ask for the desktop hints to enable Swing text antialiasing
       */
      final Toolkit toolkit = Toolkit.getDefaultToolkit();
      // Desktop font hints carry the platform's text antialiasing settings, when available.
      final Object obj = toolkit.getDesktopProperty("awt.font.desktophints");
      if (obj instanceof Map) {
        Map map = (Map) obj;
        g2d.addRenderingHints(map);
      }
      /*
       * Enable anti-alias.
       */
      if (g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
        if (LFDetector.isMacLF()) {
          // On the Mac look and feel, turn antialiasing on.
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
          // Otherwise use the default antialiasing.
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
      }
    }
    return oldHints;
  }

  /**
   * @param textField The field to store the directory's or file's path.
   * @param forDirectory <code>true</code> to choose a directory, <code>false</code> to choose a file.
   *
   * @return A button to display a "Browse for directory" (or file) dialog on click.
   */
  public static JButton createBrowseForDirOrFileButton(final JTextField textField, boolean forDirectory) {
    AbstractAction browseAction = new AbstractAction(){

      @Override
      public void actionPerformed(ActionEvent e) {
        File directory = forDirectory ? PluginWorkspaceProvider.getPluginWorkspace().chooseDirectory()
            : PluginWorkspaceProvider.getPluginWorkspace().chooseFile(null, null, null);

        // A null result leaves the field unchanged.
        if (directory != null) {
          textField.setText(directory.getPath());
        }
      }
    };
    ToolbarButton browseButton = new ToolbarButton(browseAction, false);
    browseButton.setIcon(IconsLoader.loadIcon("/images/Open16.png"));

    return browseButton;
  }
  
  /**
   * Create a scroll pane containing the given component.
   *
   * @param component                 Component to be scrolled.
   * @param verticalScrollBarPolicy   The vertical scroll bar policy.
   * @param horizontalScrollbarPolicy The horizontal scroll bar policy.
   *
   * @return The scroll pane.
   */
  public static JScrollPane createScrollPane(JComponent component, int verticalScrollBarPolicy, int horizontalScrollbarPolicy) {
    final JScrollPane sp = OxygenUIComponentsFactory.createScrollPane(component, verticalScrollBarPolicy, horizontalScrollbarPolicy);
    if (sp.getVerticalScrollBar() != null) {
      // Scrolling moves 10 px per unit step.
      sp.getVerticalScrollBar().setUnitIncrement(10);
    }
    return sp;
  }

  /**
   * Recursively set the enabled state on all the components of this
   * container.
   *
   * @param container  Container to be modified.
   * @param enabledSet The enabled set.
   */
  public static void setComponentsEnabled(final Container container, boolean enabledSet) {
    // Only descendants change; the container passed in keeps its own enabled state.
    final Component[] components = container.getComponents();
    for (Component component : components) {
      component.setEnabled(enabledSet);
      if (component instanceof Container) {
        // Recursive call
        setComponentsEnabled((Container) component, enabledSet);
      }
    }
  }

  /**
   * Create a label to display some text.
   *
   * @param text The text to display.
   *
   * @return The component to display.
   */
  public static JTextArea createMessageArea(String text) {
    final JTextArea msgArea = new JTextArea(text) {

      // A fresh JLabel's accessible context is built on every call, holding the current text.
      @Override
      public AccessibleContext getAccessibleContext() {
        /*
         * Use the accessible context of a JLabel, so screen readers will treat it the
         * same way, as if it was an actual label
         */
        return new JLabel(getText()).getAccessibleContext();
      }

    };
    msgArea.setWrapStyleWord(true);
    msgArea.setLineWrap(true);
    msgArea.setEditable(false);
    msgArea.setCaretPosition(0);
    // With no highlighter and no focus, the text cannot be visibly selected.
    msgArea.setHighlighter(null);
    msgArea.setFocusable(false);
    msgArea.setOpaque(false);
    msgArea.setBorder(BorderFactory.createEmptyBorder());
    Font font = UIManager.getFont("Label.font");
    if (font != null) {
      msgArea.setFont(font);
    }
    return msgArea;
  }
  
  /**
   * Return the root pane for the component (if any).
   * 
   * @param component The component;
   * 
   * @return its root pane or 'null'.
   */
  public static JRootPane getRootPane(Component component) {
    JRootPane rootPane = null;
    // Returns null when no ancestor is a RootPaneContainer.
    while (component != null) {
      /*
       * Walk up the parents until a root pane container is found.
       */
      Container parent = component.getParent();
      if (component instanceof RootPaneContainer) {
        rootPane = ((RootPaneContainer) component).getRootPane();
        break;
      } else {
        component = parent;
      }
    }
    return rootPane;
  }
  
  /**
   * Recursively set the enabled state on all the descendants of the given panel.
   *
   * @param panel     The panel whose descendants are modified.
   * @param isEnabled The enabled state.
   */
  public static void setAllDescendantsEnabled(JPanel panel, boolean isEnabled) {
    setComponentsEnabled(panel, isEnabled);
  }

  /**
   * Run the given runnable on the AWT thread and wait for it to finish.
   *
   * @param toRun Runnable to run.
   */
  public static void invokeSynchronously(Runnable toRun) {
    if (SwingUtilities.isEventDispatchThread()) {
      toRun.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(toRun);
      } catch (InvocationTargetException e) {
        logger.error(e.getMessage(), e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Run the given runnable on AWT Thread, now or later, depending on the
   * current thread.
   *
   * @param toRun Runnable to run.
   */
  public static void runNowOrLaterOnAWT(Runnable toRun) {
    if (SwingUtilities.isEventDispatchThread()) {
      toRun.run();
    } else {
      SwingUtilities.invokeLater(toRun);
    }
  }

  
  /**
   * Converts a keystroke into a human readable representation which is used for
   * displaying the tooltip in the UI .
   * 
   * @param keyStroke The keystroke to convert.
   * @return The human readable representation.
   */
  public static String getKeystrokeTooltipRepresentation(KeyStroke keyStroke) {
    String acceleratorText = "";

    // Check null pointer exception
    if (keyStroke != null) {
      int modifiers = keyStroke.getModifiers();
      // Modifiers come first and are joined to the key with "+", for example "Ctrl+S".
      if (modifiers > 0) {
        acceleratorText = KeyEvent.getKeyModifiersText(modifiers);
        acceleratorText += "+";
      }
      int keyCode = keyStroke.getKeyCode();
      if (keyCode != KeyEvent.VK_UNDEFINED) {
        acceleratorText += KeyEvent.getKeyText(keyCode);
      } else {
        // Keystrokes with no key code, such as typed characters, show the character instead.
        acceleratorText += keyStroke.getKeyChar();
      }
    }
    return (acceleratorText);
  }

  /**
   * Check if 'component' is descending from the given root pane (either directly
   * or as a child of a window).
   * 
   * @param parentRootPane The parent root pane.
   * @param component      The component to check.
   * 
   * @return <code>true</code> if <code>component</code> is descending from the
   *         given root pane (either directly or as a child of a window).
   */
  public static boolean isDescendingFromRootPane(JRootPane parentRootPane, Component component) {
    boolean isDescendingComponent = false;
    for (Component comp = component; comp != null; comp = comp.getParent()) {

      if (comp instanceof Window) {
        // A window owned by a dialog continues the search from that dialog's root pane. This lets
        // popups and child windows count as descendants.
        Window owner = ((Window) comp).getOwner();
        if (owner instanceof JDialog) {
          // Continue with the dialog root pane
          comp = ((JDialog) owner).getRootPane();
        }
      }

      // The match is by identity, not equality.
      if (comp instanceof JRootPane && comp == parentRootPane) {
        isDescendingComponent = true;
        break;
      }
    }
    return isDescendingComponent;
  }
  
}
