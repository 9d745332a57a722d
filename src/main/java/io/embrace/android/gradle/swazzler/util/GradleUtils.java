/*
 * Combines two Gradle providers into one derived value. Where the running Gradle supports it,
 * Provider.zip is used; otherwise both sources go into a list provider that is mapped through a
 * BiFunctionTransformer.
 */
package io.embrace.android.gradle.swazzler.util;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.gradle.api.provider.HasMultipleValues;
import org.gradle.api.provider.Provider;

import transform.BiFunctionTransformer;

public class GradleUtils {

  public static <A extends Provider<? extends List<Object>> & HasMultipleValues<Object>, T, U, R> Provider<R> zip(
      Supplier<A> listSupplier,
      Provider<T> source1,
      Provider<U> source2,
      BiFunction<T, U, R> transformer
  ) {
    if (GradleCompatibilityHelper.INSTANCE.isZipSupported()) {
      return source1.zip(source2, transformer);
    }
    // fallback: collect both sources into a list provider and map it
    final A list = listSupplier.get();
    list.add(source1);
    list.add(source2);
    return list.map(new BiFunctionTransformer(transformer));
  }
}
