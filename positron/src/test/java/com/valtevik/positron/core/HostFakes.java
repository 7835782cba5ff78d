package com.valtevik.positron.core;

import java.lang.reflect.Proxy;
import java.util.Map;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * The objects that the host hands in to the core, made for the tests: each answers the methods it
 * is given, and any other with null, false or 0.
 */
public final class HostFakes {

  private HostFakes() {
  }

  /**
   * Answers a call by the method's name and arguments.
   */
  public interface Answer {
    Object answer(String method, Object[] args) throws Throwable;
  }

  public static <T> T fake(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(HostFakes.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          Object result = answer.answer(method.getName(), args);
          if (result == null && method.getReturnType() == boolean.class) {
            return false;
          } else if (result == null && method.getReturnType() == int.class) {
            return 0;
          }
          return result;
        }));
  }

  /**
   * Installs a workspace whose options are the given map; other calls go to the given answer.
   */
  public static void installWorkspace(Map<String, String> options, Answer other) {
    WSOptionsStorage storage = fake(WSOptionsStorage.class, (name, args) -> {
      if ("getOption".equals(name)) {
        return options.getOrDefault(args[0], (String) args[1]);
      } else if ("setOption".equals(name)) {
        options.put((String) args[0], (String) args[1]);
      }
      return null;
    });
    PluginWorkspaceProvider.setPluginWorkspace(fake(PluginWorkspace.class,
        (name, args) -> "getOptionsStorage".equals(name) ? storage : other.answer(name, args)));
  }
}
