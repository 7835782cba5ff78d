package com.valtevik.positron.plugin.util;

import java.lang.reflect.Method;

/**
 * Calls APIs that may be missing at runtime.
 */
public final class ReflectionUtil {

  private ReflectionUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Calls a public static method.
   *
   * @param clazz      The class declaring the method.
   * @param methodName The method name.
   * @param argTypes   The parameter types.
   * @param args       The arguments.
   *
   * @return The value returned by the method.
   *
   * @throws Exception when the method is missing or fails.
   */
  public static Object callStatic(Class<?> clazz, String methodName, Class<?>[] argTypes, Object[] args) throws Exception {
    Method method = clazz.getMethod(methodName, argTypes);
    return method.invoke(null, args);
  }

  /**
   * @param clazz      The class.
   * @param methodName The method name.
   * @param argTypes   The parameter types.
   *
   * @return <code>true</code> if the class has a public method with that name and parameter types.
   */
  public static boolean isApiAvailable(Class<?> clazz, String methodName, Class<?>[] argTypes) {
    try {
      clazz.getMethod(methodName, argTypes);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
