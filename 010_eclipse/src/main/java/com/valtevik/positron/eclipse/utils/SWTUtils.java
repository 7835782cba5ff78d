package com.valtevik.positron.eclipse.utils;

import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.Workbench;

/**
 * The message type constants have the same values as the MessageDialog kind constants and are
 * passed to MessageDialog unchanged. The dialog methods may be called from any thread. They run on
 * the UI thread and block the caller until the dialog closes.
 */
public class SWTUtils {

  /**
   * The push buttons style.
   */
  private static int pushButtonStyle = 0;

  /**
   * Constant to show a message dialog with type equivalent to an error message.
   */
  public static final int ERROR = 1;
  
  /**
   * Constant to show a message dialog with type equivalent to a question message.
   */
  public static final int QUESTION = 3;
  
  /**
   * Constant to show a message dialog with type equivalent to an info message.
   */
  public static final int INFORMATION = 2;
  
  /**
   * Constant to show a message dialog with type equivalent to a warning message.
   */
  public static final int WARNING = 4;

  /**
   * Construct a check box with specified parent.
   * 
   * @param group parent.
   * @param label string.
   * @return the new button.
   */
  public static Button createCheckBox(final Composite group, final String label) {
    Button button = new Button(group, SWT.CHECK | SWT.LEFT);
    button.setText(label);
    return button;
  }
  
  /**
   * Constructs a check box with specified parent and have the bold font applied.
   * 
   * @param group parent.
   * @param label the button text.
   * @return the new button.
   */
  public static Button createBoldCheckBox(final Composite group, final String label) {
    Button button = new Button(group, SWT.CHECK | SWT.LEFT);
    button.setText(label);

    // Set the grid bold font on the button.
    FontData fd = button.getFont().getFontData()[0];
    // Built from the first FontData of the button's current font. The bold font is a new resource
    // used only by this button, so it is disposed with the button.
    fd.setStyle(SWT.BOLD);
    final Font boldFont = new Font(group.getDisplay(), fd);
    button.setFont(boldFont);
    button.addDisposeListener(e -> boldFont.dispose());

    return button;
  }
  
  /**
   * Creates a group that children are disposed with grid layout.
   * 
   * @param parent The parent.
   * @param style The style.
   * @param columns The number of columns.
   * 
   * @return The new group.
   */
  public static Group createGridGroup(Composite parent, int style, int columns) {
    Group group = new Group(parent, style);
    GridLayout layout = new GridLayout();
    group.setLayout(layout);
    // Setting numColumns after setLayout still takes effect. The group holds this same layout
    // object and reads it when laying out.
    layout.numColumns = columns;
    return group;
  }

  /**
   * Creates a group that children are disposed with grid layout and columns that have equals.
   * 
   * @param parent The parent.
   * @param style The style.
   * @param columns The number of columns.
   * 
   * @return The new group.
   */
  public static Group createGridGroupEquals(Composite parent, int style, int columns) {
    Group group = new Group(parent, style);
    GridLayout layout = new GridLayout();
    group.setLayout(layout);
    layout.numColumns = columns;
    layout.makeColumnsEqualWidth = true;
    group.setLayout(layout);
    return group;
  }

  /**
   * Constructs a composite with grid layout.
   * 
   * @param parent
   * @param numColumns
   * @param style
   * @return return panel.
   */
  public static Composite createGridComposite(Composite parent, int numColumns, int style) {
    Composite composite = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = numColumns;
    composite.setLayout(layout);
    return composite;
  }

  /**
   * Constructs a composite with grid layout, with the specified margin for both width and height.
   * 
   * @param parent The parent.
   * @param numColumns The number of columns.
   * @param style The SWT style.
   * @param margin The margin used.
   * @return The constructed panel.
   */
  public static Composite createGridComposite(Composite parent, int numColumns, int style, int margin) {
    Composite composite = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = numColumns;
    layout.marginWidth = margin;
    layout.marginHeight = margin;
    composite.setLayout(layout);
    return composite;
  }

  /**
   * Constructs a composite with grid layout with columns that have the same width, margins of 2.
   * 
   * @param parent
   * @param numColumns
   * @param style
   * @return return panel.
   */
  public static Composite createGridCompositeEquals(Composite parent, int numColumns, int style) {
    // Uses margins of 2 on both axes and, like the overload, 5 pixels between columns.
    return createGridCompositeEquals(parent, numColumns, style, 2, 2);
  }

  /**
   * Constructs a composite with grid layout with columns that have the same width.
   * 
   * @param container The parent.
   * @param numColumns
   * @param style
   * @return return panel.
   */
  public static Composite createGridCompositeEquals(Composite container, int numColumns, int style, int marginWidth,
      int marginHeight) {
    Composite composite = new Composite(container, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = numColumns;
    layout.makeColumnsEqualWidth = true;
    layout.horizontalSpacing = 5;
    layout.marginHeight = marginHeight;
    layout.marginWidth = marginWidth;
    composite.setLayout(layout);
    return composite;
  }

  /**
   * Shows an error dialog with a default title in the application's main window.
   * 
   * @param message error message
   */
  public static void showErrorMessage(Shell parent, String message) {
    showErrorMessage(parent, "Error", message);
  }

  /**
   * Shows an error dialog in the application's main window.
   * 
   * @param title The title
   * @param message error message
   */
  public static void showErrorMessage(Shell parent, String title, String message) {
    showMessage(parent, title, message, false, ERROR);
  }
 
  /**
   * Shows an error dialog in the application's main window.
   * 
   * @param parent The parent window.
   * @param title The title
   * @param message The error message.
   * @param helpID The help ID. 
   */
  public static void showHelpErrorMessage(Shell parent, String title, String message, String helpID) {
    showMessage(parent, title, message, false, ERROR, helpID);
  }

  /**
   * Like {@link #showErrorMessage(Shell, String)} but uses the {@link #getShell()} as a parent.
   * 
   * @param message error message
   */
  public static void showErrorMessage(String message) {
    showErrorMessage(getShell(), message);
  }

  /**
   * Like {@link #showErrorMessage(Shell, String, String)} but uses the {@link #getShell()} as a parent.
   * 
   * @param title The title
   * @param message error message
   */
  public static void showErrorMessage(String title, String message) {
    showErrorMessage(getShell(), title, message);
  }

  /**
   * Shows an information dialog with a default title in the application's main window.
   * 
   * @param shell The shell.
   * @param message information message
   */
  public static void showInfoMessage(Shell shell, String message) {
    showInfoMessage(shell, "Information", message);
  }

  /**
   * Shows an information dialog in the application's main window.
   * 
   * @param shell The parent shell.
   * @param title The title
   * @param message information message
   */
  public static void showInfoMessage(Shell shell, String title, String message) {
    showMessage(shell, title, message, false, INFORMATION);
  }

  /**
   * Like {@link #showInfoMessage(Shell, String, String)} but uses the {@link #getShell()} as a parent.
   * 
   * @param title The title
   * @param message information message
   */
  public static void showInfoMessage(String title, String message) {
    showInfoMessage(getShell(), title, message);
  }
  
  /**
   * Shows a warning dialog with a default title in the application's main window.
   *
   * @param parent parent shell.
   * @param message warning message
   */
  public static void showWarningMessage(Shell parent, String message) {
    showWarningMessage(parent, "Warning", message);
  }

  /**
   * Shows a warning dialog in the application's main window.
   * 
   * @param parent parent shell.
   * @param title The title
   * @param message warning message
   */
  public static void showWarningMessage(Shell parent, String title, String message) {
    // Warnings are always rendered as HTML, while errors and information messages are plain text.
    showMessage(parent, title, message, true, WARNING);
  }

  /**
   * Like {@link #showWarningMessage(Shell, String, String)} but uses the {@link #getShell()} as a parent.
   * 
   * @param title The title
   * @param message warning message
   */
  public static void showWarningMessage(String title, String message) {
    showWarningMessage(getShell(), title, message);
  }

  /**
   * Show a Question dialog. 
   * @param shell the parent shell .
   * @param title the title of the dialog. 
   * @param message  the message of the dialog. 
   * @return <code>true</code> if YES is clicked else <code>false</code>
   */
  public static boolean showQuestionMessage(final Shell shell, final String title, final String message) {
    // Stays false if the dialog could not be run, which reads the same as a No answer.
    final boolean[] result = new boolean[1];
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Shell parent = shell;
        if (parent == null || parent.isDisposed()) {
          parent = getShell();
        }
        result[0] = MessageDialog.openQuestion(parent, title, message);
      }
    });

    return result[0];
  }
  
  
  /**
   * Shows a question message with multiple answer.
   * 
   * @param shell The parent shell. Can be <code>null</code>.
   * @param title The message title.
   * @param message The question message.
   * @param buttonsText The buttons text.
   * 
   * @return The index of the selected button.
   */
  public static int showQuestionMessageWithMultiAnswers(final Shell shell, final String title, final String message, String[] buttonsText) {
    return  showMessageDialogWithMultiAnswers(shell, title, QUESTION, message, buttonsText, 0);
  }
  
  /**
   * Shows a message dialog with multiple answers.
   * 
   * @param title The title. 
   * @param type The type. One of  {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION}, {@link MessageDialog#QUESTION},
   *  {@link MessageDialog#WARNING}.
   * @param message The message.
   * @param buttonsText The buttons text.
   * @return The button ID. 
   */
  public static int showMessageDialogWithMultiAnswers(String title, int type, final String message, final String[] buttonsText) {
    final Shell shell = getShell();
    return showMessageDialogWithMultiAnswers(shell, title, type, message, buttonsText, 0);
  }
  
  /**
   * Shows a message dialog with multiple answers.
   * 
   * @param shell The parent shell. Can be <code>null</code>.
   * @param title The title.
   * @param type The type. One of  {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION}, {@link MessageDialog#QUESTION},
   *  {@link MessageDialog#WARNING}.
   * @param message The question message.
   * @param buttonsText The buttons text.
   * @param defaultButtonIndex The default button index.
   * 
   * @return The index of the selected button.
   */
  public static int showMessageDialogWithMultiAnswers(final Shell shell, final String title, final int type, final String message, 
      final String[] buttonsText, final int defaultButtonIndex) {
    // If the runnable fails, the result stays 0, the same value as choosing the first button.
    final int[] result = new int[1];
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Shell parent = shell;
        if (parent == null || parent.isDisposed()) {
          parent = getShell();
        }

        MessageDialog messageDialog  = new MessageDialog(parent, title, null, message, 
            type, buttonsText, defaultButtonIndex);
        result[0] = messageDialog.open();
      }
    });

    return result[0];
  }

  
  
  /**
   * Shows a confirm message. 
   * 
   * @param shell The parent shell.
   * @param title The title.
   * @param message The message. 
   * @return <code>true</code> if the use pressed the OK button, else <code>false</code>. 
   */
  public static boolean showConfirmMessage(final Shell shell, final String title, final String message) {
    // Stays false if the dialog could not be run, which reads the same as Cancel.
    final boolean[] result = new boolean[1];
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Shell parent = shell;
        if (parent == null || parent.isDisposed()) {
          parent = getShell();
        }
        result[0] = MessageDialog.openConfirm(parent, title, message);
      }
    });

    return result[0];
  }

  /**
   * Show an input dialog. 
   * @param shell the parent shell of the dialog.
   * @param title the title of the dialog.
   * @param message the message of the dialog.
   * @param initialValue the initial value of the input.
   * @param inputValidator the input validator.
   * @param isPassword Specify if the message is a password.
   * @return the value entered or <code>null</code> if cancel is pressed.
   */
  public static String showInputDialog(final Shell shell, final String title, final String message,
      final String initialValue, final InputValidator inputValidator, final boolean isPassword) {
    IInputValidator ecInputValidator = new IInputValidator() {
      @Override
      public String isValid(String newText) {
        // Without a validator every input is accepted, since null from isValid means valid.
        if (inputValidator != null) {
          return inputValidator.isValid(newText);
        }
        return null;
      }
    };

    return showInputDialog(shell, title, message, initialValue, ecInputValidator, isPassword);
  }

  /**
   * Show an input dialog. 
   * @param shell the parent shell of the dialog.
   * @param title the title of the dialog.
   * @param message the message of the dialog.
   * @param initialValue the initial value of the input.
   * @param inputValidator the input validator.
   * @param isPassword Specify if the message is a password.
   * @return the value entered or <code>null</code> if cancel is pressed.
   */
  public static String showInputDialog(final Shell shell, final String title, final String message,
      final String initialValue, final IInputValidator inputValidator, final boolean isPassword) {
    final String[] result = new String[1];

    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Shell parent = shell;

        InputDialog inputDialog = new InputDialog(parent, title, message, initialValue, inputValidator) {
          @Override
          protected Control createDialogArea(Composite parent) {
            Control c = super.createDialogArea(parent);
            if (isPassword) {
              Text t = getText();
              // The echo character is set after super has created the text field that getText
              // returns.
              t.setEchoChar('*');
            }

            return c;
          }
        };
        
        int open = inputDialog.open();
        // Cancel or closing the dialog leaves the result null.
        if (open == Window.OK) {
          result[0] = inputDialog.getValue();
        }
      }
    });

    return result[0];
  }


  /**
   * Show the specified message with the specified title and message type.
   * 
   * @param parentShell The parent shell.
   * @param title The title for the message dialog.
   * @param message The error message.
   * @param renderHTML Render HTML.
   * @param messageType Possible types are: {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION} or 
   *  {@link MessageDialog#WARNING}
   */
  public static void showMessage(Shell parentShell, String title, String message, boolean renderHTML, int messageType) {
    showMessage(parentShell, title, message, renderHTML, messageType, null);
  }
  
  /**
   * Show the specified message with the specified title and message type.
   * 
   * @param parentShell The parent shell.
   * @param title The title for the message dialog.
   * @param message The error message.
   * @param renderHTML Render HTML.
   * @param messageType Possible types are: {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION} or 
   *  {@link MessageDialog#WARNING}
   * @param helpID The help ID. 
   */
  public static void showMessage(Shell parentShell, String title, String message, boolean renderHTML,
      int messageType, String helpID) {
    String okLabel ;
    // Error dialogs label their single button Close; other types use OK.
    if (messageType == ERROR ) {
      okLabel = IDialogConstants.CLOSE_LABEL;
    } else {
      okLabel = IDialogConstants.OK_LABEL;
    }
    
    showMessageWithCustomButtonsLabels(parentShell, title, message, 
        new String[] {okLabel}, 0, renderHTML, messageType, helpID);
  }

  /**
   * Show an warning dialog with custom buttons.
   * 
   * @param shell The parent shell.
   * @param title The title for the message dialog.
   * @param message The message.
   * @param buttonsLabels The buttons labels.
   * @param defaultButtonIndex The default button index.
   * @param renderHTML Render HTML capable.
   * @param helpID The help ID. 
   * 
   * @return The button ID.
   */
  public static int showWarningMessageWithCustomButtonsLabels(Shell shell, String title, String message,
      String[] buttonsLabels, int defaultButtonIndex, boolean renderHTML, String helpID) {
    return showMessageWithCustomButtonsLabels(shell, title, message, buttonsLabels, 
        defaultButtonIndex, renderHTML, WARNING, helpID);
  }
  
  /**
   * Show a message with custom buttons.
   * 
   * @param shell The parent shell.
   * @param title The title for the message dialog.
   * @param message The message displayed inside the dialog.
   * @param buttonsLabels The buttons labels.
   * @param defaultButtonIndex The default button index.
   * @param renderHTML Render HTML.
   * @param messageType One of the types: {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION} or 
   *  {@link MessageDialog#WARNING}.
   * @param helpID The help ID. 
   */
  public static int showMessageWithCustomButtonsLabels(final Shell shell, String title, 
      String message, String[] buttonsLabels, int defaultButtonIndex, boolean renderHTML,
      int messageType, String helpID) {
    
    return showMessageWithCustomButtonsLabels(
        shell, title, message, buttonsLabels, defaultButtonIndex, renderHTML, messageType, helpID, null, null);
  }

  /**
   * Show a message with custom buttons.
   * 
   * @param shell The parent shell.
   * @param title The title for the message dialog.
   * @param message The message displayed inside the dialog.
   * @param buttonsLabels The buttons labels.
   * @param defaultButtonIndex The default button index.
   * @param renderHTML Render HTML.
   * @param messageType One of the types: {@link MessageDialog#ERROR}, {@link MessageDialog#INFORMATION} or 
   *  {@link MessageDialog#WARNING}.
   * @param helpID The help ID. 
   * @param linkLabelText The label for the link.
   * @param linkRunnable The runnable executed when the link is selected.
   */
  public static int showMessageWithCustomButtonsLabels(final Shell shell, final String title, 
      final String message, final String[] buttonsLabels, final int defaultButtonIndex, final boolean renderHTML,
      final int messageType, final String helpID, String linkLabelText, final Runnable linkRunnable) {
    final int[] result = new int[1];
    // Starts as SWT.DEFAULT. If the synchronous run fails and its exception is swallowed, the
    // caller receives SWT.DEFAULT rather than a button index.
    result[0] = SWT.DEFAULT;

    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Shell parent = shell;
        if (parent == null || parent.isDisposed()) {
          parent = getShell();
        }
        
        // String.valueOf turns a null message into the four characters "null". The line count
        // therefore never sees null, and a null message is never large.
        final boolean largeMessage = isLargeMessage(String.valueOf(message));
        MessageDialog dialog = new MessageDialog(parent, title, null, message, messageType,
            buttonsLabels, defaultButtonIndex) {
          {
            // This initializer runs inside the constructor, before open() creates the shell, which
            // is when the shell style is read. Large or HTML messages get a resizable,
            // application-modal dialog. Others keep the MessageDialog default style.
            if (largeMessage || renderHTML) {
              setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.RESIZE | SWT.TITLE);
            }
          }
          
          @Override
          protected Control createMessageArea(Composite composite) {
            // Replaces the standard message label so that long text scrolls and HTML can be shown
            // in a browser.
            return createTextMessageArea(composite, getImage(), message, largeMessage, renderHTML);
          }
          
          @Override
          protected Control createCustomArea(Composite parent) {
            // No custom area is added below the message.
            return null;
          }
        };

        result[0] = dialog.open();
      }
    });

    return result[0];
  }

  /**
   * Computes whether a message is large or not.
   * 
   * @param message The message.
   * 
   * @return <code>true</code> if the message is larger than 15 lines. 
   */
  private static boolean isLargeMessage(String message) {
    // A line ends at each newline and also after every 120 characters without one, which
    // approximates wrapped display lines. A message counts as large above 15 such lines. A single
    // 2000-character line gives 16 lines and is large, while 1800 characters give 15 and are not.
    // Trailing text shorter than 120 characters adds no line, and an empty string gives 0.
    int maxColumns = 120;
    int nbMaxLines = 15;

    int numberOfLines = 0;
    int currentLineChars = 0;

    for (int i = 0; i < message.length(); i++) {
      if (message.charAt(i) == '\n') {
        numberOfLines++;
        currentLineChars = 0;
      } else {
        currentLineChars++;
      }
      // This check also runs after the newline branch, so exactly 120 characters followed by a
      // newline count as two lines.
      if (currentLineChars >= maxColumns) {
        numberOfLines++;
        currentLineChars = 0;
      }
    }

    return numberOfLines > nbMaxLines;
  }

  /**
   * Create the message area for the message dialogs.
   * 
   * @param composite The parent.
   * @param image The image, can be <code>null</code>.
   * @param message The message
   * @param longMessage Compute if it is a long message. 
   * @param renderHTML Whether the messages should render HTML or not.
   * @return The parent composite. 
   */
  private static Control createTextMessageArea(Composite composite, Image image, String message, final boolean longMessage, boolean renderHTML) {
    // create compound image and message
    if (image != null && !renderHTML) {
      // The dialog icon is shown only for plain-text messages.
      final Label imageLabel = new Label(composite, SWT.NULL);
      image.setBackground(imageLabel.getBackground());
      imageLabel.setImage(image);
      imageLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING));
      // The label is disposed together with the composite.
      composite.addDisposeListener(e -> imageLabel.dispose());
    }

    if (message != null) {
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      // A width hint of 400 pixels makes text wrap instead of widening the dialog.
      data.widthHint = 400;
      Control w = null;
      if(renderHTML) {
        // The browser gets a fixed height hint of 200 pixels.
        data.heightHint = 200;
        Browser b = createBrowser(composite, SWT.NONE);
        if(b != null) {
          b.setText(message);
          w = b;
        } else {
          // might have been some issue with creating the browser just display it maybe as text.
          renderHTML = false;
        }
      } 
      
      // Also reached when the browser could not be created, so HTML markup then shows as raw text.
      if(!renderHTML) {
        if(longMessage) {
          data.heightHint = 200;
          
          // Long messages go into a read-only, wrapping, vertically scrolling text 200 pixels
          // high, which the resizable shell can enlarge.
          Text text = new Text(composite, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
          text.setBackground(composite.getBackground());
          text.setText(message);
          w = text;
        } else {
          Label text = new Label (composite, SWT.WRAP);
          text.setBackground(composite.getBackground());
          // Carriage returns are stripped, so only newline breaks reach the label.
          text.setText(message.replaceAll("\r", ""));
          w = text;
          data.horizontalAlignment = GridData.FILL;
          data.verticalAlignment = SWT.NONE;
          data.widthHint = 400;
        } 
      }
      // w is never null here: either the browser was created, or renderHTML was reset and a text
      // control was made.
      final Control c = w;
      c.setLayoutData(data);
      // The message control is disposed together with the composite.
      composite.addDisposeListener(e -> c.dispose());
    }

    return composite;
  }

  /**
   * Retrieves the shell on which a dialog should be opened. This is the active shell of:
   * <ul>
   * <li>The display of the workbench, if available</li>
   * <li>The default display otherwise</li>
   * </ul>
   * 
   * @return the active shell or null.
   */
  public static Shell getShell() {
    final Shell[] shell = new Shell[1];
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        Display display = null;
        // Workbench.getInstance() is null when no workbench is running, and the default display is
        // used then.
        IWorkbench workbench = Workbench.getInstance();
        if (workbench != null) {
          display = workbench.getDisplay();
        }

        if (display == null) {
          display = Display.getDefault();
        }

        // Null when none of the display's shells is active. A dialog that falls back here can
        // therefore still open without a parent.
        shell[0] = display.getActiveShell();
      }
    });
    return shell[0];
  }

  /**
   * Construct a label with specified parent and text.
   * 
   * @param parent parent.
   * @param text label text.
   * @return return the control.
   */
  public static Label createLabel(Composite parent, String text) {
    Label label = new Label(parent, SWT.LEFT);
    label.setText(text);
    return label;
  }

  /**
   * Construct a label with specified parent and image.
   * 
   * @param parent parent.
   * @param image label image.
   * @param style label style.
   * @return return the control.
   */
  public static Label createImageLabel(Composite parent, Image image, int style) {
    Label label = new Label(parent, style);
    label.setImage(image);
    return label;
  }  

  /**
   * Construct a label with specified parent and image.
   * 
   * @param parent parent.
   * @param image label image.
   * @return return the control.
   */
  public static Label createImageLabel(Composite parent, Image image) {
    return createImageLabel(parent, image, SWT.LEFT);
  }  
  
  /**
   * Create an animated label.
   * 
   * @param parent The parent composite.
   * @param animatedImagePath The path to the animated image.
   * @return The label.
   */
  public static Label createAnimatedLabel(Composite parent, String animatedImagePath) {
    AnimatedGifLabel label = new AnimatedGifLabel(parent, IconsLoader.loadAnimatedIcon(animatedImagePath));
    return label;
  }
  
  /**
   * Construct a wraping label with specified parent and text.
   * 
   * @param parent parent.
   * @param text label text.
   * @return return the control.
   */
  public static Label createWrapLabel(Composite parent, String text) {
    Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
    label.setText(text);
    return label;
  }

  /**
   * Construct a centered label with specified parent and text.
   * 
   * @param parent parent.
   * @param text label text.
   * @return create the center label.
   */
  public static Label createCenterLabel(Composite parent, String text) {
    Label label = new Label(parent, SWT.CENTER);
    label.setText(text);
    return label;
  }

  /**
   * Construct a bold label with specified parent and text.
   * 
   * @param parent parent.
   * @param text text label.
   */
  public static Label createTitleLabel(Composite parent, String text) {
    return createTitleLabel(parent, text, true);
  }
  
  /**
   * Consctruct a title label that optionally will grab the horizontal space.
   * 
   * @param parent The parent.
   * @param text The text.
   * @param grabHorizontally Grab the horizontal space.
   * 
   * @return The label.
   */
  public static Label createTitleLabel(Composite parent, String text, boolean grabHorizontally) {
    return createTitleLabel(parent, text, grabHorizontally, false, false);
  }
  
  /**
   * Consctruct a title label that optionally will grab the horizontal space and center the title text.
   * 
   * @param parent The parent.
   * @param text The text.
   * @param grabHorizontally Grab the horizontal space.
   * @param center Center the title text.
   * 
   * @return The label.
   */
  public static Label createTitleLabel(Composite parent, String text, boolean grabHorizontally, boolean center) {
    return createTitleLabel(parent, text, grabHorizontally, center, false);
  }
  
  /**
   * Consctruct a title label that optionally will grab the horizontal space and center the title text, plus 
   * optionally use a bigger font.
   * 
   * @param parent The parent.
   * @param text The text.
   * @param grabHorizontally Grab the horizontal space.
   * @param center Center the title text.
   * @param bigger Make it bigger.
   * 
   * @return The label.
   */
  public static Label createTitleLabel(Composite parent, String text, boolean grabHorizontally, boolean center, boolean bigger) {
    Label label = new Label(parent, (center ? SWT.CENTER : SWT.LEFT) | SWT.WRAP);
    label.setText(text);
    // Set the grid bold font on the label
    FontData fontData = label.getFont().getFontData()[0];
    // Only the first FontData of the current font is used. The new font belongs to this label
    // alone.
    fontData.setStyle(SWT.BOLD);
    if (bigger) {
      // Two points larger, so a 9-point font becomes 11-point.
      fontData.setHeight(fontData.getHeight() + 2);
    }
    final Font boldFont = new Font(Display.getDefault(), fontData);
    label.setFont(boldFont);
    GridData data = new GridData(center ? SWT.CENTER : SWT.FILL, SWT.NONE, true, false);
    if (grabHorizontally) {
      // The parent must use a GridLayout, or the cast throws. The label then spans a whole row.
      data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
    }
    // Leaves 4 pixels above the title.
    data.verticalIndent = 4;
    label.setLayoutData(data);

    // Dispose the grid bold font on dispose event
    label.addDisposeListener(e -> boldFont.dispose());

    return label;    
  }
  
  /**
   * Construct a bold label with specified parent and text.
   * 
   * @param parent parent.
   * @param text label text.
   * @return create the bold label.
   */
  public static Label createLabelBold(Composite parent, String text) {
    Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
    label.setText(text);
    // Set the grid bold font on the label
    FontData fontData = label.getFont().getFontData()[0];
    // The new font belongs to this label alone and is disposed with it.
    fontData.setStyle(SWT.BOLD);
    final Font boldFont = new Font(Display.getDefault(), fontData);
    label.setFont(boldFont);

    // Dispose the grid bold font on dispose event
    label.addDisposeListener(e -> boldFont.dispose());

    return label;
  }
  
  /**
   * Construct a italic label with specified parent and text.
   * 
   * @param parent parent.
   * @param text label text.
   * @return create the italic label.
   */
  public static Label createLabelItalic(Composite parent, String text) {
    Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
    label.setText(text);
    // Set the italic font on the label
    FontData fontData = label.getFont().getFontData()[0];
    // The italic font belongs to this label alone and is disposed with it.
    fontData.setStyle(SWT.ITALIC);
    final Font boldFont = new Font(Display.getDefault(), fontData);
    label.setFont(boldFont);

    // Dispose the italic font on dispose event
    label.addDisposeListener(e -> boldFont.dispose());

    return label;
  }


  /**
   * Creates a generic separator label.
   * 
   * @param parent The parent.
   * @param span The horizontal span.
   * @param verticalAlign The vertical alignment.
   * @param verticalIndent The vertical indent.
   * 
   * @return The created label
   */
  public static Label createGridSeparatorLabel(Composite parent, int span, int verticalAlign, int verticalIndent) {
    Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
    GridData data = new GridData(SWT.FILL, verticalAlign, true, false);
    data.horizontalSpan = span;
    data.verticalIndent = verticalIndent;
    label.setLayoutData(data);

    return label;
  }

  /**
   * Creates a generic separator label spanning all the parent columns.
   * 
   * @param parent The parent.
   * @param verticalIndent The vertical indent.
   * 
   * @return The created label
   */
  public static Label createGridSeparatorLabel(Composite parent, int verticalIndent) {
    // The parent must use a GridLayout, or the cast throws.
    return createGridSeparatorLabel(parent, ((GridLayout) parent.getLayout()).numColumns, SWT.NONE, verticalIndent);
  }

  /**
   * Creates a generic separator label spanning all the parent columns.
   * 
   * @param parent The parent.
   * 
   * @return The created label
   */
  public static Label createGridSeparatorLabel(Composite parent) {
    // Uses 7 pixels of vertical indent.
    return createGridSeparatorLabel(parent, 7);
  }
  
  /**
   * Creates a list
   * 
   * @param parent the parent.
   * @param style the style of the list.
   * @return the list.
   */
  public static List createList(Composite parent, int style) {
    List list = new List(parent, SWT.V_SCROLL | SWT.H_SCROLL | style);
    return list;
  }

  /**
   * Creates a table
   * 
   * @param parent the parent.
   * @param style the style of the table.
   * @return the table.
   */
  public static Table createTable(Composite parent, int style) {
    Table table = new Table(parent, style);
    return table;
  }

  /**
   * Construct a push button with the specified parent and text.
   * 
   * @param parent parent.
   * @param label button text.
   * @return the new button.
   */
  public static Button createPushButton(Composite parent, String label) {
    return createPushButton(parent, label, null, false);
  }

  /**
   * Construct a push button with the specified parent and image.
   * 
   * @param parent parent.
   * @param image button image.
   * @return the new button.
   */
  public static Button createPushButton(Composite parent, Image image) {
    return createPushButton(parent, null, image, false);
  }

  /**
   * Construct a flat push button with the specified parent and image.
   * 
   * @param parent parent.
   * @param image button image.
   * @return the new button.
   */
  public static Button createPushButtonFlat(Composite parent, Image image) {
    return createPushButton(parent, null, image, true);
  }

  /**
   * Construct a push button with the specified parent, text and image.
   * 
   * @param parent parent.
   * @param label button text.
   * @param image button image.
   * @param flat make button flat.
   * @return the new button.
   */
  private static Button createPushButton(Composite parent, String label, Image image, boolean flat) {
    int style = SWT.PUSH;
    if (flat) {
      style = getPushButtonStyle();
    }
    Button button = new Button(parent,  style);    
    // A null or empty label leaves the button without text, as for image-only buttons.
    if (label != null && label.length() > 0) {
      button.setText(label);
    }
    if (image != null) {
      button.setImage(image);
    }
    return button;
  }

  /**
   * Construct a radio button with specified parent and text.
   * 
   * @param parent parent of button.
   * @param label text button.
   * @return the new button.
   */
  public static Button createRadioButton(Composite parent, String label) {
    return createRadioButton(parent, label, false);
  }
  
  /**
   * Construct a radio button with specified parent and text.
   * 
   * @param parent parent of button.
   * @param label text button.
   * @param bold Make the button bold.
   * @return the new button.
   */
  public static Button createRadioButton(Composite parent, String label, boolean bold) {
    Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
    if (label != null) {
      button.setText(label);
      if(bold) {
        // Bold only applies when there is a label; a null label leaves a plain radio button.
        FontData fd = button.getFont().getFontData()[0];
        fd.setStyle(SWT.BOLD);
        final Font boldFont = new Font(parent.getDisplay(), fd);
        button.setFont(boldFont);
        button.addDisposeListener(e -> boldFont.dispose());
      }
    }
    return button;
  }
  
  /**
   * Construct a toggle button with specified parent and text.
   * 
   * @param parent parent of button.
   * @param label text button.
   * @return the new button.
   */
  public static Button createToggleButton(Composite parent, String label) {
    return createToggleButton(parent, label, SWT.LEFT);
  }
  
  /**
   * Construct a toggle button with specified parent and text.
   * 
   * @param parent parent of button.
   * @param label text button.
   * @param textAlignment the text alignment style.
   * @return the new button.
   */
  public static Button createToggleButton(Composite parent, String label, int textAlignment) {
    Button button = new Button(parent, SWT.TOGGLE | textAlignment);
    if (label != null) {
      button.setText(label);
    }
    return button;
  }

  /**
   * Constructs a grid text field within the specified parent.
   * 
   * @param parent the parent.
   * @return the grid text field.
   */
  public static Text createGridTextField(Composite parent) {
    return createGridTextField(parent, false);
  }
  
  /**
   * Constructs a grid text field within the specified parent.
   * 
   * @param parent the parent.
   * @param password Tells if the text field is a password field or not.
   * 
   * @return the grid text field.
   */
  public static Text createGridTextField(Composite parent, boolean password) {
    int styles = SWT.SINGLE | SWT.BORDER;
    if (password) {
      styles = styles | SWT.PASSWORD;
    }
    Text text = new Text(parent, styles);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    text.setLayoutData(data);
    return text;
  }
  
  /**
   * Constructs a grid text field within the specified parent.
   * 
   * @param parent the parent.
   * @param style the style of the text.
   * @param hintWidth the size of the widget.
   * @param heightHint the size of the heigth.
   * 
   * @return the grid text field.
   */
  public static Text createGridTextField(Composite parent, int style, int hintWidth, int heightHint) {
    int styles = SWT.BORDER | style;
    Text text = new Text(parent, styles);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // Zero or negative hints are ignored, leaving the preferred size.
    if (heightHint > 0) {
      data.heightHint = heightHint;
    }

    if (hintWidth > 0) {
      data.widthHint = hintWidth;
    }
    
    text.setLayoutData(data);
    return text;
  }
  
  
  /**
   * Constructs a grid multi line lable within the specified parent.
   * 
   * @param parent the parent.
   * @param hintWidth the size of the widget.
   * @param heightHint the size of the heigth.
   * @param horizontalSpan the horizontal span.
   * 
   * @return the grid label.
   */
  public static Label createGridMultiLineLabel(Composite parent, int hintWidth, int heightHint, int horizontalSpan) {
    int styles = SWT.WRAP;
    Label text = new Label(parent, styles);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // Zero or negative values leave the GridData defaults, including a span of 1.
    if (heightHint > 0) {
      data.heightHint = heightHint;
    }

    if (hintWidth > 0) {
      data.widthHint = hintWidth;
    }
    if (horizontalSpan > 0) {
      data.horizontalSpan = horizontalSpan;
    }
    
    text.setLayoutData(data);
    return text;
  }

  /**
   * Constructs a grid text field within the specified parent.
   * 
   * @param parent the parent.
   * @param hintWidth the size of the widget.
   * @param heightHint the size of the heigth.
   * 
   * @return the grid text field.
   */
  public static Text createGridTextField(Composite parent, int hintWidth, int heightHint) {
    return createGridTextField(parent, SWT.SINGLE, hintWidth, heightHint);
  }

  /**
   * Constructs a grid styled text within the specified parent.
   * 
   * @param parent the parent.
   * @param style the style of the text.
   * @param hintWidth the size of the widget.
   * @param heightHint the size of the heigth.
   * 
   * @return the grid text field.
   */
  public static StyledText createGridStyledText(Composite parent, int style, int hintWidth, int heightHint) {
    int styles = SWT.BORDER | style;
    StyledText text = new StyledText(parent, styles);
    GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
    if (heightHint > 0) {
      data.heightHint = heightHint;
    }

    if (hintWidth > 0) {
      data.widthHint = hintWidth;
    }
    
    text.setLayoutData(data);
    return text;
  }
  
  /**
   * Constructs a combo box within the specified parent.
   * 
   * @param parent the parent.
   * @return the new combo box.
   */
  public static Combo createCombo(Composite parent, int style) {
    Combo combo = new Combo(parent, style);
    return combo;
  } 

  /**
   * Test is in SWT UI Thread.
   * 
   * @return <code>true</code> if on SWT Thread. <code>false</code> otherwise.
   */
  public static boolean onSWTThread() {
    return Display.getDefault().getThread() == Thread.currentThread();
  }
  
  /**
   * Invoke a Runnable.
   * If current thread is the SWT thread, the runnable will be run directly,
   * otherwise it is executed synchronously on the SWT thread.
   * 
   * @param r the runnable to be invoke.
   */
  public static void invokeSynchronously(Runnable r) {
    // On the UI thread the runnable runs inline. From any other thread, syncExec blocks the caller
    // until the UI thread has run it.
    if (onSWTThread()) {
      r.run();
    } else {
      try {
        // Exceptions are printed and swallowed. Callers that collect results in an array therefore
        // get the array's initial value back.
        Display.getDefault().syncExec(r);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Invoke a Runnable asynchronously.
   * 
   * @param r the runnable to be invoke.
   */
  public static void asyncExec(Runnable r) {
    // Returns at once; the runnable runs later on the UI thread.
    Display.getDefault().asyncExec(r);
  }

  /**
   * Detect the push buttons style.
   * 
   * @return the style for a flat push buttons.
   */
  private static int getPushButtonStyle() {
    // 0 means the style is not computed yet. The computed value is never 0, so it is set only
    // once.
    if (pushButtonStyle == 0) {
      pushButtonStyle = SWT.PUSH | SWT.FLAT;
    }
    return pushButtonStyle;
  }

  /**
   * Computes the (x, y) coordinate of the specified <code>Control</code> relative to its parent
   * shell, or, if <code>parentShellRelative</code> is <code>true</code>, its parent control.
   * <p>
   * The location is relative to the position of the first Shell found following the parent
   * hierarchy of this control, unless <code>parentShellRelative</code> is <code>false</code>.
   * </p>
   * <p>
   * If <code>parentShellRelative</code> is <code>true</code> the location is relative to the
   * display.
   * </p>
   * <p>
   * <strong>Note:</strong> The location does not include the size of the Trim.
   * </p>
   * 
   * @param control the control.
   * @param parentShellRelative true, to make the result relative to the parent shell or the
   *          display.
   * @return the location of the specified <code>Control</code>relative to its parent shell, un-less
   *         <code>parentShellRelative</code> is true, in which case it is relative to the display.
   */
  public static Point getAbsoluteLocation(final Control control, final boolean parentShellRelative) {
    Point abs = null;
    Point original = control.getLocation();
    int x = original.x;
    int y = original.y;

    Composite parent = control.getParent();
    // Adds each ancestor's location to the control's own. With parentShellRelative false, it stops
    // after adding the first Shell. For example, a control at (5, 10) in a composite at (20, 30)
    // in a shell at (100, 200) gives (125, 240). With true, it keeps climbing through parent
    // shells until getParent returns null.
    while (parent != null) {
      x += parent.getLocation().x;
      y += parent.getLocation().y;
      if (!parentShellRelative && parent instanceof Shell) {
        break;
      }
      parent = parent.getParent();
    }

    abs = new Point(x, y);
    return abs;
  }

  /**
   * Create a section with title, separator and content.
   * 
   * @param parent The parent.
   * @param text The title text..
   * @return The parent composite.
   */
  public static Composite createSection(Composite parent, String text) {
    return createSection(parent, text, false, 1, null);
  }
  
  /**
   * Create a section with bold title, separator and content.
   * 
   * @param parent The parent.
   * @param text The title text..
   * @return The parent composite.
   */
  public static Composite createBoldSection(Composite parent, String text) {
    return createBoldSection(parent, text, 1);
  }
  
  /**
   * Create a section with bold title, separator and content.
   * 
   * @param parent The parent.
   * @param text The title text..
   * @param horizontalSpan 
   * @return The parent composite.
   */
  public static Composite createBoldSection(Composite parent, String text, int horizontalSpan) {
    return createSection(parent, text, true, horizontalSpan, null);
  }
  
  /**
   * Create a section with title, separator and content.
   * 
   * @param parent The parent.
   * @param text The title text..
   * @param boldText make title text bold.
   * @param horizontalSpan
   * @return The parent composite.
   */
  private static Composite createSection(Composite parent, String text, boolean boldText,
      int horizontalSpan, Color background) {
    // Two columns with no margin put the title in the first column and the separator in the
    // second, on one row.
    Composite section = createGridComposite(parent, 2, 0, 0);

    Label textLabel;
    if (boldText) {
      textLabel = createLabelBold(section, text);
    } else {
      textLabel = createLabel(section, text);
    }
    // The separator grabs the rest of the row and is indented 8 pixels down.
    Label separatorLabel = createGridSeparatorLabel(section, 1, 0, 8);
    
    // Every caller passes null, so the default background is kept.
    if (background != null) {
      section.setBackground(background);
      textLabel.setBackground(background);
      separatorLabel.setBackground(background);
    }
    GridData gridData = new GridData(SWT.FILL,
        SWT.NONE, true, false);
    gridData.horizontalSpan = horizontalSpan;
    gridData.verticalIndent = 7;
    // GridData requires the parent to use a GridLayout. The section is indented 7 pixels down from
    // the row above.
    section.setLayoutData(gridData);

    return section;
  }
  
  /**
   * Set the enable state for a composite and it's children.
   * 
   * @param composite The parent composite. 
   * @param enable Enable value.
   */
  public static void setEnabled(Composite composite, boolean enable) {
    // Children are set explicitly as well, so each control shows its own enabled state rather than
    // only the container blocking input.
    composite.setEnabled(enable);
    Control[] children = composite.getChildren();
    for (Control control : children) {
      if (control instanceof Composite) {
        setEnabled((Composite) control, enable);
      } else {
        control.setEnabled(enable);
      }
    }
  }

  /**
   * Sets the enabled state for a widget and its children, if any.
   * 
   * @param control The widget.
   * @param enable Enabled state.
   */
  public static void setEnabled(Control control, boolean enable) {
    // Routes a reference typed as Control to the recursive overload when it is a composite.
    if (control instanceof Composite) {
      setEnabled((Composite) control, enable);
    } else {
      control.setEnabled(enable);
    }
  }
  
  /**
   * Set tha background color for a composite.
   * 
   * @param composite The parent.
   * @param bgColor The background color.
   */
  public static void setBackground(Composite composite, Color bgColor) {
    composite.setBackground(bgColor);
    Control[] children = composite.getChildren();
    for (Control control : children) {
      // Buttons keep their own background at any depth.
      if (!(control instanceof Button)) {
        if (control instanceof Composite) {
          setBackground((Composite) control, bgColor);
        } else {
          control.setBackground(bgColor);
        }
      }
    }
  }
  
  /**
   * Check if is pressed enter. 
   * @param keyCode ponts to the key code..
   * @return <code>true</code> if the key is enter.
   */
  public static boolean isEnter(int keyCode) {
    if (keyCode == SWT.CR || keyCode == SWT.LF || keyCode == SWT.KEYPAD_CR) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Change the visibility of a graphic component.
   * 
   * @param	component The graphic component.
   * @param	visible <code>true</code> to make the component visible and 
   * 			<code>false</code> to hide it.
   */
  public static void setComponentVisible(Control component, boolean visible) {
    boolean oldVisible = component.isVisible();
    boolean relayedOut = false;

    if (oldVisible != visible) {
      component.setVisible(visible);
      relayedOut = true;
    }

    // Force the components reorganization.
    GridData gd = (GridData) component.getLayoutData();
    if (gd.exclude != !visible) {
      gd.exclude = !visible;
      relayedOut = true;
    }

    // The parent is laid out only when the visibility or the exclusion changed.
    if (relayedOut) {
      // layout(true) discards cached sizes so the change is picked up.
      component.getParent().layout(true);
    }
  }
  
  /**
   * Gets a system color of the default display.
   * @param colorType The color.
   * 
   * @return The system color.
   */
  public static Color getSystemColor(final int colorType) {
    final Color[] color = new Color[1];
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        // System colors belong to the display, so callers must not dispose the returned color.
        color[0] = Display.getDefault().getSystemColor(colorType);
      }
    });
    // Null if the synchronous call failed.
    return color[0];
  }
  
  /**
   * <code>true</code> if high contrast config was done.
   */
  private static boolean highContrastConfigured = false;

  /**
   * <code>true</code> if the color scheme is high contrast.
   */
  private static boolean highContrast = false;
  
  /**
   * Tells if high contrast theme is used.
   * 
   * @return <code>true</code> if it is used or <code>false</code> if not 
   * (should not make canny assumptions and decide by HC only).
   */
  public static boolean isHighContrastTheme() {
    // Queried once and cached for the life of the class, so a theme change made later is not seen.
    if (highContrastConfigured) {
      return highContrast;
    }
    
    invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        highContrast = Display.getDefault().getHighContrast();
      }
    });
    // Marked as configured even if the query failed, in which case false stays cached.
    highContrastConfigured = true;
    
    return highContrast;
  }

  /**
   * Return the default drop hint, using event's {@link DropTargetEvent#item} if valid.
   * 
   * @param tree The tree where the drop takes place.
   * @param event The drop event.
   * @return The default drop hint.
   */
  public static DropHint getDropHint(Tree tree, DropTargetEvent event) {
    // With no item under the cursor, the result is a drop inside a null destination.
    String currentHint = DROP_INSIDE;
    TreeItem item = (TreeItem ) event.item;

    Object destination = null;
    if(item != null) {
      destination = item.getData();
      Rectangle bounds = item.getBounds();
      if(bounds != null) {
        Point relativeCursorLocation = tree.toControl (event.x, event.y);
        // Event coordinates are display-relative. toControl converts them to the tree coordinates
        // that the item bounds use.
        currentHint = getDropPointHint(bounds, relativeCursorLocation);
      }
      // The identity comparison holds because getDropPointHint only returns the constant
      // instances.
      if(currentHint == DROP_BEFORE) {
        // A drop before an item is re-expressed as a drop after its previous sibling, or inside
        // its parent when the item is the first child. Top-level items have no parent item, so
        // they keep the before hint with the item itself as destination.
        TreeItem parent = item.getParentItem();
        if(parent != null) {
          TreeItem[] items = parent.getItems();
          for(int i = 0; i < items.length; i++) {
            if(items[i] == item) {
              if(i > 0) {
                destination = items[i - 1].getData();
                currentHint = DROP_AFTER;
                break;
              } else {
                destination = parent.getData();
                currentHint = DROP_INSIDE;
                break;
              }
            }
          }
        }
      }
    }

    // Only the inside hint sets asChild. Before and after both give false.
    return new DropHint(currentHint == DROP_INSIDE, destination);
  }

  /**
   * Gets the hint for the cursor location compared to the bounds of the item under the cursor.
   * 
   * @param bounds The bounds of the item.
   * @param relativeCursorLocation The location of the cursor.
   * 
   * @return The hint. One of the constants {@link #DROP_BEFORE}, {@link #DROP_AFTER} or {@link #DROP_INSIDE}.
   */
  public static String getDropPointHint(Rectangle bounds, Point relativeCursorLocation) {
    String currentHint = DROP_INSIDE;
    // The item height is split into thirds. For height 18 and bounds.y 0, a y below 6 is before,
    // above 12 is after, and 6 to 12 is inside. A height under 3 gives div3 0, so every y below
    // bounds.y is before and every y above it is after.
    int div3 = bounds.height / 3;
    if(relativeCursorLocation.y < bounds.y + div3) {
      currentHint = DROP_BEFORE;
    } else if(relativeCursorLocation.y > bounds.y + 2 *  div3) {
      currentHint = DROP_AFTER;
    }
    return currentHint;
  }

  /**
   * Insert the item inside the element where the cursor points out.
   */
  public static final String DROP_INSIDE = "inside";
  /**
   * Insert the item before the element where the cursor points out.
   */
  public static final String DROP_BEFORE = "before";

  /**
   * Insert the item after the element where the cursor points out.
   */
  public static final String DROP_AFTER = "after";

  /**
   * A drop hint.
   */
  public static class DropHint {

    /**
     * <code>true</code> if drop as a child of {@link #destination}.
     */
    public final boolean asChild;

    /**
     * The logical destination of the drop.
     */
    public final Object destination;

    /**
     * Private constructor.
     * 
     * @param asChild <code>true</code> if drop as a child of {@link #destination}.
     * @param destination The logical destination of the drop.
     */
    private DropHint(boolean asChild, Object destination) {
      this.asChild = asChild;
      this.destination = destination;
    }
  }
  
  /**
   * Generate color icon with border.
   * 
   * @param highlightColor Color value.
   * @param size Size.
   * @return Color icon with border.
   */
  public static ImageDescriptor getColorIcon(final ro.sync.exml.view.graphics.Color highlightColor, int size) {
    ImageDescriptor modifiedColorIcon = new ImageDescriptor() {
      @Override
      public ImageData getImageData() {
        // Display.getCurrent() is null off the UI thread, so getImageData must run on the UI
        // thread. Each call draws a fresh image.
        Image image = new Image(Display.getCurrent(), size, size);
        GC gc = new GC(image);

        try {
          Color dkGray = new Color(Display.getCurrent(), 128, 128, 128);
          gc.setForeground(dkGray);
          // drawRectangle covers width plus one pixel, so size - 1 keeps the border inside the
          // image. For size 16 the border spans pixels 0 to 15, and the fill covers 1 to 14.
          gc.drawRectangle(0, 0, size - 1, size - 1);

          Color highlight = new Color(Display.getCurrent(), highlightColor.getRed(), highlightColor.getGreen(),
              highlightColor.getBlue());
          gc.setBackground(highlight);

          gc.fillRectangle(1, 1, size - 2, size - 2);

          highlight.dispose();
          dkGray.dispose();
        } finally {
          gc.dispose();
        }

        // The pixel data is taken before the image is disposed, so the descriptor keeps no native
        // image.
        ImageData imageData = image.getImageData();
        image.dispose();

        return imageData;
      }

    };

    return modifiedColorIcon;
  }

  /**
   * Creates double color image icon.
   * 
   * @param size Size.
   * @param color1 Top left corner color.
   * @param color2 Bottom right side color.
   * @return Double color image icon.
   */
  public static ImageDescriptor createDoubleColorImageIcon(final int size, final ro.sync.exml.view.graphics.Color color1,
      final ro.sync.exml.view.graphics.Color color2) {

    ImageDescriptor img = new ImageDescriptor() {

      @Override
      public ImageData getImageData() {
        Display display = Display.getCurrent();
        Image image = new Image(display, size, size);
        GC gc = new GC(image);

        try {
          Color dkGray = new Color(display, 128, 128, 128);
          Color backG = new Color(display, color2.getRed(), color2.getGreen(), color2.getBlue());
          Color topLefCol = new Color(display, color1.getRed(), color1.getGreen(), color1.getBlue());

          gc.setBackground(backG);
          // color2 fills the whole square and the gray border goes on top. color1 then fills the
          // triangle from (1, 1) to (size - 1, 1) to (1, size - 1), which is the top-left half
          // inside the border.
          gc.fillRectangle(0, 0, size, size);
          gc.setForeground(dkGray);
          gc.drawRectangle(0, 0, size - 1, size - 1);

          gc.setBackground(topLefCol);
          Path triagle = new Path(display);
          triagle.moveTo(1, 1);
          triagle.lineTo(size - 1, 1);
          triagle.lineTo(1, size - 1);
          triagle.close();
          gc.fillPath(triagle);

          dkGray.dispose();
          backG.dispose();
          topLefCol.dispose();
          triagle.dispose();
        } finally {
          gc.dispose();
        }

        // The pixel data is taken before the image is disposed, so the descriptor keeps no native
        // image.
        ImageData imageData = image.getImageData();
        image.dispose();

        return imageData;
      }

    };

    return img;
  }
  
  /**
   * Creates a drop down button.
   * 
   * @param parentComposite The parent composite.
   * @param defaultAction The action of the button.
   * @param actions The actions shown in the drop down menu, <code>null</code> entries become separators.
   * @return The drop down button.
   */
  public static Control createDropDownButton(Composite parentComposite, Action defaultAction, java.util.List<Action> actions) {
    final MenuManager menuManager = new MenuManager();
    final ToolBar toolbar = new ToolBar(parentComposite, SWT.FLAT);
    GridData data = new GridData(SWT.NONE, SWT.NONE, false, false);
    toolbar.setLayoutData(data);
    ToolBarManager toolbarMng = new ToolBarManager(toolbar);
    toolbarMng.add(defaultAction);
    menuManager.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager menuManager) {
        // The menu is rebuilt from the list on every show, so changes to the list after this call
        // appear the next time. Null entries become separators.
        menuManager.removeAll();
        for (int i = 0; i < actions.size(); i++) {
          Action action = actions.get(i);
          if(action == null) {
            menuManager.add(new Separator());
          }else {
            menuManager.add(action);
          }
        }
      }
    });
    
    toolbarMng.update(true);
    defaultAction.setMenuCreator(new IMenuCreator() {
      private Menu menu = null;
      
      @Override
      public Menu getMenu(Menu parent) {
        // No menu is supplied when the action appears inside another menu.
        return null;
      }
      
      @Override
      public Menu getMenu(Control parent) {
        // The previous menu is disposed before a new one is created, so repeated openings do not
        // pile up menus.
        dispose();
        menu = menuManager.createContextMenu(parent);
        return menu;
      }
      
      @Override
      public void dispose() {
        if(menu != null) {
          menu.dispose();
        }
      }
    });
    
    // The menu manager lives as long as the parent composite, not the toolbar.
    parentComposite.addDisposeListener(event -> menuManager.dispose());
    
    return toolbar;
  }
  
  /**
   * Check if a widget is disposed.
   * @param widget The widget.
   * @return <code>true</code> if it is not disposed.
   */
  public static boolean isValid(Widget widget) {
    // True only for a non-null widget that is not disposed.
    return widget != null && !widget.isDisposed();
  }
  
  /**
   * Constructs a grid text field with place holder within the specified parent.
   * 
   * @param parent the parent.
   * @param hintWidth the size of the widget.
   * @param heightHint the size of the heigth.
   * @param placeholder the text to be display as placeholder when is has no text.
   * 
   * @return the grid text field with a placeholder text.
   */
  public static Text createGridTextFieldWithPlaceholder(Composite parent, int hintWidth, int heightHint, String placeholder) {
    Text text = null;
    // A null, empty or all-whitespace placeholder gives a plain text field.
    if (placeholder != null && placeholder.trim().length() > 0) {
      text = new SWTTextFieldWithPlaceholder(parent, SWT.SINGLE | SWT.BORDER, placeholder);
      GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
      if (heightHint > 0) {
        data.heightHint = heightHint;
      }
  
      if (hintWidth > 0) {
        data.widthHint = hintWidth;
      }
      
      text.setLayoutData(data);
    } else {
      text = createGridTextField(parent, hintWidth, heightHint);
    }

    return text;
  }
  
  /**
   * Sets the specified <code>isEnabled</code> flag on all components found in the specified 
   * container.
   * 
   * @param container         The container whose children are to be modified.
   * @param isEnabled         The <code>isEnabled</code> flag value.
   */
  public static void setAllDescendantsEnabled(Composite container, boolean isEnabled) {
    // Unlike setEnabled, this leaves the container itself unchanged. Each child composite's
    // descendants are set before the composite.
    Arrays.stream(container.getChildren())
      .forEach(
          child -> {
          if (child instanceof Composite) {
            setAllDescendantsEnabled((Composite) child, isEnabled);
          }
          child.setEnabled(isEnabled);
        });
  }
  
  /**
   * Scroll to control become visible.
   * @param panel The panel.
   */
  public static void scrollToVisible(Composite panel) {
    CompositeInsideScroll scrollContent = findScrollContentAncestor(panel);
    if (scrollContent != null) {
      ScrolledComposite scrollComposite = scrollContent.getParentScroll();
      int relativeHeigth = getRelativeHeight(panel, scrollContent);
      Point origin = scrollComposite.getOrigin();
      Rectangle rectArea = scrollComposite.getClientArea();

      // Scrolls so the panel's bottom edge meets the viewport's bottom edge. A bottom at 900 in a
      // 300-pixel viewport gives origin 600, and a bottom at 200 gives -100, clamped to 0. The
      // horizontal origin is kept. Nothing happens without a CompositeInsideScroll ancestor.
      int newOriginY = relativeHeigth - rectArea.height;
      scrollComposite.setOrigin(origin.x, Math.max(0, newOriginY));
    }
  }
  
  /**
   * Gets the the relative height.
   * @param c The component that we want to know the relative height.
   * @param where The ancestor up to which the height is computed.
   * 
   * @return The height.
   */
  private static int getRelativeHeight(Composite c, Composite where) {
    int heigth = c.getLocation().y + c.getBounds().height;
    Composite parent = c.getParent();
    // Adds the y offsets of ancestors below where; the location of where itself is not added. If
    // where is not an ancestor, the sum runs to the top of the hierarchy.
    while (parent != null && parent != where) {
      heigth += parent.getLocation().y;
      parent = parent.getParent();
    }
    return heigth;
  }
  
  /**
   * Find scroll content ancestor.
   * @param c The component.
   * @return The CompositeInsideScroll ancestor or <code>null</code> if not found.
   */
  private static CompositeInsideScroll findScrollContentAncestor(Composite c) {
    CompositeInsideScroll ancestor = null;
    // Starts with c itself and stops with null at a disposed composite.
    while (c != null && !c.isDisposed()) {
      if (c instanceof CompositeInsideScroll) {
        ancestor = (CompositeInsideScroll) c;
        break;
      }
      c = c.getParent();
    }
    return ancestor;
  }
  
  /**
   * Creates the browser in the given parent with the given style only if the browser is
   * available at runtime.
   * 
   * @param parent The parent to receive the browser.
   * @param style The styles for the browser.
   * 
   * @return the browser or null if the native browser is not available.
   */
  public static Browser createBrowser(Composite parent, int style) {
    Browser browser = null;
    
    try {
    // The constructor throws SWTError when no native browser can be created.
    browser = new Browser(parent, style);
    } catch (SWTError e) {
      // The browser failed to initialize. If a default browser type is set, retry without it.
      String browserTypeProperty = "org.eclipse.swt.browser.DefaultType";
      String oldProperty = System.getProperty(browserTypeProperty);
      // Retried only when the default browser type property was set; without it there is nothing
      // to relax.
      if (oldProperty != null) {
        try {
          // Clear the property to allow a new browser only if it is set manually.
          System.clearProperty(browserTypeProperty);
          // retry
          browser = new Browser(parent, style);
        } catch (SWTError retryError) {
          // The browser is not available.
        } finally {
          // Restored in finally, so the property gets its old value back whether the retry
          // succeeds or throws. The property is JVM-wide while it is cleared.
          System.setProperty(browserTypeProperty, oldProperty);
        }
      }
    } catch (Throwable r) {
      // The browser is not available.
    }
    
    // Null when creation failed. createTextMessageArea then falls back to plain text.
    return browser; 
  }
}
