/*
 * Lists the namespace declarations of the document open in the main editor as prefix=URI pairs. It
 * calls getAllNamespaces on the host's components provider through reflection.
 * OutlineComponentsUtil checks that the provider exists and supplies the provider and the document
 * location.
 */
package com.valtevik.positron.core.util;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutlineNamespacesUtil {
  
  /**
   * LOGGER.
   */
  private static final Logger logger = LoggerFactory.getLogger(OutlineNamespacesUtil.class.getName());

  /**
   * Returns null when the provider API is missing, the call fails, or its result is not a List. A
   * null provider, as when no editor is open, fails inside the try and is logged as an error.
   */
  private static List<?> getAllNamespacesInfo() {
    List<?> namespaceList = null;
    if(OutlineComponentsUtil.checkGetComponentsProviderAvailable()) {
      Object componentsProvider = OutlineComponentsUtil.getComponentsProvider();
      URL locationUrl = OutlineComponentsUtil.getCurrentDocumentLocationURL();
      try {
        Method getAllNamespaces = componentsProvider.getClass().getMethod("getAllNamespaces", URL.class);
        Object allComponentsInfo = getAllNamespaces.invoke(componentsProvider, locationUrl);
        if (allComponentsInfo instanceof List) {
          namespaceList = (List<?>) allComponentsInfo;
        }
      } catch(NoSuchMethodException | NoClassDefFoundError e) {
        logger.debug(e.getMessage(), e);
      } catch(Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
    return namespaceList;
  }
  
  /**
   * A checked exception from one entry is rethrown as RuntimeException. It aborts the whole
   * outline and reaches the caller instead of the entry being skipped.
   */
  public static String buildNamespaceOutline() {
    List<?> allNamespacesInfo = getAllNamespacesInfo();
    if (allNamespacesInfo != null) {
      return allNamespacesInfo.stream()
          .map(componentInfo -> {
            try {
              return createStringComponent(componentInfo);
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }) // Create the string component
          .filter(Objects::nonNull) // Filter out null values
          .collect(Collectors.joining("\n")); // One namespace string per line
    }
    return "";
  }
  
  /**
   * Produces text such as prefix=uri with a trailing space. A null prefix gives an empty string,
   * and a null URI gives just prefix=. It never returns null, so the filter in
   * buildNamespaceOutline keeps every entry.
   */
  private static String createStringComponent(Object namespaceInfo) throws Exception {
    StringBuilder outlineComponentBuilder = new StringBuilder();
    Class<?> iNamespaceInfo = Class.forName("ro.sync.exml.workspace.api.componentscollector.INamespaceInfo");

    if(iNamespaceInfo.isInstance(namespaceInfo)) {
      Method getName = iNamespaceInfo.getDeclaredMethod("getPrefix");
      Object nameValue = getName.invoke(namespaceInfo);
      // Add the namespace prefix if it is available
      if (nameValue != null) {
        outlineComponentBuilder.append(nameValue).append("=");
        Method getType = iNamespaceInfo.getDeclaredMethod("getURI");
        Object typeValue = getType.invoke(namespaceInfo);
        // Add the namespace URI if it is available
        if (typeValue != null) {
          outlineComponentBuilder.append(typeValue).append(" ");
        }
      }
    }
    return outlineComponentBuilder.toString();
  }
}
