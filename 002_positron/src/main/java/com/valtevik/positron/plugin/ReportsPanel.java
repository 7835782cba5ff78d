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
 * Panel on which logs are displayed.
 */
public class ReportsPanel extends JPanel implements ReportsPresenter {
  
  /**
   * Slf4j logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ReportsPanel.class.getName());
  
  /**
   * Slow typing speed.
   */
  private static final long WORDS_TYPING_DELAY_SLOW = 1000;

  /**
   * Moderate typing speed.
   */
  private static final long WORDS_TYPING_DELAY_MODERATE = 120;

  /**
   * Fast typing speed.
   */
  private static final long WORDS_TYPING_DELAY_FAST = 10;

  /**
   * We create a single instance per panel type, because we don't want to append
   * new timers for each message. They need to be appended one after the other.
   * That's only accomplished inside a timer, not when having multiple timers at
   * a time.
   */
  private final static Timer APPEND_WORDS_TIMER = new Timer();
  
  /**
   * Text area that displays reports.
   */
  private JTextArea reportsArea;

  /**
   * Scroll pane enclosing the text area with the reports.
   */
  private JScrollPane reportsScrollPane;
  
  /**
   * Used to simulate the text flow. Delay before inserting a word.
   */
  private long wordTypingDelay = WORDS_TYPING_DELAY_MODERATE;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspaceAccess Plugin workspace access, may be null.
   */
  public ReportsPanel(StandalonePluginWorkspace pluginWorkspaceAccess) {
    reportsArea = OxygenUIComponentsFactory.createTextArea("text/xml");
    reportsArea.setOpaque(true);
    // A null workspace or a dark theme keeps the default background; the light gray is only
    // applied to light themes.
    if (pluginWorkspaceAccess != null && !pluginWorkspaceAccess.getColorTheme().isDarkTheme()) {
      reportsArea.setBackground(new Color(0xF8, 0xF8, 0xF8));
    }
    setLayout(new BorderLayout());
    
    reportsScrollPane = OxygenUIComponentsFactory.createScrollPane(reportsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(reportsScrollPane, BorderLayout.CENTER);
    
    reportsArea.setWrapStyleWord(true);
    reportsArea.setLineWrap(true);
    reportsArea.setEditable(false);
    
    // Leave some space between the text and the text area vertical borders.
    reportsArea.setMargin(new Insets(0, 2, 0, 2));
  } 

  /**
   * Append a new report, simulating the text flow in some time.
   * 
   * @param text The report text.
   * @param speed The speed at which the text is appended.
   */
  @Override
  public void appendReport(String text, MessagePresenter.UpdateReportSpeed speed) {
    // Instant reports skip the timer and go straight to the event thread, so they can appear
    // before timed reports still being typed.
    if (speed == MessagePresenter.UpdateReportSpeed.INSTANT) {
      // Append all at once
      SwingUtilities.invokeLater(() -> appendContent(text, false));
    } else {

      // Threaded append, word by word.
      switch (speed) {
        // wordTypingDelay is one field per panel and is read while words are appended. A later
        // call therefore changes the pace of words still pending.
        case FAST:
          wordTypingDelay = WORDS_TYPING_DELAY_FAST;
          break;
        case MODERATE:
          wordTypingDelay = WORDS_TYPING_DELAY_MODERATE;
          break;
        case SLOW:
          wordTypingDelay = WORDS_TYPING_DELAY_SLOW;
          break;
        default:
          break;
      }
      
      // A java.util.Timer runs all its tasks on one thread, and this timer is static. Reports from
      // every panel therefore type out one after another, each starting at least 100 ms after it
      // is scheduled.
      APPEND_WORDS_TIMER.schedule(new TimerTask() {
        @Override
        public void run() {
          appendWordsWithDelay(text);
        }
      }, 100);
    }
  }
  
  /**
   * Append content to the text area.
   * 
   * @param content
   *            Content to append.
   * @param addSpaceAfter 
   *            <code>true</code> to append a space after the content, unless it ends with a new line.
   */
  private void appendContent(String content, boolean addSpaceAfter) {
    // When the area is empty, leading newlines are dropped so the text does not start with blank
    // lines.
    if (reportsArea.getDocument().getLength() == 0) {
      content = trimLeadingNewLines(content);
    }
    reportsArea.append(content);
    
    // The space restores the separator removed by split. It is skipped when a word ends in a
    // newline, so a new line does not start with a space.
    if (addSpaceAfter && !content.endsWith("\n")) {
      reportsArea.append(" ");
    }
    // We should scroll the text area to the bottom.
    reportsArea.setCaretPosition(reportsArea.getDocument().getLength());
    // modelToView2D can return null when the area has not been laid out yet; in that case no
    // scrolling is done.
    try {
      Rectangle2D modelToView2D = reportsArea.modelToView2D(reportsArea.getCaretPosition());
      if (modelToView2D != null) {
        reportsArea.scrollRectToVisible(modelToView2D.getBounds());
      }
    } catch (BadLocationException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Trim leading newlines from the content, to display it nicely.
   * 
   * @param content Content to trim.
   * @return The resulting content without leading new lines.
   */
  private String trimLeadingNewLines(String content) {
    // For example, "\n\nabc" becomes "abc", and a string made only of newlines becomes empty.
    int so = 0;
    for (int i = 0, len = content.length(); i < len && content.charAt(i) == '\n'; i++) {
      so++;
    }
    return content.substring(so);
  }

  /**
   * Append words, with a delay in between.
   * 
   * @param text The text to append as word-by-word simulated flow.
   */
  private void appendWordsWithDelay(String text) {
    // Splitting on single spaces keeps runs of spaces: "a  b" gives ["a", "", "b"], and the empty
    // word appends just a space. Newlines stay inside the words.
    String[] words = text.split(" ");
    
    for(int i = 0; i < words.length; i++) {
      try {
        // This sleeps on the shared timer thread, so later reports wait. For example, 50 words at
        // the moderate 120 ms take about 6 s.
        Thread.sleep(wordTypingDelay);
      } catch (InterruptedException e) {
        // After the interrupt flag is restored, each later sleep throws at once, so the remaining
        // words are appended with no delay.
        Thread.currentThread().interrupt();
        logger.error(e.getMessage(), e);
      }
      String word = words[i];
      // Text-area updates are made on the Swing event thread, which keeps the words in order.
      SwingUtilities.invokeLater(() -> appendContent(word, true));
    }
    
  }
}
