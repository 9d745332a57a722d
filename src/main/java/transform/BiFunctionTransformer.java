/*
 * Adapts a two-argument function to Gradle's Transformer, mapping a list of values to one result.
 */
package transform;

import java.util.List;
import java.util.function.BiFunction;

import org.gradle.api.Transformer;

/**
 * Applies a {@link BiFunction} to the first two values of a list; stands in for Provider.zip on
 * Gradle versions without it (see GradleUtils.zip).
 */
public class BiFunctionTransformer<T, U, R> implements Transformer<R, List<Object>> {

    private final BiFunction<T, U, R> function;

    public BiFunctionTransformer(BiFunction<T, U, R> function) {
        this.function = function;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R transform(List<Object> values) {
        // Only the first two elements are read; a shorter list throws IndexOutOfBoundsException,
        // and a wrongly typed element fails only where the function uses it.
        return function.apply((T) values.get(0), (U) values.get(1));
    }
}
