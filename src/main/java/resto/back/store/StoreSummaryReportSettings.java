/*
 * Holds one saved configuration of the store operations summary report: its localizable name and
 * comment, the grouping and filter that decide which operations are shown and how they are
 * grouped, the custom column captions, and who last changed it. Reports defined in code are made
 * through createDefault, which fills a fresh filter and grouping from the given collections and
 * marks the result as a default report with a system name. Comment changes are wrapped in
 * updating() and update() calls; the grouping, filter and caption setters simply replace the
 * field.
 */
package resto.back.store;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.reports.StoreDataDirection;
import resto.back.reports.store_operations.StoreOperationsColumnNames;
import resto.back.reports.store_operations.StoreOperationsDetalization;
import resto.back.reports.store_operations.StoreOperationsReportFilter;
import resto.back.reports.store_operations.StoreOperationsReportGrouping;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"columnCaptions"})
public class StoreSummaryReportSettings extends LocalizableNamePersistedEntity {

    // Stays false unless set; createDefault is the only place in this class that sets it to true.
    @DefaultBool(false)
    private boolean defaultReport;

    /**
     * Пользователь, который последний раз менял настройки отчета
     */
    @DefaultNull
    private User lastUpdateUser = null;

    /**
     * Системное имя для отчетов, которые генерирутся в коде, а не через редактирование через веб.
     */
    @DefaultNull
    @Nullable
    private String systemName;

    // Non-null after the public constructor, and getCommentLocal dereferences it without a check.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue comment;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private StoreOperationsReportGrouping grouping;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private StoreOperationsReportFilter filter;

    // Starts as an empty EnumMap keyed by report column; a column with no entry has no custom
    // caption here.
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<StoreOperationsColumnNames, String> columnCaptions = new EnumMap<>(StoreOperationsColumnNames.class);

    @ConstructorWithoutArgs
    protected StoreSummaryReportSettings() {
        // Leaves comment, grouping and filter null despite their not-null annotations, so
        // getCommentLocal would throw a NullPointerException until comment is filled in.
        super();
        this.comment = null;
        this.grouping = null;
        this.filter = null;
    }

    public StoreSummaryReportSettings(final Guid guid,
                                      final LocalizedMessages localizableName,
                                      final LocalizedMessages localizableComment,
                                      @org.jetbrains.annotations.NotNull final StoreOperationsReportGrouping grouping,
                                      @org.jetbrains.annotations.NotNull final StoreOperationsReportFilter filter) {
        super(guid, localizableName);

        // Stores a new LocalizableValue built from the messages rather than the messages object
        // itself.
        this.comment = new LocalizableValue(localizableComment);
        this.grouping = grouping;
        this.filter = filter;
    }

    public boolean isDefaultReport() {
        return defaultReport;
    }

    public void setDefaultReport(final boolean defaultReport) {
        this.defaultReport = defaultReport;
    }

    public User getLastUpdateUser() {
        return lastUpdateUser;
    }

    public void setLastUpdateUser(final User lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    public String getCommentLocal() {
        return comment.getValue();
    }


    // The new value is built from the argument instead of keeping the caller's instance, and the
    // replacement is wrapped in updating() and update().
    public void setComment(@org.jetbrains.annotations.NotNull final LocalizableValue comment) {
        updating();
        this.comment = new LocalizableValue(comment);
        update();
    }

    // Changes the custom value of the existing comment in place rather than replacing it; null is
    // accepted and passed through.
    public void setCommentLocal(@Nullable final String comment) {
        updating();
        this.comment.setCustomValue(comment);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public StoreOperationsReportGrouping getGrouping() {
        return grouping;
    }

    public void setGrouping(@org.jetbrains.annotations.NotNull final StoreOperationsReportGrouping grouping) {
        this.grouping = grouping;
    }

    @org.jetbrains.annotations.NotNull
    public StoreOperationsReportFilter getFilter() {
        return filter;
    }

    public void setFilter(@org.jetbrains.annotations.NotNull final StoreOperationsReportFilter filter) {
        this.filter = filter;
    }

    // Builds an empty filter and grouping, copies the given transaction types and detalizations
    // into them, and wraps them in settings marked as a default report with a system name.
    public static StoreSummaryReportSettings createDefault(final Guid guid,
                                                           @NonNls final String systemName,
                                                           @org.jetbrains.annotations.NotNull final LocalizedMessages nameResourceId,
                                                           @org.jetbrains.annotations.NotNull final LocalizedMessages descriptionResourceId,
                                                           final Collection<StoreOperationsDetalization> detalizations,
                                                           final Collection<TransactionType> transactionTypes,
                                                           final StoreDataDirection dataDirection) {
        final StoreOperationsReportFilter filter = new StoreOperationsReportFilter();
        // Collection.addAll throws a NullPointerException on a null collection, so
        // transactionTypes and detalizations must not be null.
        filter.getTransactionTypes().addAll(transactionTypes);
        filter.setDataDirection(dataDirection);

        final StoreOperationsReportGrouping grouping = new StoreOperationsReportGrouping();
        grouping.getDetalizations().addAll(detalizations);

        final StoreSummaryReportSettings summaryReportSettings = new StoreSummaryReportSettings(guid, nameResourceId, descriptionResourceId, grouping, filter);
        // Set directly because the class has no setter for systemName.
        summaryReportSettings.systemName = systemName;
        summaryReportSettings.setDefaultReport(true);

        return summaryReportSettings;
    }

    @org.jetbrains.annotations.NotNull
    public Map<StoreOperationsColumnNames, String> getColumnCaptions() {
        // Returns the map held by this entity, so changes made by the caller act on these settings
        // directly.
        return columnCaptions;
    }

    public void setColumnCaptions(@org.jetbrains.annotations.NotNull final Map<StoreOperationsColumnNames, String> columnCaptions) {
        // Keeps the given map as is, so it need not be an EnumMap afterwards.
        this.columnCaptions = columnCaptions;
    }
}
