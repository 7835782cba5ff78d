/* Stand-in for the host editor's API type PseudoElementDescriptor: names one pseudo-element of a node. */
package ro.sync.exml.workspace.api.editor.page.author;

public class PseudoElementDescriptor {
  /**
   * The kinds of pseudo-elements.
   */
  public enum PsuedoElementType {
    BEFORE, AFTER, MARKER
  }

  private final PsuedoElementType type;

  public PseudoElementDescriptor(PsuedoElementType type) {
    this.type = type;
  }

  public PsuedoElementType getType() {
    return type;
  }
}
