/*
 * Holds the shared state of a keyed timetable row: a period from dateFrom to an optional dateTo,
 * plus creation and modification stamps stored as embedded columns. Subclasses supply the key. The
 * base class turns the period into an interval, a query criterion, validation and a readable
 * string. Every setter wraps its assignment in updating() and update() from CachedEntity, so each
 * change goes through that pair.
 */
package resto.back.timetable;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

/**
 * Базовый класс для создания таблиц типа <Ключ - Дата> -> Значение.
 * См. также {@linkplain IntervalCriteria}
 * 
 * @param <Key> тип поля "ключ" рассматриваемой таблицы
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractKeyedTimeTableItem<Key> extends CachedEntity implements KeyedTimeTableItem<Key> {
    

    /**
     * Set by the public constructors. dateTo may stay null, which toStringOverride allows for.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * The overrides map the embedded date and user to separate column names, so this stamp and
     * modifiedInfo don't share columns.
     */
    @Embedded
    @AttributeOverrides({ @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
        @AttributeOverride(name = "user", column = @Column(name = "userCreated")) })
    @DefaultNull
    private OperationInfo createdInfo;

    @Embedded
    @AttributeOverrides({ @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
        @AttributeOverride(name = "user", column = @Column(name = "userModified")) })
    @DefaultNull
    private OperationInfo modifiedInfo;
    

    protected AbstractKeyedTimeTableItem() {}
    
    protected AbstractKeyedTimeTableItem(Date applyingDate) {
        this(Guid.next(), applyingDate);
    }
    
    /**
     * Sets dateFrom through DateUtils.copyDate and takes the creation stamp from
     * TerminalSessionImpl.getOperationInfo(). dateTo and the modification stamp start out null.
     */
    protected AbstractKeyedTimeTableItem(Guid id, @NotNull Date applyingDate) {
        super(id);
        this.dateFrom = DateUtils.copyDate(applyingDate);
        this.createdInfo = TerminalSessionImpl.getOperationInfo();
    }
    

    public void setDateFrom(@NotNull Date dateFrom) {
        updating();
        this.dateFrom = DateUtils.copyDate(dateFrom);
        update();
    }

    public void setDateTo(@NotNull Date dateTo) {
        updating();
        this.dateTo = DateUtils.copyDate(dateTo);
        update();
    }

    /**
     * Stores the earlier of getDateToLimit() and the requested date. With the default MAX_DATE
     * limit the request is kept as is. A subclass returning an earlier limit L gets L stored
     * whenever the request lies after L.
     */
    public void extendDateTo(@NotNull final Date newDateTo) {
        setDateTo(Ordering.natural().<Date> min(getDateToLimit(), newDateTo));
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    /**
     * This is the cap applied by extendDateTo, and subclasses may override it.
     */
    @NotNull
    public Date getDateToLimit() {
        return DateUtils.MAX_DATE;
    }
    
    @NotNull
    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    /**
     * Includes dateFrom itself. How dateTo, or a null dateTo, bounds the range is decided by
     * IntervalCriteria.
     */
    public IntervalCriteria<Date> getDateCriteria() {
        return IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
    }


    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createInfo) {
        updating();
        this.createdInfo = createInfo;
        update();
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }
    
    public void setModifiedInfo(OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }
    
    /**
     * Возвращает значение ключа
     */
    public abstract Key getKey();
    
    /**
     * Hands out the single shared FUNCTION_KEY instance, retyped through a raw unchecked cast
     * instead of creating a function per key type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <Key> Function<KeyedTimeTableItem<Key>, Key> getKeyFunction() {
        return (Function<KeyedTimeTableItem<Key>, Key>) (Function) FUNCTION_KEY;
    }

    @Override
    public void validate(@NotNull ValidationInfo validationInfo) {
        TimeTableItem.validateDates(this, validationInfo);
    }

    /**
     * Appends the key and the period in DATETIME_FORMAT after the parent text, e.g. "... K [from,
     * ]" for an item without dateTo. Each missing date leaves its side empty.
     */
    @Override
    protected String toStringOverride() {
        StringBuilder s = new StringBuilder(super.toStringOverride());
        s.append(' ').append(getKey()).append(" [");
        if (getDateFrom() != null) {
            s.append(DateUtils.format(DateUtils.DATETIME_FORMAT, getDateFrom()));
        }
        s.append(", ");
        if (getDateTo() != null) {
            s.append(DateUtils.format(DateUtils.DATETIME_FORMAT, getDateTo()));
        }
        s.append(']');
        return s.toString();
    }
}
