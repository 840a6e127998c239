/*
 * Holds the shared persistence mapping and behaviour for incoming price lists: a dated time-table
 * entry that owns a list of items. Items are soft-deleted through their deleted flag. getItems and
 * validation see only live items, while getAllItems exposes the raw list including deleted ones.
 * Replacing the list or adding to it is wrapped in the updating() and update() calls inherited
 * from the base entity.
 */
package resto.back.store.pricelist;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.ConverterProperties;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
@ConverterGenerics
public abstract class AbstractIncomingPriceList<TKey, TItem extends AbstractIncomingPriceListItem> extends AbstractKeyedTimeTableItem<TKey> implements CachedEntityWithItems {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AbstractIncomingPriceList() {
    }

    /**
     * Both bounds are cut to the start of their day, so a list built for 15:30 on one day and
     * 09:00 on a later day covers those whole days from midnight.
     */
    protected AbstractIncomingPriceList(@org.jetbrains.annotations.NotNull final Date dateFrom, @org.jetbrains.annotations.NotNull final Date dateTo) {
        super(DateUtils.toStartOfTheDay(dateFrom));
        setDateTo(DateUtils.toStartOfTheDay(dateTo));
    }

    /**
     * Counts the raw list, so items flagged as deleted are included. This count can therefore be
     * larger than getItems().size().
     */
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    /**
     * Проверяет прайс-лист.
     * Вызывает одноименный метод в базовом классе для проверки базовых свойств,
     * затем проверяет все не удаленные позиции.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull final ValidationInfo validationInfo) {
        // Base properties are checked first, and item errors are appended to the same
        // ValidationInfo after them.
        super.validate(validationInfo);

        // Soft-deleted items are never validated, because getItems filters them out.
        getItems().forEach(item -> item.validateItem(validationInfo));
    }

    /**
     * Коллекция зависимых объектов
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "priceList", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @ConverterProperties(createField = true, createGetter = false, createSetter = false, createConstructorArg = false)
    @org.jetbrains.annotations.NotNull
    private List<TItem> items = Lists.newArrayList();

    /**
     * @return коллекция не удаленных позиций прайс-листа
     */
    @org.jetbrains.annotations.NotNull
    public Collection<TItem> getItems() {
        // A new filtered list is built on each call. Callers get a read-only snapshot, and
        // flagging an item as deleted later does not change a snapshot already returned.
        return Collections.unmodifiableCollection(
                items.stream()
                        .filter(o -> !o.isDeleted())
                        .collect(Collectors.toList()));
    }

    /**
     * @return коллекция всех позиций прайс-листа с учетом удаленных
     */
    @org.jetbrains.annotations.NotNull
    public Collection<TItem> getAllItems() {
        // Returns the live backing list itself, so changes made through it skip the
        // updating()/update() bracket that setItems and add use.
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull final Collection<TItem> items) {
        updating();
        // The incoming collection is copied, so later changes to the caller's collection do not
        // reach this price list.
        this.items = new ArrayList<>(items);
        update();
    }

    public void add(final TItem item) {
        updating();
        // The item is appended as given. A null or already-deleted item is not rejected here.
        items.add(item);
        update();
    }
}
