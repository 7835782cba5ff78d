package com.valtevik.positron.core.actions;

import java.net.URL;
import java.util.function.UnaryOperator;

/**
 * Holds how the URL given for a built-in skill path is resolved when an action is executed.
 */
public class SkillsProvider {

  /**
   * Resolves the URL of a built-in skill path.
   */
  private static UnaryOperator<URL> builtInUrlResolver = UnaryOperator.identity();

  private SkillsProvider() {
  }

  /**
   * @param resolver Resolves the URL of a built-in skill path.
   */
  public static void setBuiltInUrlResolver(UnaryOperator<URL> resolver) {
    builtInUrlResolver = resolver;
  }
}
