/*
 * The function that gives back its argument, e.g. to index records by themselves.
 */
package resto.index;

import com.google.common.base.Function;

public class IdentityFunction<T> implements Function<T, T> {

    @Override
    public T apply(T input) {
        return input;
    }
}
