/* Part of the web host stand-in: hands the plugin host API objects (interfaces) backed by the stand-in's plain classes. */
package com.valtevik.positron.stubs.web;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements host API interfaces over plain objects: a call goes to the target's public method of the
 * same name and parameter types; a host member the stand-in does not offer fails with
 * UnsupportedOperationException.
 */
public final class HostObjects {

  private HostObjects() {
  }

  /**
   * @param target     The object doing the work.
   * @param interfaces The host interfaces to implement.
   *
   * @return The host object.
   */
  @SuppressWarnings("unchecked")
  public static <T> T implement(Object target, Class<?>... interfaces) {
    return (T) Proxy.newProxyInstance(HostObjects.class.getClassLoader(), interfaces, new Handler(target));
  }

  /**
   * @param hostObject A host object made by {@link #implement(Object, Class...)}.
   *
   * @return The object doing its work.
   */
  @SuppressWarnings("unchecked")
  public static <T> T targetOf(Object hostObject) {
    return (T) ((Handler) Proxy.getInvocationHandler(hostObject)).target;
  }

  /**
   * Forwards the calls to the target.
   */
  private static class Handler implements InvocationHandler {
    private final Object target;

    Handler(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          default:
            return "host:" + target;
        }
      }
      Method own;
      try {
        own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
      } catch (NoSuchMethodException e) {
        if (method.isDefault()) {
          return InvocationHandler.invokeDefault(proxy, method, args);
        }
        throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName()
            + " is not offered by the web host stand-in");
      }
      try {
        own.setAccessible(true);
        return own.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
}
