/*
 * Thrown when data being unloaded contains an object of an unsupported type. It carries the
 * ModelChangeAdapter that filtered the object, so a handler can find out which adapter rejected
 * it.
 */
package resto.replication.conversion;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;

/**
 * Исключение, сигнализирующее об обнаружении в разгружаемых данных объекта неподдерживаемого типа.
 * Хранит адаптер, отфильтровавший этот объект.
 */
public class UnsupportedDataClassException extends RestoException {
    /**
     * Never null and set once in the constructor; getFilteringAdapter returns it directly.
     */
    @NotNull
    private final ModelChangeAdapter filteringAdapter;

    public UnsupportedDataClassException(
            @NotNull ModelChangeAdapter filteringAdapter, @NotNull @NonNls @PrintFormat String stringFormat, @Nullable @NonNls Object... args
    ) {
        super(Err.class, null, null, null, stringFormat, stringFormat, args);
        this.filteringAdapter = filteringAdapter;
    }

    @NotNull
    public ModelChangeAdapter getFilteringAdapter() {
        return filteringAdapter;
    }
}
