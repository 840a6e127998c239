/*
 * A named, sortable tab of a blank that targets one store, given either directly or by a franchise
 * store id, and holds the ordered item list. It is serialized together with its blank.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Вкладка с позициями в бланке заказа.
 */
@DataClassEntityField
public class ProductionOrderBlankTab {

    /** название вкладки */
    private String name;
    
    /** точка, для которой создан бланк заказа */
    private @Nullable Store store;
    
    /** идентификатор тиражированной точки */
    @DefaultNull
    private @Nullable Guid franchiseStoreId;

    /**сортировка*/
    private int num;
    
    /** позиции заказа */
    @NotNull
    private @org.jetbrains.annotations.NotNull List<ProductionOrderBlankItem> blankItems = new ArrayList<>();

    /**
     * Leaves name and store null, num at 0 and the item list empty.
     */
    public ProductionOrderBlankTab() {

    }


    /**
     * Only the franchise store id is set here, so store stays null, and getStoreUuid returns this
     * id until setStore is called.
     */
    public ProductionOrderBlankTab(String name, int num, Guid franchiseStoreId) {
        this.name = name;
        this.num = num;
        this.franchiseStoreId = franchiseStoreId;
    }


    public @org.jetbrains.annotations.NotNull List<ProductionOrderBlankItem> getBlankItems() {
        return blankItems;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public @Nullable Store getStore() {
        return store;
    }


    public void setStore(@Nullable Store store) {
        this.store = store;
    }


    public int getNum() {
        return num;
    }


    public void setNum(int num) {
        this.num = num;
    }


    public void setBlankItems(final @org.jetbrains.annotations.NotNull List<ProductionOrderBlankItem> blankItems) {
        // The given list is kept by reference, not copied, and null is not rejected despite the
        // annotation.
        this.blankItems = blankItems;
    }

    public @Nullable Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    public void setFranchiseStoreId(@Nullable Guid franchiseStoreId) {
        this.franchiseStoreId = franchiseStoreId;
    }

    @org.jetbrains.annotations.NotNull
    public UUID getStoreUuid() {
        // The store's id takes priority over franchiseStoreId. For example, with store unset and
        // franchiseStoreId set, its UUID is returned; if both are null, a RuntimeException is
        // thrown.
        if (store != null) {
            return store.getId().toUUID();
        } else if (franchiseStoreId != null) {
            return franchiseStoreId.toUUID();
        } else {
            throw new RuntimeException(String.format(
                    "One of fields 'store' and 'franchiseStoreId' must not be null for %s", this));
        }
    }

    @Override
    public String toString() {
        // The item list is left out, so the text stays short however many positions the tab holds.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("store", store)
                .add("franchiseStoreId", franchiseStoreId)
                .add("num", num)
                .toString();
    }
}
