/*
 * How ordered items were deleted: an id, the text shown for it (for example "written off due to
 * ..."), and whether the deleted goods are still written off from the store.
 */
package resto.front.order;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class OrderDeletionMethod {

    private String id;
    private String text;
    private boolean shouldWriteoff;

    protected OrderDeletionMethod() {
    }

    protected OrderDeletionMethod(@NotNull String id, @NotNull String text, boolean shouldWriteoff) {
        this.id = id;
        this.text = text;
        this.shouldWriteoff = shouldWriteoff;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Whether goods deleted this way are written off all the same.
     */
    public boolean isShouldWriteoff() {
        return shouldWriteoff;
    }

    @Override
    public String toString() {
        return text;
    }
}
