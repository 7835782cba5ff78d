/* Stand-in for the host's DITA engine access DITAAccess, members called by the plugin only. It has no DITA map context, so it knows no keys and no key scopes. */
package ro.sync.ecss.dita;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import ro.sync.ecss.dita.reference.keyref.KeyInfo;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

public class DITAAccess {

  private DITAAccess() {
  }

  /**
   * @return Where the "href" of the element points, resolved against its base URL, or
   *         <code>null</code> when it has none.
   */
  public static HrefInfo getHrefInformation(AuthorNode node) {
    if (node instanceof AuthorElement) {
      AttrValue href = ((AuthorElement) node).getAttribute("href");
      if (href != null && href.getValue() != null) {
        try {
          return new HrefInfo(new URL(node.getXMLBaseURL(), href.getValue()));
        } catch (MalformedURLException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @return The keys defined for the context of the URL, in definition order.
   */
  public static LinkedHashMap<String, KeyInfo> getKeys(URL contextURL, ContextKeyManager keyManager) {
    return new LinkedHashMap<>();
  }

  /**
   * @return The names of the key scopes that enclose the URL, innermost first.
   */
  public static List<String> getURLKeyScopeContexts(URL contextURL, ContextKeyManager keyManager) {
    return List.of();
  }

  /**
   * @return The key name qualified with the innermost enclosing scope that defines it, or the key
   *         name itself.
   */
  public static String rewriteKeyref(List<String> keyScopeContexts, LinkedHashMap<String, KeyInfo> keys, AuthorElement element, String keyref) {
    for (String scope : keyScopeContexts) {
      String qualified = scope + "." + keyref;
      if (keys.containsKey(qualified)) {
        return qualified;
      }
    }
    return keyref;
  }

  /** The key defined for a resource in the key space of a map; this stand-in has no key space. */
  public static String getKeyForUrl(URL resource, URL contextMap) {
    return null;
  }
}
