/*
 * An object with a name shown to users. FUNCTION_NAME gives the name (null for a null object);
 * COMPARATOR and ORDERING_BY_NAME order by name, null names first.
 */
package resto.utils;

import java.util.Comparator;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import org.jetbrains.annotations.Nullable;

public interface Named {

    Function<Named, String> FUNCTION_NAME = named -> named == null ? null : named.getName();

    Ordering<Named> ORDERING_BY_NAME = Ordering.<String>natural().nullsFirst().onResultOf(FUNCTION_NAME);

    Comparator<Named> COMPARATOR = ORDERING_BY_NAME;

    @Nullable
    String getName();
}
