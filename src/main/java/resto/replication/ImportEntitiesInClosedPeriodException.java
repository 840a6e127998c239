/*
 * Defines the exception raised when replicated entities are imported into a closed period; it
 * carries the entities that may already be in the database, the item sale events with discounts,
 * and a logger for whoever catches it. The static buildMessagePair walks a sorted map from each
 * importing entity to its existing counterpart and builds two parallel texts: a localized one for
 * the user and a plain English one for logs. Each entry is dispatched by runtime type to a pair of
 * formatters, one per output. A null existing value is rendered as an invalid-references or
 * "inconsistent state in DB" marker.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.documents.Document;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.sales.ItemSaleEvent;
import resto.back.timetable.TimeTableItem;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessagesImpl;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Исключение которое выбрасывается при попытке импорта сущностей, которые есть в репликате, в закрытом периоде
 */
public class ImportEntitiesInClosedPeriodException extends RestoException {
    /**
     * Threshold for truncating the message; because of the post-increment check below, up to
     * MAX_COUNT + 2 entries are printed before "...".
     */
    private static final int MAX_COUNT = 15;

    /**
     * Kept only to be handed out by getLogger; nothing in this class writes to it.
     */
    private final RestoLogger logger;

    /**
     * The constructor stores these references as given, so the getters return the very collections
     * the thrower passed in.
     */
    private final Collection<CachedEntity> dbMightContainInClosedPeriod;
    private final Collection<ItemSaleEvent> iseWithDiscounts;

    /**
     * @param dbMightContainInClosedPeriod - список импортируемых документов, которые могут содержаться в таблицах БД
     * @param iseWithDiscounts - список продаж со скидками
     * @param logger - не null, логгер
     */
    public ImportEntitiesInClosedPeriodException(@NotNull RestoLogger logger,
                                                 @NotNull Collection<CachedEntity> dbMightContainInClosedPeriod,
                                                 @NotNull Collection<ItemSaleEvent> iseWithDiscounts) {
        // The message counts come from the collections' sizes at construction time; later changes
        // to the same collections do not update the message text.
        super(Err.RMS_42393_1, null, "Strict check %d entities in db and %d itemSaleEvents with discounts",
                dbMightContainInClosedPeriod.size(), iseWithDiscounts.size());
        this.logger = logger;
        this.dbMightContainInClosedPeriod = dbMightContainInClosedPeriod;
        this.iseWithDiscounts = iseWithDiscounts;
    }

    /**
     * На вход приходит отсортированный Map: импортируемая сущность -> существующая.
     * @return {сообщение для пользователя, сообщение для логов}
     */
    public static Pair<String, String> buildMessagePair(Map<CachedEntity, CachedEntity> sorted) {
        // Two builders are filled in lockstep, so entry i of the user text always matches entry i
        // of the log text.
        StringBuilder displayableSb = new StringBuilder();
        StringBuilder logsSb = new StringBuilder();
        
        int count = 0;

        // Entries come out in the map's own iteration order, so the caller must pass an ordered
        // map (for example a sorted one) for a stable listing.
        for (Map.Entry<CachedEntity, CachedEntity> entry : sorted.entrySet()) {

            final CachedEntity importing = entry.getKey();
            final CachedEntity existing = entry.getValue();

            // A newline goes before every entry except the first, so neither text starts or ends
            // with a blank line.
            if (count != 0) {
                displayableSb.append("\n");
                logsSb.append("\n");
            }

            // The first matching instanceof wins. The existing value is cast to the same type as
            // the importing one, so the map must pair entities of the same type or hold null.
            if (importing instanceof AccountingTransaction) {
                displayableSb.append(formatDisplayableAt((AccountingTransaction) importing, (AccountingTransaction) existing));
                logsSb.append(formatAt((AccountingTransaction) importing, (AccountingTransaction) existing));
            } else if (importing instanceof Document) {
                displayableSb.append(formatDisplayableDocument((Document) importing, (Document) existing));
                logsSb.append(formatDocument((Document) importing, (Document) existing));
            } else if (importing instanceof EmployeeAttendanceEntry) {
                // EmployeeAttendanceEntry is passed where EmployeeIntervalEntry is declared, so it
                // must be assignable to that type for this to compile.
                displayableSb.append(formatDisplayableAttendance((EmployeeAttendanceEntry) importing, (EmployeeAttendanceEntry) existing));
                logsSb.append(formatAttendance((EmployeeAttendanceEntry) importing, (EmployeeAttendanceEntry) existing));
            } else if (importing instanceof TimeTableItem) {
                displayableSb.append(formatDisplayableTimeTableItem((TimeTableItem) importing, (TimeTableItem) existing));
                logsSb.append(formatTimeTableItem((TimeTableItem) importing, (TimeTableItem) existing));
            } else {
                // Any other entity type falls back to the generic formatter, which uses the class
                // name, the id and, where available, the loader's date.
                displayableSb.append(formatDisplayableCachedEntity(importing, existing));
                logsSb.append(formatCachedEntity(importing, existing));
            }
            // count is compared before it is incremented: entry 1 is checked with 0, and the test
            // first holds on entry 17 (16 > 15). If the map has more than 15 entries, both texts
            // stop after 17 entries and end with "...".
            if (count++ > MAX_COUNT && sorted.size() > MAX_COUNT) {
                return Pair.create(displayableSb.append("\n...").toString(),
                        logsSb.append("\n...").toString());
            }
        }
        // Reached when the map has 15 or fewer entries, or when the loop never hit the cutoff; an
        // empty map yields two empty strings.
        return Pair.create(displayableSb.toString(), logsSb.toString());
    }

    /**
     * The localized name comes from the transaction type's enum resource id, and the number and
     * date pairs reuse the document number/date template for both sides.
     */
    private static String formatDisplayableAt(@NotNull AccountingTransaction importing, @Nullable AccountingTransaction existing) {
        // Assumes importing.getType() is non-null, since its resource id is looked up
        // unconditionally.
        String name = LocalizationUtil.getMessage(new LocalizedMessagesImpl(LocalizationUtil.getEnumNameResId(importing.getType())));
        String existingString = existing == null ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) :
                LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, existing.getNum(), DateUtils.DATETIME_FORMAT.format(existing.getDate()));
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingAccountingTransaction,
                name, importing.getId(), LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming,
                        importing.getNum(), DateUtils.DATETIME_FORMAT.format(importing.getDate())),
                existingString);
    }

    /**
     * Mirrors formatDisplayableAt, but reads getDocumentNumber and getDateIncoming and uses the
     * ImportingExistingDocument template.
     */
    private static String formatDisplayableDocument(@NotNull Document<?> importing, @Nullable Document<?> existing) {
        String name = LocalizationUtil.getMessage(new LocalizedMessagesImpl(LocalizationUtil.getEnumNameResId(importing.getType())));
        String existingString = existing == null ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) :
                LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, existing.getDocumentNumber(), DateUtils.DATETIME_FORMAT.format(existing.getDateIncoming()));
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingDocument,
                name, importing.getId(), LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming,
                        importing.getDocumentNumber(), DateUtils.DATETIME_FORMAT.format(importing.getDateIncoming())),
                existingString);
    }

    /**
     * The interval is rendered as "since:<from> until:<to>", using localized labels and full
     * date-time formatting for both ends.
     */
    private static String formatDisplayableAttendance(@NotNull EmployeeIntervalEntry importing, @Nullable EmployeeIntervalEntry existing) {
        String existingString = existing == null ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) :
            String.format("%s:%s %s:%s",
                LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE), DateUtils.DATETIME_FORMAT.format(existing.getDateFrom()),
                LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL), DateUtils.DATETIME_FORMAT.format(existing.getDateTo()));
        // Dereferences importing.getEmployee(), so an importing entry without an employee fails
        // here with a NullPointerException.
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingAttendance,
                importing.getEmployee().getName(), importing.getId(),
                String.format("%s:%s %s:%s",
                        LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE), DateUtils.DATETIME_FORMAT.format(importing.getDateFrom()),
                        LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL), DateUtils.DATETIME_FORMAT.format(importing.getDateTo())),
                existingString);
    }

    /**
     * Uses DATE_FORMAT rather than DATETIME_FORMAT, so only the calendar dates of dateFrom and
     * dateTo appear.
     */
    private static String formatDisplayableTimeTableItem(@NotNull TimeTableItem importing, @Nullable TimeTableItem existing) {
        final Guid id = importing.getId();
        String existingString = existing == null ?
                LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) :
                LocalizationUtil.getMessage(RestoServerErrors.TimeTableItemDateFromCachingDate,
                        DateUtils.DATE_FORMAT.format(existing.getDateFrom()), DateUtils.DATE_FORMAT.format(existing.getDateTo()));
        String importingString = LocalizationUtil.getMessage(RestoServerErrors.TimeTableItemDateFromCachingDate,
                DateUtils.DATE_FORMAT.format(importing.getDateFrom()), DateUtils.DATE_FORMAT.format(importing.getDateTo()));
        // Uses the generic cached-entity template, with the simple class name as the type label.
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingCachedEntity,
                importing.getClass().getSimpleName(), id, importingString, existingString);
    }

    /**
     * Both dates start as the "not cached by date" text and are replaced only when the entity's
     * loader is timestamped.
     */
    private static String formatDisplayableCachedEntity(@NotNull CachedEntity importing, @Nullable CachedEntity existing) {
        String importingDate = LocalizationUtil.getMessage(RestoServerErrors.EntityNoCachingByDate);
        String existingDate = LocalizationUtil.getMessage(RestoServerErrors.EntityNoCachingByDate);
        // The loader is looked up by the importing entity's runtime class and reused for the
        // existing one, so both must share that loader's date function.
        final CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(importing.getClass());
        if (loader instanceof TimestampedEntityLoader) {
            final Function<CachedEntity, Date> dateFunction = ((TimestampedEntityLoader) loader).getDateFunction();
            importingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(importing));
            if (existing != null) {
                existingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(existing));
            }
        }
        // A null existing value overrides existingDate with the invalid-references text, even when
        // a date function was found.
        String existingString = existing == null ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) : existingDate;
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingCachedEntity,
                importing.getClass().getSimpleName(), importing.getId(), importingDate, existingString);
    }

    /**
     * Log variant, in plain English and not localized. The importing date goes through
     * String.format's default Date rendering, while the existing date uses DATETIME_FORMAT.
     */
    private static String formatAt(@NotNull AccountingTransaction importing, @Nullable AccountingTransaction existing) {
        String existingString = existing == null ? "inconsistent state in DB" :
                String.format("\u2116%s, from %s", existing.getNum(), DateUtils.DATETIME_FORMAT.format(existing.getDate()));
        return String.format("%s[%s] importing: \u2116%s, from %s, existing: %s.",
                importing.getClass().getSimpleName(), importing.getId(), importing.getNum(), importing.getDate(), existingString);
    }

    private static String formatDocument(@NotNull Document<?> importing, @Nullable Document<?> existing) {
        // Relies on the entities' own toString for all detail.
        return String.format("importing: %s, existing: %s.", importing, existing == null ? "inconsistent state in DB" : existing);
    }

    private static String formatAttendance(@NotNull EmployeeIntervalEntry importing, @Nullable EmployeeIntervalEntry existing) {
        return String.format("importing: %s, existing: %s.", importing, existing == null ? "inconsistent state in DB" : existing);
    }

    private static String formatTimeTableItem(@NotNull TimeTableItem importing, @Nullable TimeTableItem existing) {
        final Guid id = importing.getId();
        String existingString = existing == null ?
            "inconsistent state in DB" : String.format("from %s, caching date %s", existing.getDateFrom(), existing.getDateTo());
        String importingString = String.format("from %s, caching date %s", importing.getDateFrom(), importing.getDateTo());
        return String.format("%s[%s] importing: %s, existing: %s.", importing.getClass().getSimpleName(), id, importingString, existingString);

    }

    /**
     * Log twin of formatDisplayableCachedEntity, with English literals in place of localized
     * messages and the same loader-based date lookup.
     */
    private static String formatCachedEntity(@NotNull CachedEntity importing, @Nullable CachedEntity existing) {
        String importingDate = "not cached by date";
        String existingDate = "not cached by date";
        final CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(importing.getClass());
        if (loader instanceof TimestampedEntityLoader) {
            final Function<CachedEntity, Date> dateFunction = ((TimestampedEntityLoader) loader).getDateFunction();
            importingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(importing));
            if (existing != null) {
                existingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(existing));
            }
        }
        String existingString = existing == null ? "inconsistent state in DB" : existingDate;
        return String.format("%s[%s] importing: %s, existing: %s.",
                importing.getClass().getSimpleName(),
                importing.getId(),
                importingDate, existingString);
    }

    /**
     * Lets the catcher log with the logger chosen by the thrower.
     */
    public RestoLogger getLogger() {
        return logger;
    }

    public Collection<CachedEntity> getDbMightContainInClosedPeriod() {
        return dbMightContainInClosedPeriod;
    }

    /**
     * Sale events with discounts, counted in the exception message but never shown by
     * buildMessagePair.
     */
    public Collection<ItemSaleEvent> getIseWithDiscounts() {
        return iseWithDiscounts;
    }
}
