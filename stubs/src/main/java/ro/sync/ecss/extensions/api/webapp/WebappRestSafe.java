/* Stand-in for the web host's API annotation ro.sync.ecss.extensions.api.webapp.WebappRestSafe. */
package ro.sync.ecss.extensions.api.webapp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation that the browser may invoke through the REST endpoint.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebappRestSafe {
}
