package com.valtevik.positron.plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel for report display.
 * 
 */
public class ReportsPanel extends JPanel implements ReportsPresenter {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ReportsPanel.class.getName());
  /**
   * Delay in ms for typing slowly.
   */
  private static final long WORDS_TYPING_DELAY_SLOW = 1000;
  /**
   * Delay in ms for typing moderately.
   */
  private static final long WORDS_TYPING_DELAY_MODERATE = 120;
  /**
   * Delay in ms for typing fast.
   */
  private static final long WORDS_TYPING_DELAY_FAST = 10;
  /**
   * Used to append words with a delay
   */
  private static final Timer APPEND_WORDS_TIMER = new Timer();
  /**
   * The text area.
   */
  private JTextArea reportsArea;
  /**
   * Information about Oxygen in which the plugin is running.
   */
  private StandalonePluginWorkspace pluginWorkspaceAccess;
  /**
   * ID of the view in which the reports are displayed.
   */
  private String reportsPluginViewId;
  /**
   * Scroll pane for the text area.
   */
  private JScrollPane reportsScrollPane;
  /**
   * Delay for typing words in the reports area.
   * The value is represented in milliseconds.
   */
  private long wordTypingDelay = WORDS_TYPING_DELAY_MODERATE;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspaceAccess Information about Oxygen in which the plugin is running.
   * @param reportsPluginViewId ID of the view in which the reports are displayed
   */
  public ReportsPanel(StandalonePluginWorkspace pluginWorkspaceAccess, String reportsPluginViewId) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
    this.reportsPluginViewId = reportsPluginViewId;
    reportsArea = OxygenUIComponentsFactory.createTextArea("text/xml");
    reportsArea.setOpaque(true);
    // The light background is set only for a non-dark theme. It is skipped when there is no
    // workspace.
    if (pluginWorkspaceAccess != null && !pluginWorkspaceAccess.getColorTheme().isDarkTheme()) {
      reportsArea.setBackground(new Color(248, 248, 248));
    }
    
    setLayout(new BorderLayout());
    reportsScrollPane = OxygenUIComponentsFactory.createScrollPane(reportsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(reportsScrollPane, BorderLayout.CENTER);
    
    reportsArea.setWrapStyleWord(true);
    reportsArea.setLineWrap(true);
    reportsArea.setEditable(false);
    reportsArea.setMargin(new Insets(0, 2, 0, 2));
  }
  
  @Override
  public void appendReport(String text, MessagePresenter.UpdateReportSpeed speed) {
    // The reports view is opened first if this panel is not on screen and there is a workspace.
    if (!this.isShowing() && pluginWorkspaceAccess != null) {
      pluginWorkspaceAccess.showView(reportsPluginViewId, false);
    }
   
    if (speed == MessagePresenter.UpdateReportSpeed.INSTANT) {
      // Instant reports are appended whole, with no trailing space, and can overtake timed reports
      // still waiting on the timer.
      SwingUtilities.invokeLater(() -> appendContent(text, false));
    } else {
      // Translate the speed to a typing delay.
      switch (speed) {
      case FAST:
        // The delay is one field shared by every pending report, so a new report also changes the
        // pace of one still being typed.
        this.wordTypingDelay = WORDS_TYPING_DELAY_FAST;
        break;
      case MODERATE:
        this.wordTypingDelay = WORDS_TYPING_DELAY_MODERATE;
        break;
      case SLOW:
        this.wordTypingDelay = WORDS_TYPING_DELAY_SLOW;
        break;
      default:
        break;
      }
      // The static Timer runs tasks one at a time on a single thread. Reports are typed in
      // scheduling order, each starting 100 ms after it is scheduled at the earliest, and a long
      // one delays those behind it.
      APPEND_WORDS_TIMER.schedule(new TimerTask() {
        @Override
        public void run() {
          appendWordsWithDelay(text);
        }
      }, 100);
    }
  }

  /**
   * Append some content to the text area.
   * 
   * @param content The content to append.
   * @param addSpaceAfter <code>true</code> to append a space after the content.
   */
  private void appendContent(String content, boolean addSpaceAfter) {
    reportsArea.append(content);
    // No space is added after a word ending in a newline, so the next line does not start with a
    // space.
    if (addSpaceAfter && !content.endsWith("\n")) {
      reportsArea.append(" ");
    }
    // The caret is moved to the end and that spot is scrolled into view.
    reportsArea.setCaretPosition(reportsArea.getDocument().getLength());
    // We scroll to bring the end of the area
    try {
      Rectangle2D modelToView2D = reportsArea.modelToView2D(reportsArea.getCaretPosition());
      reportsArea.scrollRectToVisible(modelToView2D.getBounds());
    } catch (BadLocationException e) {
      logger.error(e.toString(), e);
    }
  }

  /**
   * Append the words in the content with a delay between them.
   * 
   * @param text The text to append word by word
   */
  private void appendWordsWithDelay(String text) {
    // The text is split on single spaces. Doubled spaces give empty words, each appended as one
    // more space: "a  b" becomes "a  b ". Newlines stay inside words.
    String[] words = text.split(" ");
    for (int i = 0; i < words.length; i++) {
      try {
        // The sleep comes before every word, the first included. Ten words at the moderate pace
        // take about 1.2 s. An interrupt is only logged and typing goes on.
        Thread.sleep(wordTypingDelay);
      } catch (InterruptedException e) {
        logger.error(e.toString(), e);
      }

      String word = words[i];

      // Appending is moved to the event thread, since this runs on the timer thread.
      SwingUtilities.invokeLater(() -> {
        appendContent(word, true);
      });
    }
  }
}
