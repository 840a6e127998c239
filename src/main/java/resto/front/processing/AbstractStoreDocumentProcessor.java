/*
 * Base for processors that turn store events into product documents, summing event amounts per
 * product key into item stubs. A stub collects product, size, amount factor, VAT percent and a
 * running amount. Subclasses create the new lines, and updateItem adds a stub's amount to an
 * existing line. The optional store list also drives department filtering through
 * MultiDepartmentableEntity. Equality compares that list without regard to order.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Абстрактный класс для обработки товарных ивентов.
 */

@DataClass
public abstract class AbstractStoreDocumentProcessor<
        TKey extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TDocItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TDocItem> & PartiallyProcessableDocument<TDocItem, TKey>
        >
        extends AbstractDocumentProcessor<TKey, TSourceEvent, TDocItem, TDoc>
        implements MultiDepartmentableEntity {

    /**
     * Null means no store list is configured; getDepartments then returns null and setDepartments
     * changes nothing.
     */
    @DefaultNull
    @Nullable
    private Collection<Store> fromStores;

    /**
     * Defaults to true; while true, getDepartments returns null even when stores are set.
     */
    @DefaultBool(true)
    private boolean fromProductCookingPlaceType = true;

    /**
     * Список складов, на которые действует настройка
     */
    @Nullable
    public Collection<Store> getFromStores() {
        return fromStores;
    }

    public void setFromStores(@Nullable Collection<Store> fromStores) {
        this.fromStores = fromStores;
    }

    public boolean isFromProductCookingPlaceType() {
        return fromProductCookingPlaceType;
    }

    public void setFromProductCookingPlaceType(boolean fromProductCookingPlaceType) {
        this.fromProductCookingPlaceType = fromProductCookingPlaceType;
    }

    /**
     * Обновление уже существующей позиции документа: к её количеству добавляется количество из зерна
     *
     * @param item Позиция накладной
     * @param stub зерно из которого будет собираться позиция
     */
    @Override
    public void updateItem(TDocItem item, ItemStub stub) {
        // Only the amount is merged; every other line field keeps the value set when the line was
        // created. Both amounts pass through DecimalUtils.guardNulls before the addition.
        item.setAmount(DecimalUtils.guardNulls(item.getAmount()).add(DecimalUtils.guardNulls(stub.getAmount())));
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull TSourceEvent event) {
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        stub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
        // Product fields are overwritten by each event, while the amount accumulates through
        // updateItemStubAmount, which subclasses may override.
        updateItemStubAmount(stub, event.getAmount());
    }

    protected void updateItemStubAmount(ItemStub stub, BigDecimal amount) {
        // The event amount is added to the running total; a stub at 2 and an event of 3 give 5.
        stub.setAmount(stub.getAmount().add(DecimalUtils.guardNulls(amount)));
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Departments come from the store list only when stores are set and the cooking-place-type
        // mode is off. Stores in the same department collapse into one set entry.
        if (getFromStores() != null && !isFromProductCookingPlaceType()) {
            return Sets.newHashSet(Collections2.transform(getFromStores(), Store.DEPARTMENT_FUNCTION));
        }
        return null;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departmentEntities) {
        if (getFromStores() != null) {
            // Keeps only stores matching the given departments. Collections2.filter returns a live
            // filtered view of the previous collection rather than a copy.
            setFromStores(Collections2.filter(getFromStores(), StoreUtil.createStorePredicate(departmentEntities)));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class. Store lists match when both are null, are equal, or hold
        // the same elements with the same counts in any order (CollectionUtils.isEqualCollection).
        return super.equals(obj)
                && getClass() == obj.getClass()
                && isFromProductCookingPlaceType() == ((AbstractStoreDocumentProcessor) obj).isFromProductCookingPlaceType()
                && (Objects.equal(getFromStores(), ((AbstractStoreDocumentProcessor) obj).getFromStores())
                || (getFromStores() != null
                && ((AbstractStoreDocumentProcessor) obj).getFromStores() != null
                && CollectionUtils.isEqualCollection(getFromStores(), ((AbstractStoreDocumentProcessor) obj).getFromStores())));
    }

    @Override
    public int hashCode() {
        // Uses an order-independent hash of the stores, so lists equal in any order hash alike.
        // The cooking-place flag is left out, which still keeps equal objects hashing equally.
        return getClass().hashCode() ^ CollectionsUtil.getOrderIndependentHashCode(getFromStores());
    }
}
