/*
 * Plain data record for one item that was not sold: its product and amount, plus the waiter who
 * added it and the print department, both optional.
 */
package resto.back.reports.sales;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.User;

@DataClass
public class NotSoldItemRecord {

    @DefaultNumber(0)
    private BigDecimal itemAmount;

    /**
     * Блюдо.
     */
    @NotNull
    private Product product;

    /**
     * Официант, который добавил блюдо.
     * Поле не обязательное.
     */
    @Nullable
    private User waiter;

    /**
     * Отдел-печать.
     * Поле не обязательное.
     */
    @Nullable
    private DepartmentEntity department;

    protected NotSoldItemRecord() {
    }

    /**
     * Stores the arguments as given; product is not checked for null.
     */
    public NotSoldItemRecord(BigDecimal itemAmount, @NotNull Product product,
                             @Nullable User waiter, @Nullable DepartmentEntity department) {
        this.product = product;
        this.itemAmount = itemAmount;
        this.waiter = waiter;
        this.department = department;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    @Nullable
    public User getWaiter() {
        return waiter;
    }

    public void setWaiter(@Nullable User waiter) {
        this.waiter = waiter;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }
}
