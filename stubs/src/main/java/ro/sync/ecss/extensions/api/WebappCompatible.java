/* Stand-in for the host's API annotation ro.sync.ecss.extensions.api.WebappCompatible. */
package ro.sync.ecss.extensions.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation that works in the web editor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebappCompatible {
}
