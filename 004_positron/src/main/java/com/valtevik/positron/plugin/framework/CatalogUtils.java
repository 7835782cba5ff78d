package com.valtevik.positron.plugin.framework;

import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Constants related to XML Catalogs handling.
 */
public class CatalogUtils {

  /**
   * The resource location where Positron actions JSON schema can be found.
   */
  private static final String ACTIONS_SCHEMA_LOCATION = "/schema/actions-schema.json";

  /**
   * The resource location where Positron action JSON schema can be found.
   */
  private static final String ACTION_SCHEMA_LOCATION = "/schema/action-schema.json";
  
  /**
   * The URI ref mapped to the Actions JSON schema. 
   */
  public static final String ACTIONS_SCHEMA_URI_REF = "http://www.valtevik.com/ns/ai-actions-json-schema.json";

  /**
   * The URI ref mapped to the Action JSON schema. 
   */
  public static final String ACTION_SCHEMA_URI_REF = "http://www.valtevik.com/ns/ai-action-json-schema.json";

  /**
   * Register the URI resolver for Positron actions and action JSON schemas.
   * 
   * @param pluginWorkspace The plugin workspace, used to register the URI resolver.
   */
  public static void registerActionsJSONSchemaURIResolver(PluginWorkspace pluginWorkspace) {
    // The two schema URI refs resolve to schema files bundled on the classpath.
    pluginWorkspace.getXMLUtilAccess().addPriorityURIResolver(new URIResolver() {
      @Override
      public Source resolve(String href, String base) throws TransformerException {
        if (ACTIONS_SCHEMA_URI_REF.equals(href)) {
          // The leading slash makes the lookup start at the classpath root, not at this class's
          // package.
          URL schemaRef = getClass().getResource(ACTIONS_SCHEMA_LOCATION);
          if (schemaRef != null ) {
            return new StreamSource(schemaRef.toString());
          }
        } else if (ACTION_SCHEMA_URI_REF.equals(href)) {
          URL schemaRef = getClass().getResource(ACTION_SCHEMA_LOCATION);
          if (schemaRef != null ) {
            return new StreamSource(schemaRef.toString());
          }
        }
        // Returning null lets other resolvers handle the href, also when a bundled schema is
        // missing.
        return null;
      }
    });
  }
}
