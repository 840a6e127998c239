/*
 * A product row whose amount may be entered in a unit other than the product's main one.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface ProductWithUnitDocumentItem extends ProductDocumentItem {

    @Nullable
    MeasureUnit getAmountUnit();

    void setAmountUnit(@Nullable MeasureUnit unit);
}
