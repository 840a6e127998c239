/*
 * The rows of a processed document to reprocess after an edit: those whose processing is to be
 * undone (changed or removed rows, as they were) and those to be processed again (changed or added
 * rows, as they are now). Empty when nothing differs.
 */
package resto.back.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class DocumentReprocessItemSet<T extends DocumentItem> {

    @NotNull
    private final Collection<T> itemsToUnprocess;
    @NotNull
    private final Collection<T> itemsToProcess;

    private DocumentReprocessItemSet(@NotNull Collection<T> itemsToUnprocess, @NotNull Collection<T> itemsToProcess) {
        this.itemsToUnprocess = Collections.unmodifiableCollection(itemsToUnprocess);
        this.itemsToProcess = Collections.unmodifiableCollection(itemsToProcess);
    }

    /** Keeps copies of the given collections. */
    public static <T extends DocumentItem> DocumentReprocessItemSet<T> newInstance(@NotNull Collection<T> itemsToUnprocess,
                                                                                  @NotNull Collection<T> itemsToProcess) {
        return new DocumentReprocessItemSet<>(new ArrayList<>(itemsToUnprocess), new ArrayList<>(itemsToProcess));
    }

    /** Keeps the given collections themselves, for callers that no longer change them. */
    public static <T extends DocumentItem> DocumentReprocessItemSet<T> newInstanceNoCopy(@NotNull Collection<T> itemsToUnprocess,
                                                                                        @NotNull Collection<T> itemsToProcess) {
        return new DocumentReprocessItemSet<>(itemsToUnprocess, itemsToProcess);
    }

    @NotNull
    public Collection<T> getItemsToUnprocess() {
        return itemsToUnprocess;
    }

    @NotNull
    public Collection<T> getItemsToProcess() {
        return itemsToProcess;
    }

    public boolean isEmpty() {
        return itemsToUnprocess.isEmpty() && itemsToProcess.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("DocumentReprocessItemSet{unprocess=%s, process=%s}", itemsToUnprocess, itemsToProcess);
    }
}
