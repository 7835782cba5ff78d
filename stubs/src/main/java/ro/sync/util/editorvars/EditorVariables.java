/* Stand-in for the host editor's class EditorVariables: expands the editor variables that the plugin passes (${pd}, ${pdu}, ${frameworkDir(name)}). The host's project is not available, so the project is the folder of the edited file, or the working folder. */
package ro.sync.util.editorvars;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.sync.basic.util.URLUtil;

public class EditorVariables {
  private static final Pattern FRAMEWORK_DIR = Pattern.compile("\\$\\{frameworkDir\\(([^)]*)\\)\\}");

  private EditorVariables() {
  }

  /**
   * @param pattern         The text holding editor variables.
   * @param currentEditorURL The URL of the edited file, or <code>null</code>.
   *
   * @return The text with the variables replaced.
   */
  public static String expandEditorVariables(String pattern, String currentEditorURL) {
    if (pattern == null) {
      return null;
    }
    String expanded = pattern;
    URL projectURL = getCurrentProjectURL(currentEditorURL);
    File projectDir = URLUtil.getAbsoluteFileFromFileUrl(projectURL);
    if (projectDir != null) {
      expanded = expanded.replace("${pdu}", projectURL.toExternalForm().replaceAll("/$", ""));
      expanded = expanded.replace("${pd}", projectDir.getPath());
    }
    Matcher matcher = FRAMEWORK_DIR.matcher(expanded);
    StringBuilder sb = new StringBuilder();
    while (matcher.find()) {
      File frameworkDir = new File(new File(System.getProperty("user.dir"), "frameworks"), matcher.group(1));
      matcher.appendReplacement(sb, Matcher.quoteReplacement(frameworkDir.getPath()));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  /**
   * @return The URL of the project folder: the folder of the edited file, or the working folder.
   */
  public static URL getCurrentProjectURL(String editorLocation) {
    try {
      URL editorURL = URLUtil.convertToURL(editorLocation);
      File editedFile = URLUtil.getAbsoluteFileFromFileUrl(editorURL);
      File projectDir = editedFile != null && editedFile.getParentFile() != null
          ? editedFile.getParentFile() : new File(System.getProperty("user.dir"));
      return URLUtil.correct(projectDir);
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
