/*
 * Item of the PriceTable table: the cost price of the product on the store, by the store's accounting method.
 */
package resto.back.store.recompute;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;

@Entity
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@Access(AccessType.FIELD)
public class PriceTableItem extends AbstractPriceTableItem {

    @ConstructorWithoutArgs
    protected PriceTableItem() {
    }

    public PriceTableItem(@NotNull Date date, @NotNull StoreProductPair storeProduct, @NotNull ProductValue value) {
        super(date, storeProduct, value);
    }
}
