/*
 * Cached persistent announcement with a validity window from dateFrom to an optional dateTo, a
 * priority-carrying properties object, formatted and plain text, and creation and modification
 * info. Every setter except setModifiedInfo wraps its assignment in updating() and update() from
 * CachedEntity, so changes should go through those setters. DISPLAY_ORDER ranks announcements for
 * display by priority, then by later start, then by later creation.
 */
package resto.front.announcements;

import com.google.common.base.Function;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@TableIndexes(
    @TableIndex(columnNames = {"dateTo", "dateFrom"}, clustered = true))
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class Announcement extends CachedEntity {

    // Maps an announcement to its end date for Guava helpers; the result may be null.
    public static final Function<Announcement, Date> FUNCTION_DATE_TO = announcement -> announcement.getDateTo();

    // Names the dateFrom field for property-based comparisons.
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");

    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");

    public static final int PRIORITY_MIDDLE = 50;

    // Last second of a day, 23:59:59, with no fractional part.
    public static final LocalTime END_OF_DAY = LocalTime.of(23, 59, 59);

    /**
     * Параметр для сортировки в стиле "по дате (новые)"
     */
    public static final Comparator<Announcement> DISPLAY_ORDER = (o1, o2) -> {
        // Lower priority values come first; with priorities 10 and 50, the announcement with 10 is
        // placed ahead.
        int r = Integer.compare(o1.properties.priority, o2.properties.priority);
        if (r != 0) {
            return r;
        }
        // Passing o2 before o1 reverses the order, so at equal priority an announcement that
        // starts later is placed ahead of one that starts earlier.
        r = DateUtils.DATE_NULL_LAST_ORDERING.compare(o2.dateFrom, o1.dateFrom);
        if (r != 0) {
            return r;
        }
        // Final tie-break on creation time, again with the newest first.
        return DateUtils.DATE_NULL_LAST_ORDERING.compare(o2.createdInfo.getDate(), o1.createdInfo.getDate());
    };

    @DefaultBool(false)
    private boolean deleted;

    @NotNull
    private Date dateFrom;

    @Nullable
    private Date dateTo;

    // The properties are kept in one column as serialized XML through a custom Hibernate type; the
    // field is final, so changes are made inside the object and it is never replaced.
    @Type(
        type = "resto.db.hibernate.type.XMLSerializableType",
        parameters = {
            @Parameter(name = "className", value = "Announcement"),
            @Parameter(name = "fieldName", value = "properties")
        })
    @NotNull
    private final AnnouncementProperties properties = new AnnouncementProperties();

    @Type(type = "text")
    @DefaultString("")
    @NotNull
    private String textFormatted = "";

    @Type(type = "text")
    @DefaultString("")
    @NotNull
    private String textPlain = "";

    @Embedded
    @NotNull
    private final OperationInfo createdInfo;

    @Embedded
    @Nullable
    @DefaultNull
    private OperationInfo modifiedInfo;

    public Announcement() {
        // Uses a fresh id and the operation info of the current terminal session.
        this(Guid.next(), TerminalSessionImpl.getOperationInfo());
    }

    public Announcement(Guid id, @NotNull OperationInfo createInfo) {
        super(id);
        this.createdInfo = createInfo;
        // The start date defaults to the creation date, so a new announcement is valid from the
        // moment it is created.
        dateFrom = createInfo.getDate();
    }

    public int getItemsCount() {
        // Always reports zero items.
        return 0;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.updating();
        this.deleted = isDeleted;
        update();
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @NotNull
    public LocalDateTime getDateTimeFrom() {
        return DateUtils.toLocalDateTime(dateFrom);
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.updating();
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        update();
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }


    @NotNull
    public LocalDateTime getDateTimeTo() {
        return DateUtils.toLocalDateTime(dateTo);
    }

    public void setDateTo(@Nullable Date dateTo) {
        this.updating();
        this.dateTo = DateUtils.copyDate(dateTo);
        update();
    }

    @NotNull
    public AnnouncementProperties getProperties() {
        return properties;
    }

    @NotNull
    public String getTextFormatted() {
        return textFormatted;
    }

    public void setTextFormatted(@NotNull String textFormatted) {
        this.updating();
        this.textFormatted = textFormatted;
        update();
    }

    @NotNull
    public String getTextPlain() {
        return textPlain;
    }

    public void setTextPlain(@NotNull String textPlain) {
        this.updating();
        this.textPlain = textPlain;
        update();
    }

    @NotNull
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        // Assigns directly, without the updating()/update() pair that the other setters use.
        this.modifiedInfo = modifiedInfo;
    }

    @Override
    protected String toStringOverride() {
        // Combines the base description, the plain text shortened to at most 20 characters and the
        // properties; for example, a 30-character text becomes its first 17 characters followed by
        // "...".
        return String.format("%s \"%s\" {%s}",
            super.toStringOverride(),
            StringUtils.abbreviate(getTextPlain(), 20),
            getProperties());
    }

}
