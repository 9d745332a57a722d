package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.internal.api.ReadOnlyBaseConfig;

public class GroovyHelper {

  /**
   * Wrapper method to unwrap {@link groovy.lang.GroovyObjectSupport#getProperty(String)} methods
   * and cast the result to the requested type.
   *
   * @param object to call method on
   * @param name of the property to read
   * @param returnType type the property value is cast to
   */
  public static <S extends ReadOnlyBaseConfig, T> T getProperty(
      S object,
      String name,
      Class<T> returnType
  ) {
    // Throws ClassCastException if the property value is not of returnType; a null value is
    // returned as null.
    return returnType.cast(object.getProperty(name));
  }

}
