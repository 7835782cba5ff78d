/* Stand-in for the host's annotation SkipObfuscate: marks a class whose names the host's build keeps as written. */
package ro.sync.annotations.obfuscate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SkipObfuscate {
}
