package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.BasicXmlUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Panel for function calls and details
 */
public class FunctionCallsAndDetailsPanel extends JPanel {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(FunctionCallsAndDetailsPanel.class);
  
  /**
   * Translator of the plugin.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * HTML Pane to handle the message Links.
   */
  private JEditorPane functionCallsHTMLPane;
  
  /**
   * Button to show function call details.
   */
  private JButton functionCallInfoButton;
  
  
  /**
   * Function call details dialog. 
   */
  private FunctionCallsDetailsDialog functionCallsDetailsDialog;


  /**
   * Constructor.
   */
  public FunctionCallsAndDetailsPanel() {
    super();
    setOpaque(false);
    setLayout(new GridBagLayout());
    // Hidden until the first HTML fragment arrives in addFunctionDetails, which also makes the
    // panel visible.
    setVisible(false);
    
    // The button is created here but only added to the layout when the HTML pane is first built.
    functionCallInfoButton = new ToolbarButton(
        new AbstractAction(TRANSLATOR.getTranslation("Ai_Function_Calls_Details"),
            IconsLoader.loadIcon("/images/AiFunctionCall16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            initFunctionCallsDialogIfNecessary();
            functionCallsDetailsDialog.showDialog();
          }
        },
        false) {
      @Override
      public JToolTip createToolTip() {
        // Multiline tooltip, because updateTooltip joins the title and the details with line
        // breaks.
        return OxygenUIComponentsFactory.installMultilineTooltip(functionCallInfoButton);
      }
    };
  }
  
  /**
   * Create the function calls details dialog, if not already created.
   */
  private void initFunctionCallsDialogIfNecessary() {
    // Lazy creation on the first detail of any kind; the button is made visible at the same
    // moment.
    if (functionCallsDetailsDialog == null) {
      functionCallInfoButton.setVisible(true);
      functionCallsDetailsDialog = new FunctionCallsDetailsDialog();
    }
  }

  /**
   * Method to add a function executed details.
   * 
   * @param toolId       Function id
   * @param functionName Function name
   * @param params       Function parameters.
   */
  public void addFunctionExecutedStartedDetails(String toolId, String functionName, String params) {
    initFunctionCallsDialogIfNecessary();
    functionCallsDetailsDialog.addFunctionExecutionStarted(functionName, params);
    updateTooltip();
  }
  
  /**
   * Update the button tooltip.
   */
  private void updateTooltip() {
    // Rebuilt from the whole accumulated details text each time, so the tooltip grows with every
    // recorded call.
    functionCallInfoButton.setToolTipText(
        TRANSLATOR.getTranslation("Ai_Function_Calls_Details") + "\n\n" + functionCallsDetailsDialog.getFunctionDetails());
  }

  /**
   * Add the result details of a function call.
   * 
   * @param toolId Function id
   * @param result The result.
   */
  public void addFunctionCallResultDetails(String toolId, String result) {
    initFunctionCallsDialogIfNecessary();
    functionCallsDetailsDialog.addFunctionExecutionResult(result);
    updateTooltip();
  }

  /**
   * Set the error details.
   * 
   * @param error The error.
   */
  public void addFunctionCallErrorDetails(String error) {
    // Function call error
    initFunctionCallsDialogIfNecessary();
    functionCallsDetailsDialog.addFunctionCallError(error);
    // The error is escaped before being wrapped in HTML, so markup inside it shows as text. It
    // goes both to the dialog and to the inline pane.
    String errorMsg = "<div color='red'>ERROR: " + BasicXmlUtil.escape(error) + "</div>";
    addFunctionDetails(errorMsg);
    updateTooltip();
  }

  /**
   * Set the function calls.
   * 
   * @param functionCalls The function calls.
   */
  public void addFunctionCallsDetails(List<String> functionCalls) {
    initFunctionCallsDialogIfNecessary();
    functionCallsDetailsDialog.addAllFunctionCalls(functionCalls);
    updateTooltip();
  }

  /**
   * Method used to add new call for the functions.
   * 
   * @param newCall Function call.
   */
  private void addFunctionDetails(String newCall) {
    // The first fragment builds the pane, places the button in column 0 and the pane in column 1,
    // and shows the panel. Later calls only append.
    if (functionCallsHTMLPane == null) {
      functionCallsHTMLPane = OxygenUIComponentsFactory.createHTMLEditorPane("<html><body>", true);
      // Existing hyperlink listeners are removed first, so only this handler reacts to links.
      addHyperlinkListener();
      functionCallsHTMLPane.setEditable(false);

      GridBagConstraints constr = new GridBagConstraints();
      constr.gridx = 0;
      constr.gridy = 0;
      constr.weightx = 0;
      constr.weighty = 0;
      constr.fill = GridBagConstraints.NONE;
      constr.anchor = GridBagConstraints.NORTHEAST;
      add(functionCallInfoButton, constr);

      constr.gridx++;
      constr.weightx = 1;
      constr.weighty = 1;
      constr.fill = GridBagConstraints.BOTH;
      // The pane stretches in both directions with a 2 pixel top gap. The button keeps its size at
      // the top right of its cell.
      constr.insets = new Insets(2, 0, 0, 0);
      
      add(functionCallsHTMLPane, constr);
      setVisible(true);
    }
    
    Document doc = functionCallsHTMLPane.getDocument();
    try {
      // Read at the document end, so earlier entries are kept. On a read failure the fragment is
      // logged and dropped.
      functionCallsHTMLPane.getEditorKit().read(new StringReader(newCall), doc, doc.getLength());
    } catch (IOException | BadLocationException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Adds an hyperlink listener to component.
   */
  private void addHyperlinkListener() {
    // Clears any listeners the pane already has, including ones added by the factory.
    HyperlinkListener[] listeners = functionCallsHTMLPane.getHyperlinkListeners();
    if (listeners != null) {
      for (HyperlinkListener hyperlinkListener : listeners) {
        functionCallsHTMLPane.removeHyperlinkListener(hyperlinkListener);
      }
    }
    functionCallsHTMLPane.addHyperlinkListener(new HyperlinkListener() {

      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        PluginWorkspace pwp = PluginWorkspaceProvider.getPluginWorkspace();
        if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
          final URL url = e.getURL();
          if (url != null) {
            // Binary resources the application does not handle go to an external application.
            // Other links open on a separate thread, so the handler returns without waiting.
            if (pwp.getUtilAccess().isUnhandledBinaryResourceURL(url)) {
              pwp.openInExternalApplication(url, true);
            } else {
              new Thread("Open Link") {
                @Override
                public void run() {
                  pwp.open(url);
                }
              }.start();
            }
          }
        }
        // The cursor is set on the whole panel, not only on the pane.
        if (HyperlinkEvent.EventType.ENTERED.equals(e.getEventType())) {
          FunctionCallsAndDetailsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        if (HyperlinkEvent.EventType.EXITED.equals(e.getEventType())) {
          FunctionCallsAndDetailsPanel.this.setCursor(Cursor.getDefaultCursor());
        }
      }
    });
  }


  /**
   * Method used to produce the function call message in case of tests.
   * 
   * @return the tests message.
   */
  public String getFunctionCallContentForTests() {
    if (functionCallsHTMLPane != null) {
      String text = functionCallsHTMLPane.getText();
      // Removes newlines, collapses whitespace, turns each closing div into a line break and
      // strips the remaining tags. Example: "<div>A  b</div><div>C</div>" becomes "A b\nC".
      String normalized = text
          .replaceAll("\\n", "")
          .replaceAll("(\\s+)", " ")
          .replace("</div>", "\n")
          .replaceAll("<(.*?)>", "").trim();
      return normalized;
    }

    // Empty when nothing was appended to the HTML pane.
    return "";
  }


  /**
   * Creates a link in case a relation is inside parentheses. 
   * 
   * @param text The string
   * @return The text with the link in case a relation is inside parentheses.
   */
  private String processHTMLLinks(String text) {
    // Only the first '(' and the first ')' count. If either is missing, or ')' comes before '(',
    // the whole text is only escaped.
    int startLinkIndex = text.indexOf('(');
    int endLinkIndex = text.indexOf(')');

    StringBuilder sb = new StringBuilder();
    if (startLinkIndex != -1 && endLinkIndex > startLinkIndex) {
      sb.append("<span>");

      // The text from the beginning and not containing the link.
      sb.append(BasicXmlUtil.escape(text.substring(0, startLinkIndex)));

      // The link itself. Check if it's a file path
      String possibleFilePath = text.substring(startLinkIndex + 1, endLinkIndex).trim();
      // Treated as a path only if it holds a slash or backslash. Values starting with "http" skip
      // file-name extraction.
      if (possibleFilePath.contains("/") || possibleFilePath.contains("\\")) {
        String fileName = null;
        if (!possibleFilePath.startsWith("http")) {
          fileName = URLUtil.extractFileName(possibleFilePath);
        }

        // When no file name was found, the full value is shown with passwords filtered out.
        if (fileName == null || fileName.isEmpty()) {
          fileName = URLUtil.filterPasswords(possibleFilePath);
        }
        sb.append("(<a href=\"").append(URLUtil.convertToURL(possibleFilePath))
            .append("\">")
            .append(BasicXmlUtil.escape(fileName))
            .append("</a>)");
      } else {
        // Just add it between '<b>' '</b>' tags.
        sb.append("(<b>").append(BasicXmlUtil.escape(possibleFilePath)).append("</b>)");
      }

      // Part from the end, after the link.
      sb.append(BasicXmlUtil.escape(text.substring(1 + endLinkIndex)));
      sb.append("</span>");

      return sb.toString();
    }

    return BasicXmlUtil.escape(text);
  }


  /**
   * @return <code>true</code> if the panel has content which should be displayed to user.
   */
  public boolean hasMeaningfulContent() {
    // True once any HTML fragment was appended; details held only by the dialog do not count.
    return functionCallsHTMLPane != null;
  }

  /**
   * Append a new function description to the panel.
   * 
   * @param description New function description.
   * @param arguments   The arguments.
   */
  public void appendFunction(String description, String arguments) {
    String newCall = "<div>" + processHTMLLinks(description) + "</div>";
    addFunctionDetails(newCall);
  }
  
  /**
   * @return the function calls details.
   */
  protected String getFunctionCallsDetails() {
    // Requires that one of the add methods ran first, since the dialog is null until then.
    return functionCallsDetailsDialog.getFunctionDetails();
  }

}
