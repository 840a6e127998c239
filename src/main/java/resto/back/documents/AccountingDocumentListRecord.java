/*
 * Holds one row of an accounting document list, adding a counteragent, source and target stores,
 * payment and due dates, three money totals and the document's stores to the base list record. The
 * product summary and the store list can be built from the document's items through
 * setDocumentSummaryFromItems and setStoreInfoFromItems. Money setters pass their argument through
 * DecimalUtils.guardNulls, and date setters pass theirs through DateUtils.copyDate.
 */
package resto.back.documents;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class AccountingDocumentListRecord extends AbstractDocumentListRecord {

    private User counteragent;
    @Nullable
    private Store storeFrom;
    @Nullable
    private Store storeTo;
    
    @DefaultNull
    @Nullable
    private Date paymentDate;
    @DefaultNull
    @Nullable
    private Date dueDate;

    @NotNull
    private BigDecimal amount = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sumWithoutNds = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * Starts as an empty list, but setStoreInfo keeps the caller's list object itself, so later
     * changes to that list show up here.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private List<Store> assignedStores = new ArrayList<Store>();

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = DecimalUtils.guardNulls(sum);
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = DecimalUtils.guardNulls(amount);
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@Nullable Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable Store storeTo) {
        this.storeTo = storeTo;
    }

    /**
     * Replaces any earlier summary with the names of the products in the given items.
     */
    public void setDocumentSummaryFromItems(List<? extends ProductDocumentItem> items) {
        setDocumentSummary(getItemsSummary(items));
    }

    /**
     * @return названия товаров без повторов, разделённые запятой
     */
    protected static String getItemsSummary(List<? extends ProductDocumentItem> items) {
        // Sorting a copy leaves the caller's list in its original order.
        List<ProductDocumentItem> sortedItems = Lists.newArrayList(items);
        // Sorting by item number makes the names follow the document's line order rather than the
        // order of the list passed in.
        Collections.sort(sortedItems, DocumentItem.NUM_COMPARATOR);

        // Each item becomes the name of its product, repeats are filtered out, and the rest are
        // joined with ", ".
        return Joiner.on(", ").join(CollectionsUtil.filterDuplicates(Lists.transform(sortedItems,
                Functions.compose(LocalizableNamePersistedEntity.FUNCTION_NAME, ProductDocumentItem.FUNCTION_PRODUCT))));
    }

    /**
     * Установить склады по позициям документа
     */
    public void setStoreInfoFromItems(List<? extends AbstractInvoiceItem> items) {
        // Lists.transform yields a view over the items, and the next line then removes an entry
        // from the filtered result.
        List<Store> stores = CollectionsUtil.filterDuplicates(Lists.transform(items, AbstractInvoiceItem.FUNCTION_STORE));
        // Items without a store map to null, and remove(null) drops only the first null that
        // remains after the repeats are filtered out.
        stores.remove(null);
        setStoreInfo(stores);
    }

    @NotNull
    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) {
        this.sumWithoutNds = DecimalUtils.guardNulls(sumWithoutNds);
    }

    /**
     * @return склады документа
     */
    @NotNull
    public List<Store> getStoreInfo() {
        return assignedStores;
    }

    public void setStoreInfo(@NotNull List<Store> assignedStores) {
        this.assignedStores = assignedStores;
    }

    /**
     * @return дата оплаты. Может быть null
     */
    @Nullable
    public Date getPaymentDate() {
        return paymentDate;
    }

    /**
     * @param paymentDate дата оплаты. Может быть null
     */
    public void setPaymentDate(@Nullable Date paymentDate) {
        this.paymentDate = DateUtils.copyDate(paymentDate);
    }

    /**
     * @return планируемая дата оплаты по документу
     */
    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    /**
     * @param dueDate планируемая дата оплаты по документу
     */
    public void setDueDate(@Nullable Date dueDate) {
        this.dueDate = DateUtils.copyDate(dueDate);
    }

}
