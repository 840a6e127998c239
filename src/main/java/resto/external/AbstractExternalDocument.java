/*
 * Declares the persistent base for documents received from external integration systems, extended
 * by typed subclasses that supply the document type and statuses. It maps the common header:
 * incoming date, number, created and modified info, a deleted flag, store, supplier, two comments,
 * and an owned list of items sorted by item number. Header setters wrap each assignment in
 * updating() and update() from CachedEntity. The static properties let criteria queries name the
 * mapped fields.
 */
package resto.external;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Общий класс для документов, получаемых от систем внешней интеграции
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractExternalDocument<TItem extends AbstractExternalDocumentItem> extends CachedEntity
        implements CachedEntityWithItems
{
    /**
     * Property names for criteria queries; each must equal its field name below (dateIncoming,
     * documentNumber, deleted).
     */
    public static final ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");
    public static final ComparableProperty<String> DOCUMENT_NUMBER = new ComparableProperty<>("documentNumber");
    public static final Property<Boolean> DELETED_PROPERTY = new Property<>("deleted");

    /**
     * дата поступления
     */
    @DefaultNull
    @Nullable
    protected Date dateIncoming;

    /**
     * Номер документа
     */
    @DefaultNull
    @Nullable
    protected String documentNumber;

    /**
     * Stored in the dateModified and userModified columns, overriding the embedded date and user
     * columns so both OperationInfo fields fit in one table.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
        @AttributeOverride(name = "user", column = @Column(name = "userModified"))})
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;

    /**
     * Same embedding as modifiedInfo, stored in dateCreated and userCreated.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
        @AttributeOverride(name = "user", column = @Column(name = "userCreated"))})
    @DefaultNull
    @Nullable
    private OperationInfo createdInfo;

    /**
     * Флаг "удален"
     */
    @DefaultBool(false)
    private boolean deleted = false;

    /**
     * Склад
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store store;

    /**
     * Поставщик
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;

    /**
     * Mapped as a text column, like comment.
     */
    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String confirmedComment;

    /**
     * Комментарий
     */
    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String comment;

    /**
     * Позиции документа
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "document_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = AbstractExternalDocumentItem.NumComparator.class)
    protected @org.jetbrains.annotations.NotNull List<TItem> items = Lists.newArrayList();

    /**
     * (Only for inherited classes) Deserialization-only constructor.
     */
    @ConstructorWithoutArgs
    protected AbstractExternalDocument() {
    }

    /**
     * Создает новый документ с заданным Id.
     *
     * @param id  Id документа. Не может быть null.
     */
    protected AbstractExternalDocument(@org.jetbrains.annotations.NotNull Guid id) {
        // Passes the id to CachedEntity; other fields keep their defaults, with deleted false and
        // items an empty list.
        super(id);
    }

    /**
     * Тип документа
     */
    public abstract @org.jetbrains.annotations.NotNull ExternalDocumentTypeInfo getType();

    /**
     * Статусы документа, как массив перечислений, но без информации о типе этих перечислений
     */
    public abstract @org.jetbrains.annotations.NotNull List<Enum<?>> getStatusesUntyped();

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    public @Nullable Date getDateIncoming() {
        return dateIncoming;
    }

    public void setDateIncoming(@Nullable Date dateIncoming) {
        // Every header setter calls updating() before and update() after the assignment; a new
        // setter should keep the same bracketing.
        updating();
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        update();
    }

    public @Nullable String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    public @Nullable OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public @Nullable OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setCreatedInfo(@Nullable OperationInfo createdInfo) {
        updating();
        this.createdInfo = createdInfo;
        update();
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        // Only the flag changes; the document and its items stay stored.
        updating();
        this.deleted = deleted;
        this.update();
    }

    public @Nullable Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        updating();
        this.store = store;
        update();
    }

    public @Nullable User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        updating();
        this.supplier = supplier;
        update();
    }

    /**
     * Returns the live list, so changes made through it are not bracketed by updating() and
     * update().
     */
    public @org.jetbrains.annotations.NotNull List<TItem> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<TItem> items) {
        this.items = items;
    }

    /**
     * One more than the highest item num, or 1 when there are no items: nums 1, 2 and 5 give 6, so
     * gaps are not filled.
     */
    public int getNextItemNum() {
        return getItems().stream().map(AbstractExternalDocumentItem::getNum).max(Comparator.naturalOrder())
                .orElse(0) + 1;
    }

    public @Nullable String getConfirmedComment() {
        return confirmedComment;
    }

    public void setConfirmedComment(@Nullable String confirmedComment) {
        updating();
        this.confirmedComment = confirmedComment;
        update();
    }

    public @Nullable String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    @Override
    public String toStringOverride() {
        // %tF and %<tT print the date and the time of the same dateIncoming argument; a null date
        // prints null for both, and a missing createdInfo prints null for the created date.
        return String.format("%s (%s %s %s, incoming %tF %<tT, created %tF)",
                super.toStringOverride(), getType(), getDocumentNumber(), getStatusesUntyped(), getDateIncoming(),
                getCreatedInfo() == null ? null : getCreatedInfo().getDate());
    }
}
