/*
 * Reads the host editor's outline of declared components in the current document through
 * reflection, so this class still loads where that API is absent. getAllComponentsInfo looks up
 * getComponentsProvider on the workspace's runtime class, invokes it, and calls getAllComponents
 * with the current editor location. buildComponentOutline turns each entry into a one-line
 * summary. findComponent keeps only the entries that agree with a requested name, type, match and
 * mode, and returns the document text they span. A missing API method or class is logged at debug
 * level and gives an empty string rather than an exception.
 */
package com.valtevik.positron.core.util;

import com.valtevik.positron.utilities.functions.IComponent;
import com.valtevik.positron.utilities.functions.IXSLComponent;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.text.xml.WSXMLTextEditorPage;

public class OutlineComponentsUtil {
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OutlineComponentsUtil.class.getName());

  /**
   * Reports whether the running workspace class itself declares getComponentsProvider.
   * getDeclaredMethod ignores inherited methods. A missing method, or a null workspace, ends in
   * the catch and returns false.
   */
  public static boolean checkGetComponentsProviderAvailable() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    try {
      Method getComponentsProvider = pluginWorkspace.getClass().getDeclaredMethod("getComponentsProvider");
      if (getComponentsProvider == null) {
        return false;
      }
      return true;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      return false;
    }
  }

  /**
   * @return Components provider object or <code>null</code>.
   */
  static Object getComponentsProvider() {
    // Returns null when there is no workspace, no editor is open in the main editing area, or the
    // reflective call fails. A missing method or class is expected on hosts without this API, so
    // it is only logged at debug level.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    Object componentsProvider = null;
    if (pluginWorkspace != null) {
      try {
        WSEditor editor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
        if (editor != null) {
          Method getComponentsProvider = pluginWorkspace.getClass().getDeclaredMethod("getComponentsProvider");
          if (getComponentsProvider != null) {
            componentsProvider = getComponentsProvider.invoke(pluginWorkspace);
          }
        }
      } catch (NoSuchMethodException | NoClassDefFoundError e) {
        logger.debug(e.getMessage(), e);
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
    return componentsProvider;
  }

  /**
   * @return The location url for the current document or <code>null</code>.
   */
  static URL getCurrentDocumentLocationURL() {
    // Returns the location of the editor open in the main editing area, or null when there is no
    // workspace or no open editor. OutlineNamespacesUtil passes this value to getAllNamespaces.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    URL locationUrl = null;
    if (pluginWorkspace != null) {
      WSEditor editor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
      if (editor != null) {
        locationUrl = editor.getEditorLocation();
      }
    }
    return locationUrl;
  }

  /**
   * Calls getAllComponents(URL) reflectively with the editor location to get every component in
   * the current document. Returns null when anything is unavailable or the call returns something
   * other than a List, so callers must check for null.
   */
  private static List<?> getAllComponentsInfo() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    List<?> componentList = null;
    if (pluginWorkspace != null) {
      try {
        WSEditor editor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
        if (editor != null) {
          URL locationUrl = editor.getEditorLocation();
          Method getComponentsProvider = pluginWorkspace.getClass().getDeclaredMethod("getComponentsProvider");
          if (getComponentsProvider != null) {
            Object componentsProvider = getComponentsProvider.invoke(pluginWorkspace);
            // Unlike the lookup on the workspace, getMethod is used here, so a public
            // getAllComponents that the provider's class inherits is also found.
            Method getAllComponents = componentsProvider.getClass().getMethod("getAllComponents", URL.class);
            Object allComponentsInfo = getAllComponents.invoke(componentsProvider, locationUrl);
            if (allComponentsInfo instanceof List) {
              componentList = (List<?>) allComponentsInfo;
            }
          }
        }
      } catch (NoSuchMethodException | NoClassDefFoundError e) {
        logger.debug(e.getMessage(), e);
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
    return componentList;
  }

  /**
   * Summarises all components, one per line, or returns an empty string when the list cannot be
   * obtained. An entry that fails to convert is dropped. An entry that is not an IComponentInfo
   * gives an empty string and still leaves a blank line.
   */
  public static String buildComponentOutline() {
    List<?> allComponentsInfo = getAllComponentsInfo();
    if (allComponentsInfo != null) {
      return allComponentsInfo.stream()
          .map(componentInfo -> createStringComponent(componentInfo)) // Create the string component
          .filter(Objects::nonNull) // Filter out null values, in case any component could not be converted
          .collect(Collectors.joining("\n")); // One component string per line
    }
    return "";
  }

  /**
   * Builds a space-separated line such as Name:n Type:t Match:m Mode:d Annotation:a from the
   * component's getters. Match and Mode are added only for XSL components. Any reflection failure
   * returns null, so buildComponentOutline skips the entry.
   */
  private static String createStringComponent(Object componentInfo) {
    try {
      StringBuilder outlineComponentBuilder = new StringBuilder();
      // Both interfaces are resolved by name at run time so that this class loads even when the
      // host lacks the componentscollector API. A missing class lands in the catch.
      Class<?> iComponentInfo = Class.forName("ro.sync.exml.workspace.api.componentscollector.IComponentInfo");
      Class<?> ixslComponentInfo = Class.forName("ro.sync.exml.workspace.api.componentscollector.IXSLComponentInfo");
      if (iComponentInfo.isInstance(componentInfo)) {
        Method getName = iComponentInfo.getDeclaredMethod("getName");
        Object nameValue = getName.invoke(componentInfo);
        // Add the name of the component, or "null" if not available
        outlineComponentBuilder.append("Name:").append(nameValue != null ? nameValue : "null").append(" ");

        Method getType = iComponentInfo.getDeclaredMethod("getType");
        Object typeValue = getType.invoke(componentInfo);
        // Add the type of the component, or "null" if not available
        outlineComponentBuilder.append("Type:").append(typeValue != null ? typeValue : "null").append(" ");

        if (ixslComponentInfo.isInstance(componentInfo)) {
          // Check if the component is of type IXSLComponentInfo
          Method getMatch = ixslComponentInfo.getDeclaredMethod("getMatch");
          Object matchValue = getMatch.invoke(componentInfo);
          // Add the match attribute of the XSL component, or "null" if not available
          outlineComponentBuilder.append("Match:").append(matchValue != null ? matchValue : "null").append(" ");

          Method getMode = ixslComponentInfo.getDeclaredMethod("getMode");
          Object modeValue = getMode.invoke(componentInfo);
          // Add the mode attribute of the XSL component, or "null" if not available
          outlineComponentBuilder.append("Mode:").append(modeValue != null ? modeValue : "null").append(" ");
        }

        // Add the annotation of the component, or "null" if not available
        Method getAnnontation = iComponentInfo.getDeclaredMethod("getAnnotation");
        String annotationValue = (String) getAnnontation.invoke(componentInfo);
        // The annotation is capped at 200 characters. A 500-character annotation adds only its
        // first 200, while a 50-character one is kept whole.
        outlineComponentBuilder.append("Annotation:")
            .append(annotationValue != null
                ? annotationValue.substring(0, Math.min(200, annotationValue.length())) // Truncate if too long
                : "null")
            .append(" ");
      }

      return outlineComponentBuilder.toString();
    } catch (Exception e) {
      // Ignore this and continue.
      logger.debug(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Returns the text of every component in the current document that matches componentToFind, one
   * per line. Returns an empty string when nothing matches or the components cannot be read.
   */
  public static String findComponent(IComponent componentToFind) {
    List<?> allComponentsInfo = getAllComponentsInfo();
    if (allComponentsInfo != null) {
      return allComponentsInfo.stream()
          .map(componentInfo -> matchComponent(componentInfo, componentToFind)) // Text of the matching component
          .filter(Objects::nonNull) // Filter out null values, for components that do not match
          .collect(Collectors.joining("\n")); // One component text per line
    }
    return "";
  }

  /**
   * Null fields on the request act as wildcards: a request with only a name set matches every
   * component of that name, whatever its type. Match and mode are compared only when both the
   * found entry and the request are XSL components; otherwise agreeing name and type are enough.
   * Returns null for a mismatch, for an entry that is not an IComponentInfo, or for a reflection
   * failure.
   */
  private static String matchComponent(Object componentInfo, IComponent component) {
    try {
      Class<?> iComponentInfo = Class.forName("ro.sync.exml.workspace.api.componentscollector.IComponentInfo");
      Class<?> ixslComponentInfo = Class.forName("ro.sync.exml.workspace.api.componentscollector.IXSLComponentInfo");
      if (iComponentInfo.isInstance(componentInfo)) {
        Method getType = iComponentInfo.getDeclaredMethod("getType");
        Method getName = iComponentInfo.getDeclaredMethod("getName");

        if ((component.getType() != null && !component.getType().equals(getType.invoke(componentInfo)))
            || (component.getName() != null && !component.getName().equals(getName.invoke(componentInfo)))) {
          return null;
        }

        if (ixslComponentInfo.isInstance(componentInfo) && component instanceof IXSLComponent) {
          // Check if the component is of type IXSLComponentInfo
          IXSLComponent ixslComponent = (IXSLComponent) component;
          Method getMatch = ixslComponentInfo.getDeclaredMethod("getMatch");
          Method getMode = ixslComponentInfo.getDeclaredMethod("getMode");
          if ((ixslComponent.getMatch() != null
              && !ixslComponent.getMatch().equals(getMatch.invoke(componentInfo)))
              || (ixslComponent.getMode() != null
                  && !ixslComponent.getMode().equals(getMode.invoke(componentInfo)))) {
            return null;
          }
          return getTextForComponent(componentInfo, iComponentInfo);
        }
        return getTextForComponent(componentInfo, iComponentInfo);
      }
    } catch (ClassNotFoundException e) {
      // Ignore this and continue.
      logger.debug(e.getMessage(), e);
      return null;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return null;
    }
    return null;

  }

  /**
   * Copies the component's source text from the open text page using its start and end offsets.
   * Text is read only when the main editor shows its text page and the editor location string
   * equals the component's system ID. A component declared in another file therefore yields null.
   */
  private static String getTextForComponent(Object componentInfo, Class<?> iComponentInfo) {
    String text;
    try {
      Method getStartOffset = iComponentInfo.getDeclaredMethod("getStartOffset");
      Method getEndOffset = iComponentInfo.getDeclaredMethod("getEndOffset");
      Method getSystemId = iComponentInfo.getDeclaredMethod("getSystemId");

      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();

      WSEditor editor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
      if (editor != null && editor.getCurrentPage() instanceof WSXMLTextEditorPage
          && editor.getEditorLocation().toString().equals(getSystemId.invoke(componentInfo))) {
        int startOffset = (int) getStartOffset.invoke(componentInfo);
        int endOffset = (int) getEndOffset.invoke(componentInfo);
        // Worked cases: offsets 0 and 0 give null. Offsets 0 and 40 read 40 characters. Offsets 12
        // and 12 read an empty string, because both are positive.
        if ((startOffset > 0 && endOffset > 0)
            || (startOffset != endOffset)) {
          JTextArea textArea = ((JTextArea) ((WSXMLTextEditorPage) editor.getCurrentPage()).getTextComponent());
          // JTextArea.getText takes an offset and a length, hence endOffset minus startOffset. An
          // offset outside the document throws BadLocationException, which the general catch logs
          // and turns into null.
          text = textArea.getText(startOffset, endOffset - startOffset);
        } else {
          text = null;
        }
      } else {
        text = null;
      }
    } catch (NoSuchMethodException | SecurityException e) {
      logger.debug(e.getMessage(), e);
      return null;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return null;
    }
    return text;
  }
}
