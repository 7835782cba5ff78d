/* Stand-in for the host editor's API type AuthorComponentFactory, members called by the plugin only. */
package ro.sync.ecss.extensions.api.component;

public abstract class AuthorComponentFactory {
  private static AuthorComponentFactory instance;

  public static AuthorComponentFactory getInstance() {
    return instance;
  }

  /** Set by the host program. */
  public static void setInstance(AuthorComponentFactory factory) {
    instance = factory;
  }

  public abstract EditorComponentProvider createEditorComponentProvider(String[] allowedPages, String initialPage)
      throws AuthorComponentException;

  public abstract void disposeEditorComponentProvider(EditorComponentProvider provider);
}
