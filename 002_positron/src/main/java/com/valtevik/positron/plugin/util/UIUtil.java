package com.valtevik.positron.plugin.util;

import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.plugin.ui.LinkLabel;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.LFDetector;
import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.ui.theme.SAThemeColorProvider;

/**
 * UI util methods.
 * 
 */
public class UIUtil {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(UIUtil.class.getName());
  
  /**
   * Label for the view to be displayed on tabs, toggle buttons and the title bar.
   */
  public static final String AI_POSITRON_LABEL = "AI Positron"; //$NON-NLS-1$
  
  private static final char MAC_META_SYMBOL = '\u2318';

  private static final char SHIFT_SYMBOL = '\u21E7';
  private static final char ALT_SYMBOL = '\u2325';

  private static final char CTRL_SYMBOL = '\u2303';

  /**
   * Private constructor.
   */
  private UIUtil() {
    // Noop
  }

  /**
   * <p>Creates a wrapped text message.</p>
   * 
   * @param text Message to be displayed.
   * 
   * @return The component with the message.
   */
  public static JComponent createWrappedMessage(String text) {
    // The area goes inside a borderless, non-opaque scroll pane. Wrapping is on, so long lines
    // fold instead of scrolling sideways.
    JTextComponent area = createTransparentTextArea(true);
    area.setText(text);
    
    JScrollPane scPane = OxygenUIComponentsFactory.createScrollPane(area, 
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scPane.setBorder(BorderFactory.createEmptyBorder());
    scPane.setOpaque(false);  
    
    return scPane;
  }
  
  /**
   * Creates a noneditable text component 
   * 
   * @param wrap Use wrapping.
   * 
   * @return the text component.
   */
  public static JTextComponent createTransparentTextArea(boolean wrap) {
    JTextArea area = new JTextArea();
    area.setBorder(BorderFactory.createEmptyBorder());
    area.setEditable(false);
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
   * Default spacing used on UI. 
   * 
   * @return The default spacing for all UI elements.
   * 
   */
  public static Insets getSpacingInsets() {
    // A new Insets each call, since Insets is mutable and callers may change the returned object.
    return new Insets(SPACING, SPACING, SPACING, SPACING);
  }
  
  /**
   * Get no spacing insets
   * 
   * @return The 0 insets.
   */
  public static Insets getNoInsets() {
    return new Insets(0, 0, 0, 0);
  }
  /**
   * Spacing without top margin
   * 
   * @return The spacing for all UI elements except top.
   * 
   */
  public static Insets getSpacingInsetsNoTop() {
    return new Insets(0, SPACING, SPACING, SPACING);
  }
  
  /**
   * @return The default spacing.
   */
  public static int getSpacing() {
    return SPACING;
  }

  /**
   * Default spacing.
   */
  public static final int SPACING = 5;
 
  /**
   * Used to create a link.
   * 
   * @param uri       The URI to open.
   * @param labelName The label text.
   * 
   * @return the component with the link.
   */
  static public JLabel createLinkLabel(final String uri, String labelName) {
    // The click opens the URI in the desktop browser. I/O and URI syntax errors are swallowed, so
    // a bad link does nothing.
    LinkLabel idLabel = new LinkLabel(labelName) {      
      @Override
      protected void performAction() {
        try {
          Desktop.getDesktop().browse(new URI(uri));
        } catch (IOException | URISyntaxException e1) {
          // Ignored.
        }
      }
    };
    return idLabel;
  }
  
  /**
   * One button shared by every call to measure text widths; its state is overwritten on each use,
   * hence the AWT-thread rule.
   */
  private static JButton auxBtn = null;
  
  /**
   * Calculates the maximum preferred width among the provided list of actions 
   * when used as button texts, considering specified button margins.
   *
   * <p> This method must be evoked only from the AWT thread! </p>.
   *
   * @param actions       The list of actions representing button texts.
   * @param buttonMargins The margins to be applied to the buttons.
   * @return The maximum preferred width among the provided list of actions 
   *             with specified button margins.
   */
  public static int calculateMaxButtonPreferredWidth(
      List<OpenAIActionBase> actions, Insets buttonMargins) {
    // A call off the event thread is only logged and still goes on.
    if (!SwingUtilities.isEventDispatchThread()) {
      logger.warn("This method must be called from the AWT thread!");
    }

    int maxWidth = 0;
    if (auxBtn == null) {
      auxBtn = new Button();
      // Runs once, when the shared button is created. On macOS a right border inset above 12 px is
      // replaced by an empty border of 12 px left and right and zero top and bottom.
      if (PlatformUtils.isMacOS()) {
        int macOSBorderLimit = 12;
        Border originalBorder = auxBtn.getBorder();
        if (originalBorder.getBorderInsets(auxBtn).right > macOSBorderLimit) {
          auxBtn.setBorder(BorderFactory.createEmptyBorder(0, macOSBorderLimit, 0, macOSBorderLimit));
        }
      }
    }

    for (OpenAIActionBase action : actions) {
      auxBtn.setText(action.getActionDetails().getTitle());
      // Margins are set on every pass because the shared button may carry margins from an earlier
      // call.
      auxBtn.setMargin(buttonMargins);

      Dimension preferredSize = auxBtn.getPreferredSize();
      // An empty action list yields 0.
      if (preferredSize != null && preferredSize.width > maxWidth) {
        maxWidth = preferredSize.width;
      }
    }

    return maxWidth;
  }

  /**
   * Builds the macOS symbols for the given key modifiers.
   * 
   * @param modifiers The modifiers mask.
   * 
   * @return The symbols, each followed by a space.
   */
  public static String getMacOSKeyModifiersSymbol(int modifiers) {
    // Fixed order: control, option, shift, command. Only the extended *_DOWN_MASK bits are tested,
    // so CTRL_DOWN_MASK | SHIFT_DOWN_MASK gives CTRL_SYMBOL, space, SHIFT_SYMBOL, space.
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

  /**
   * <p>Draws a placeholder in the given component.</p>
   * 
   * @param comp               Component to use.
   * @param g                  Graphics object.
   * @param placeholderMessage The placeholder text.
   */
  public static void drawPlaceholder(JComponent comp, Graphics g, String placeholderMessage) {
    FontMetrics fm = comp.getFontMetrics(g.getFont());
    // Insets
    int x = 0;
    int y = 0;
    Insets insets = comp.getInsets();
    if (insets != null) {
      x += insets.left;
      y += insets.top;
    }

    // drawString takes a baseline, so the ascent is added to put the top of the text at the top
    // inset: top inset 3 and ascent 12 give y = 15.
    y += fm.getAscent();

    // Get the colod for the placeholder depending on the LaF
    int[] inactiveTextColorVals = new SAThemeColorProvider().getInactiveTextColor();
    // The theme color comes as an array; its first three values are used as red, green and blue.
    Color inactiveTextColor = new Color(
        inactiveTextColorVals[0],
        inactiveTextColorVals[1],
        inactiveTextColorVals[2]);
    g.setColor(inactiveTextColor);
    String placeHolder = placeholderMessage;
    drawString(g, placeHolder, x, y);
  }

  /**
   * Draw string using antialiasing.
   *
   * @param g The graphic context.
   * @param text The text to draw.
   * @param x x position in graphic context.
   * @param y y position in graphic context.
   */
  private static void drawString(Graphics g, String text, int x, int y) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    // Headless environments and plain Graphics draw without any change to rendering hints.
    if (!ge.isHeadlessInstance() && g instanceof Graphics2D) {
      Graphics2D g2d = (Graphics2D) g;
      // Hints are restored in finally so the caller's graphics state holds even if drawing fails.
      Map originalRenderingHints = updateAntialiasing(g);
      try {
        g2d.drawString(text, x, y);
      } finally {
        ((Graphics2D) g).setRenderingHints(originalRenderingHints);
      }
    } else {
      g.drawString(text, x, y);
    }
  }

  /**
   * Update the antialiasing rendering hints for the given graphic context if possible.
   *
   * @param graphics A {@link Graphics} object to update its antialiasing rendering hints.
   *
   * @return The old set of rendering hints, null if we cannot set hints.
   */
  private static Map updateAntialiasing(Graphics graphics) {
    // Returns null only for a non-Graphics2D context; the one caller passes Graphics2D only.
    Map oldHints = null;
    Graphics2D g2d = null;
    if (graphics instanceof Graphics2D) {
      g2d = (Graphics2D) graphics;
      // Backup the current set of rendering hints.
      oldHints = g2d.getRenderingHints();

      // Get the anti-aliasing hints for the current desktop.
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // The desktop font hints are applied only when the property is a Map; absent or other values
      // are ignored.
      Object obj = toolkit.getDesktopProperty("awt.font.desktophints");
      if (obj instanceof Map) {
        Map map = (Map) obj;
        g2d.addRenderingHints(map);
      }

      // Shape antialiasing is raised unless text antialiasing ended up off: ON with the Mac look
      // and feel, DEFAULT elsewhere.
      if (g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
        if (LFDetector.isMacLF()) {
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
      }
    }
    return oldHints;
  }
}
