/*
 * Groups replenishment product lines into one document, with the store and supplier derived from
 * those lines by ReplenishmentGrouper when built through create. Setters can later replace any
 * part independently.
 */
package resto.edi.documents;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.back.store.reorder.algorithms.ReplenishmentGrouper;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class DocumentReplenishmentDto {

    /**
     * Required list of lines; store and supplier below are nullable because ReplenishmentGrouper
     * may not yield one.
     */
    @NotNull
    private List<resto.edi.documents.ProductReplenishmentDto> items;
    @Nullable
    private Store store;
    @Nullable
    private User supplier;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DocumentReplenishmentDto() {
        items = null;
    }

    private DocumentReplenishmentDto(@NotNull List<resto.edi.documents.ProductReplenishmentDto> items, @Nullable Store store, @Nullable User supplier) {
        this.items = items;
        this.store = store;
        this.supplier = supplier;
    }

    /**
     * Preferred way to build: store and supplier are computed once from the given lines, and the
     * same list reference is kept as items.
     */
    public static DocumentReplenishmentDto create(@NotNull final List<resto.edi.documents.ProductReplenishmentDto> items) {
        return new DocumentReplenishmentDto(
                items,
                ReplenishmentGrouper.getStore(items),
                ReplenishmentGrouper.getSupplier(items)
        );
    }

    @NotNull
    public List<resto.edi.documents.ProductReplenishmentDto> getItems() {
        return items;
    }

    /**
     * Replacing the items does not recompute store or supplier, so they can stop matching the new
     * lines.
     */
    public void setItems(@NotNull List<resto.edi.documents.ProductReplenishmentDto> items) {
        this.items = items;
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        this.supplier = supplier;
    }
}
