/*
 * Item of the PriceTableAllIncome table: the total of every income of the product on the store on that date.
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
public class PriceTableAllIncomeItem extends AbstractPriceTableItem {

    @ConstructorWithoutArgs
    protected PriceTableAllIncomeItem() {
    }

    public PriceTableAllIncomeItem(@NotNull Date date, @NotNull StoreProductPair storeProduct, @NotNull ProductValue value) {
        super(date, storeProduct, value);
    }
}
