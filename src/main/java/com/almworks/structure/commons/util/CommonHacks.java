package com.almworks.structure.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to host internals that have no API.
 */
public class CommonHacks {
  /**
   * @return the value of the named field, declared by the object's class or a superclass
   * @throws NoSuchFieldException if there is no such field
   */
  @SuppressWarnings("unchecked")
  public static <T> T getField(Object obj, String name) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(obj);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(obj.getClass().getName() + "." + name);
  }

  /**
   * Calls the named method without parameters, declared by the object's class or a superclass.
   * @throws NoSuchMethodException if there is no such method
   */
  public static Object callMethod(Object obj, String name) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(obj);
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    throw new NoSuchMethodException(obj.getClass().getName() + "." + name + "()");
  }
}
