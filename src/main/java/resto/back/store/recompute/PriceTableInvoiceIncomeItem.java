/*
 * Item of the PriceTableInvoiceIncome table: the total of the invoice incomes of the product on the store on that date.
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
public class PriceTableInvoiceIncomeItem extends AbstractPriceTableItem {

    @ConstructorWithoutArgs
    protected PriceTableInvoiceIncomeItem() {
    }

    public PriceTableInvoiceIncomeItem(@NotNull Date date, @NotNull StoreProductPair storeProduct, @NotNull ProductValue value) {
        super(date, storeProduct, value);
    }
}
