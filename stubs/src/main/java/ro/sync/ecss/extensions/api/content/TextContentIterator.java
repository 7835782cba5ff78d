/* Stand-in for the host editor's API type TextContentIterator: the text runs of an interval of the author document. */
package ro.sync.ecss.extensions.api.content;

import java.util.Iterator;

public interface TextContentIterator extends Iterator<TextContext> {
}
