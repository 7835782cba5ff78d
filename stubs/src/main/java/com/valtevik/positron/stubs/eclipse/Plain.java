/* Part of the Eclipse host stand-in: implements Eclipse and OSGi interfaces over a few answers; every other
   member gives the type's default (null, false, 0), as an absent service or an empty registry would. */
package com.valtevik.positron.stubs.eclipse;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Implements interfaces over a map of answers by method name.
 */
public final class Plain {

  private Plain() {
  }

  /**
   * @param type    The interface.
   * @param answers The answers by method name, given the call's arguments.
   *
   * @return The object.
   */
  @SuppressWarnings("unchecked")
  public static <T> T of(Class<T> type, Map<String, Function<Object[], Object>> answers) {
    return (T) Proxy.newProxyInstance(Plain.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      Function<Object[], Object> answer = answers.get(method.getName());
      if (answer != null) {
        return answer.apply(args == null ? new Object[0] : args);
      }
      switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return type.getSimpleName() + " stand-in";
        default:
          Class<?> r = method.getReturnType();
          if (r == boolean.class) {
            return false;
          }
          if (r == int.class || r == long.class || r == short.class || r == byte.class) {
            return r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : r == short.class ? (Object) (short) 0 : (Object) (byte) 0;
          }
          return r.isPrimitive() && r != void.class ? 0 : null;
      }
    });
  }
}
