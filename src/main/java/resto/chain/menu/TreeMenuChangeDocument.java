/*
 * Keeps a menu-change document whose items each name a product, a size, a price and inclusion
 * flags for a set of departments. Processing expands every item into one PriceListItem per
 * department and writes these into the shared PriceListTable from the document's start date.
 * onBeforeUserSave runs a chain of checks before handing over to the base class: same-day
 * conflicts, the accounting period and schedule overlaps, backdating, forbidden rounding products,
 * per-category price consistency and permission. Processing, reprocessing and undo all skip
 * departments whose recorded call-center revision has already reached this document's revision.
 * processSaveOrUpdate refreshes the derived department sets and summary text before persisting,
 * and the nested loader decides which documents are loaded, unloaded and how large ones are
 * rewritten.
 */
package resto.chain.menu;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.ProcessableDocument;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.TaxCategory;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTableItem;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.DateBeforePeriodStartException;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerAbstractDataReplicator;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationContext;
import resto.validate.ValidationInfo;
import resto.validate.ValidationWarning;

/**
 * The document is its own timetable key, placed on a timeline by dateFrom (stored in the inherited
 * dateIncoming) and dateTo. Caching goes through the nested loader named in RootCachedEntity.
 */
@Entity
@RootCachedEntity(loader = TreeMenuChangeDocument.TreeMenuChangeDocumentLoader.class)
@Access(AccessType.FIELD)
public class TreeMenuChangeDocument
        extends ProcessableDocument<TreeMenuChangeDocumentItem>
        implements KeyedTimeTableItem<TreeMenuChangeDocument> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Caps how many overlapping department/product keys are taken from each conflicting document
     * in assertNoDocumentWithSameDate, so one very large document cannot flood the error text.
     */
    private static final int MAX_LINES_IN_LOG = 50;
    /**
     * Passed to CollectionsUtil.abbreviate to limit the department names in the technical message
     * of the same-date check.
     */
    private static final int MAX_SPAM = 10;
    /**
     * Caps the distinct "name(num)" entries in documentSummary. A document with 80 distinct
     * products keeps only the first 50 in item order.
     */
    private static final int MAX_PRODUCTS_IN_DOCUMENT_SUMMARY = 50;

    /**
     * Union of all items' departments, stored by updateDepartments on every save. getDepartments
     * itself always recomputes from items, so this field reflects the state at the last save.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocument"),
            @Parameter(name = "fieldName", value = "departments")})
    private Set<DepartmentEntity> departments = new HashSet<>();

    /**
     * Departments of items that add something to the menu, recomputed on save by
     * updateIncludedDepartments and exposed only as a read-only view.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocument"),
            @Parameter(name = "fieldName", value = "includedDepartments")})
    private Set<DepartmentEntity> includedDepartments = new HashSet<>();

    /**
     * Comma-separated "name(num)" list rebuilt on every save. It is never null and is empty for a
     * document with no items.
     */
    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "text")
    private String documentSummary = "";

    @Nullable
    @DefaultNull
    private String shortName;

    /**
     * Owned items: cascade ALL plus DELETE_ORPHAN means that an item dropped from this list, as
     * mergeItems does, has its row deleted on save. Loaded items are sorted by num through
     * NumComparator.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @OneToMany(cascade = {CascadeType.ALL}, mappedBy = "document", fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    private List<TreeMenuChangeDocumentItem> items = new ArrayList<>();

    /**
     * Boxed and may be null. Processing checks it with Boolean.TRUE.equals, so null acts like
     * false there, but areDocumentHeadersEqual treats null and FALSE as different.
     */
    @DefaultBool(false)
    private Boolean deletePreviousMenu;

    /**
     * Null means unscheduled. A non-null schedule turns on the overlap check in
     * assertNoScheduleIntersections and makes doProcess refuse deletePreviousMenu.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocument"),
            @Parameter(name = "fieldName", value = "schedule")})
    @DefaultNull
    private PeriodScheduleInfo schedule;

    /**
     * End of validity, shown minus one day by formatInclusiveDate, so it is treated as exclusive.
     * The initializer sets it to DateUtils.MAX_DATE, so a new document stays open-ended until
     * setDateTo or extendDateTo narrows it.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo;

    {
        // Instance initializers run for every constructor, including the protected no-arg one used
        // for loading, before persisted values are assigned.
        this.dateTo = DateUtils.MAX_DATE;
    }

    /**
     * Конструктор для загрузки из БД.
     */
    protected TreeMenuChangeDocument() {
    }

    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull String documentNumber,
                                  @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(documentNumber, appliedFromDate);
    }

    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull Guid id,
                                  @org.jetbrains.annotations.NotNull String documentNumber,
                                  @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(id, documentNumber, appliedFromDate);
    }

    @Override
    public AbstractDocumentListRecord createRecord() {
        // This document type has no list record, so any caller asking for one gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Order matters: conflict checks run first, then backdating, item content and permission
     * checks. The base class runs last, only after all of these pass, and any failure throws and
     * aborts the save.
     */
    @Override
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDocument, @Nullable DocumentStatus newStatus) {
        // Same-day and schedule conflicts are checked only when the save moves the document to
        // PROCESSED, so drafts may freely overlap.
        if (newStatus == DocumentStatus.PROCESSED) {
            assertNoDocumentWithSameDate();
            assertIsInPeriodAndHaveNoScheduleIntersections((TreeMenuChangeDocument) oldDocument);
        }

        // Backdating is checked when processing, on a first save, or when touching an already
        // processed document. Resaving an existing unprocessed draft that stays unprocessed skips
        // it.
        if (newStatus == DocumentStatus.PROCESSED ||
                oldDocument == null ||
                oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            assertNoChangesBeforeToday((TreeMenuChangeDocument)oldDocument);
        }

        // Item content rules hold for every save, whatever the status change.
        assertItemsWithoutCategoryAndRoundingDownService();

        assertProcessTreeMenuChangeDocumentsPermission(oldDocument, newStatus);

        super.onBeforeUserSave(oldDocument, newStatus);
    }

    /**
     * Rejects the two predefined rounding products by id. For each item, the categories flagged
     * true in includeForCategories must have a price, and those flagged false must have none.
     * Categories missing from includeForCategories are not checked here, even if they carry a
     * price.
     */
    private void assertItemsWithoutCategoryAndRoundingDownService() {
        for (TreeMenuChangeDocumentItem item : getItems()) {
            Product product = item.getProduct();
            if (Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()) ||
                    Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
                throw DisplayableException
                        .message(RestoServerErrors.TreeMenuChangeDocument_RoundingServiceFeeException)
                        .format("Rounding down service included in menu: %s", product);
            }

            // Example: flags {A=true, B=false} with prices {A} passes; prices {A, B} fails on B;
            // prices {} fails on A.
            item.getIncludeForCategories().forEach((category, flag) -> {
                String categoryName = category.getName();
                if (flag) {
                    if (!item.getPricesForCategories().containsKey(category)) {
                        throw DisplayableException
                                .message(RestoServerErrors.TreeMenuChangeDocument_CategoryWithoutPriceException, product, categoryName)
                                .format("Item included in menu but price for category is not set: item %s, category %s", product, categoryName);
                    }
                }  else if (item.getPricesForCategories().containsKey(category)) {
                    throw DisplayableException
                            .message(RestoServerErrors.TreeMenuChangeDocument_PriceWithoutCategoryException, product, categoryName)
                            .format("Item is not included in menu but price for category is set: item %s, category %s", product, categoryName);
                }
            });
        }
    }

    /**
     * Requires CAN_PROCESS_MENU_ORDERS when processing, or when saving over a document that was
     * already processed. The check is skipped when TerminalSessionImpl.getUserSafe() returns null.
     */
    private static void assertProcessTreeMenuChangeDocumentsPermission(
        @Nullable Document<?> oldDocument, @Nullable DocumentStatus newStatus) {

        if ((newStatus == DocumentStatus.PROCESSED ||
            oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED) &&
            TerminalSessionImpl.getUserSafe() != null) {

            PermissionHelper.checkPermission(Permission.CAN_PROCESS_MENU_ORDERS);
        }
    }

    /**
     * If dateFrom lies in the open period, only schedule overlaps are checked. Outside it, a new
     * document goes to em.assertDateInPeriod. An existing document may be resaved outside the
     * period, but a changed header or item set also requires both the old and the new dateFrom to
     * pass against the period start.
     */
    private void assertIsInPeriodAndHaveNoScheduleIntersections(@Nullable TreeMenuChangeDocument oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.isInPeriod(getDateFrom())) {
            assertNoScheduleIntersections();
        } else {
            if (oldDocument == null) {
                em.assertDateInPeriod(getDateFrom());
            } else {
                // Cannot save old or modified document outside period, if its dateFrom/dateTo,
                // any of items, any of departments are changed.
                Date periodStart = DateUtils.max(em.getPeriodStartDate(), em.getClientPeriodStartDate());
                // An unchanged resave skips the dateFrom checks. Judging by its exception type,
                // assertDate rejects a date lying before the limit it is given.
                if (!areDocumentHeadersEqual(oldDocument) || !areItemCollectionsEquivalent(oldDocument)) {
                    DateBeforePeriodStartException.assertDate("client", periodStart, oldDocument.getDateFrom(), oldDocument,
                            RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                            oldDocument.getDocumentNumber(), DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()));
                    DateBeforePeriodStartException.assertDate("client", periodStart, getDateFrom(), this,
                            RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                            getDocumentNumber(), DateUtils.DATE_FORMAT.format(getDateFrom()));
                }
                // This document's dateTo is checked on every resave outside the period, changed or
                // not; the message shows the old document's number and start.
                DateBeforePeriodStartException.assertDate("client", periodStart, getDateTo(), oldDocument,
                        RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod,
                        oldDocument.getDocumentNumber(), DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()));
            }
        }
    }


    /**
     * Runs only for scheduled documents and only when the caller's validation context enables
     * warnings. The items are expanded per department and looked up in the table at dateFrom in
     * CURRENT_EXCLUDING mode. Any hit becomes one sorted line per conflicting pair in a
     * TimeTableIntersectionException.
     */
    private void assertNoScheduleIntersections() {
        ValidationContext validationContext = ServiceMethodCaller.getValidationContext();
        if (getSchedule() != null && validationContext.isEnableWarnings()) {
            Collection<PriceListItem> newPriceListItems = itemsToPriceListItems();

            Map<PriceListItem, Collection<PriceListItem>> conflicts = PriceListTable.getInstance()
                    .findConflictingItems(ConflictAwareTimeTable.SearchMode.CURRENT_EXCLUDING, getDateFrom(), newPriceListItems);

            if (!conflicts.isEmpty()) {
                List<String> details = new ArrayList<>();

                // count is raised once per new item, after all its conflicts are added, and the
                // loop breaks when it passes 100. So at most 101 new items contribute lines, each
                // with all its existing conflicts.
                int count = 0;
                for (Map.Entry<PriceListItem, Collection<PriceListItem>> conflictEntry : conflicts.entrySet()) {
                    PriceListItem newItem = conflictEntry.getKey();

                    for (PriceListItem existingItem : conflictEntry.getValue()) {
                        StringBuilder detail = new StringBuilder();
                        // Only the chain edition prefixes lines with the department name, since
                        // other editions work with a single department.
                        if (EditionManager.getInstance().current().isChain()) {
                            detail.append(newItem.getDepartment().getName()).append(": ");
                        }

                        PeriodScheduleInfo oldSchedule = existingItem.getSchedule();
                        PeriodScheduleInfo newSchedule = newItem.getSchedule();

                        // Both sides of a schedule conflict must carry a schedule. A missing one
                        // is a hard RestoException, not a user warning.
                        if (oldSchedule == null) {
                            throw RestoException.format("Document was not scheduled: %s, for item key %s",
                                    this, newItem.getKey());
                        }
                        if (newSchedule == null) {
                            throw RestoException.format("Document was not scheduled: %s, for item key %s",
                                    this, newItem.getKey());
                        }

                        detail.append(
                                LocalizationUtil.getMessage(
                                        RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionItem,
                                        newItem.getProduct().getName(),
                                        newItem.getProduct().getNum(),
                                        existingItem.getDocumentNumber(),
                                        DateUtils.DATE_FORMAT.format(existingItem.getDateFrom()),
                                        DateUtils.DATE_FORMAT.format(existingItem.getDateTo()),
                                        newSchedule.formatShort(),
                                        oldSchedule.formatShort()));

                        details.add(detail.toString());
                    }
                    if (++count > 100) {
                        break;
                    }
                }

                // Sorting makes the text independent of the order the conflict map returns and, in
                // the chain edition, groups lines by department prefix.
                Collections.sort(details);

                String message = LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionDescription) + "\n"
                        + LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionHeader) + "\n"
                        + Joiner.on("\n").join(details);

                throw new TimeTableIntersectionException(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionCaption, true, message);
            }
        }
    }

    /**
     * Can be switched off by suppressing TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST. Otherwise a
     * new or changed document may not start before today, and the exclusive end date of both old
     * and new must not lie before tomorrow, so the last valid day is today or later.
     */
    private void assertNoChangesBeforeToday(@Nullable TreeMenuChangeDocument oldDocument) {
        ValidationContext validationCtx = ServiceMethodCaller.getValidationContext();

        if (validationCtx.getSuppressWarnings().contains(ValidationWarning.TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST)) {
            return;
        }

        // Both bounds are midnights: today's start and the next day's start, used as the
        // exclusive-end limit.
        Date today = DateUtils.toStartOfTheDay(new Date());
        Date tomorrow = DateUtils.toStartOfTheNextDay(today);

        // A changed document is one whose headers or item set differ from the old one; only a
        // change forces the start date checks.
        boolean oldDocumentChanged = oldDocument != null &&
                (!areDocumentHeadersEqual(oldDocument) || !areItemCollectionsEquivalent(oldDocument));

        if (oldDocumentChanged) {
            DateBeforePeriodStartException.assertDate("today", today, oldDocument.getDateFrom(), oldDocument,
                    RestoServerErrors.MenuChange_cannot_save_backdated,
                    getDocumentNumber(),
                    DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                    DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                    DateUtils.DATE_FORMAT.format(today));
        }
        // A new document, or a changed one, must start today or later; an unchanged resave may
        // keep a start in the past.
        if (oldDocument == null || oldDocumentChanged) {
            DateBeforePeriodStartException.assertDate("today", today, getDateFrom(), this,
                    RestoServerErrors.MenuChange_cannot_save_backdated,
                    getDocumentNumber(),
                    DateUtils.DATE_FORMAT.format(getDateFrom()),
                    DateUtils.DATE_FORMAT.format(getDateFrom()),
                    DateUtils.DATE_FORMAT.format(today));
        }

        // Checked even for an unchanged resave, so a processed document whose validity has already
        // ended cannot be saved again.
        if (oldDocument != null) {
            DateBeforePeriodStartException.assertDate("tomorrow", tomorrow, oldDocument.getDateTo(), oldDocument,
                    RestoServerErrors.MenuChange_cannot_save_backdated,
                    oldDocument.getDocumentNumber(),
                    DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()),
                    formatInclusiveDate(oldDocument.getDateTo()),
                    formatInclusiveDate(tomorrow));
        }
        // Example: with tomorrow at midnight starting day D+1, a dateTo at D+1 (last day D)
        // passes, while a dateTo at D (last day D-1) is rejected. The message shows both as
        // inclusive days.
        DateBeforePeriodStartException.assertDate("tomorrow", tomorrow, getDateTo(), this,
                RestoServerErrors.MenuChange_cannot_save_backdated,
                getDocumentNumber(),
                DateUtils.DATE_FORMAT.format(getDateFrom()),
                formatInclusiveDate(getDateTo()),
                formatInclusiveDate(tomorrow));
    }

    /**
     * Turns an exclusive end into the last valid day for messages: an end at the midnight starting
     * day D prints as day D minus one.
     */
    private static String formatInclusiveDate(@org.jetbrains.annotations.NotNull Date date) {
        Date inclusiveDate = DateUtils.toDate(DateUtils.toLocalDate(date).minusDays(1));
        return DateUtils.DATE_FORMAT.format(inclusiveDate);
    }

    /**
     * Inserts one PriceListItem per item and department, all starting at dateIncoming, skipping
     * departments whose call-center revision already covers this document.
     */
    @Override
    protected void doProcess() {
        Collection<PriceListItem> newPriceListItems = itemsToPriceListItems();

        Map<Guid, Integer> lastRevisions =
                RestoServiceLocator.get(ServerAbstractDataReplicator.class).getCallCenterLastRevisionsByDepartment();

        // Вставляем состояние на начало действия документа
        for (PriceListItem newItem : newPriceListItems) {
            if (shouldProcessItemsForDepartment(lastRevisions, newItem.getDepartment().getId())) {
                PriceListTable.getInstance().insertItem(newItem, true);
            }
        }

        // Отменяем действовавшие ранее позиции меню в отделах документа
        if (Boolean.TRUE.equals(deletePreviousMenu)) {
            if (schedule != null) {
                throw RestoException.format("Cannot delete previous menu for scheduled document: %s", this);
            }

            Set<DepartmentEntity> documentDepartments = getDepartments().stream()
                    .filter(dep -> shouldProcessItemsForDepartment(lastRevisions, dep.getId()))
                    .collect(Collectors.toSet());

            // The strict before() test leaves out entries starting exactly at dateIncoming, such
            // as the ones this method just inserted.
            Map<PriceListItemKey, PriceListItem> priceListItems = PriceListTable.getInstance().getAllByDate(getDateIncoming());
            for (PriceListItem item : priceListItems.values()) {
                if (item.getDateFrom().before(getDateIncoming()) && !item.isScheduled() &&
                        documentDepartments.contains(item.getDepartment())) {
                    // The copy has the same department, product and size as the entry it cancels,
                    // with including set to false.
                    PriceListItem cancellingItem = newCancellingPriceListItem(item);
                    PriceListTable.getInstance().insertItem(cancellingItem, true);
                }
            }
        }
    }

    /**
     * Reconciles the table item by item against the saved version instead of undoing and redoing
     * everything. Existing entries of this document are updated or deleted, and keys with no
     * existing entry are then inserted or skipped. Each step is subject to the revision filter.
     */
    @Override
    protected void doReprocess(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The period check on dateTo is skipped while a forced load of this class is running.
        if (!AllEntityLoaders.isForceLoadClass(TreeMenuChangeDocument.class)) {
            em.assertDateInPeriod(dateTo);
        }

        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);

        //Items of oldDocument.
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> oldDocumentItems =
                ((TreeMenuChangeDocument) oldDocument).itemsToPriceListItemKeysMap();

        //This document is new (current)
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> newDocumentItems = itemsToPriceListItemKeysMap();

        Map<Guid, Integer> lastRevisions =
                RestoServiceLocator.get(ServerAbstractDataReplicator.class).getCallCenterLastRevisionsByDepartment();

        // Copied into a list so that updates and deletions made in the loop do not act on the
        // collection being iterated.
        Collection<PriceListItem> existingItems = Lists.newArrayList(dao.getBy(this));
        for (PriceListItem existingItem : existingItems) {
            if (!shouldProcessItemsForDepartment(lastRevisions, existingItem.getDepartment().getId())) {
                continue;
            }

            PriceListItemKey key = existingItem.getKey();

            //Does the new document have this key in items list?
            if (newDocumentItems.containsKey(key)) {
                // Reusing the id and created info makes insertOrUpdateItem rewrite the same entry
                // instead of adding a second one.
                PriceListItem newItem = newPriceListItem(newDocumentItems.get(key), key.getDepartment());
                //Copy id and created info from old item.
                newItem.setId(existingItem.getId());
                newItem.setCreatedInfo(existingItem.getCreatedInfo());
                //This key is handled here and must not be inserted again below.
                newDocumentItems.remove(key);
                //Updating item
                table.insertOrUpdateItem(newItem, true);
            } else {
                //Remove outdated item.
                table.deleteItem(existingItem.getId(), false);
            }
        }

        //Now only items without a loaded PriceListItem remain in newDocumentItems.
        for (PriceListItemKey key : newDocumentItems.keySet()) {
            if (!shouldProcessItemsForDepartment(lastRevisions, key.getDepartment().getId())) {
                continue;
            }

            TreeMenuChangeDocumentItem newDocumentItem = newDocumentItems.get(key);
            TreeMenuChangeDocumentItem oldDocumentItem = oldDocumentItems.get(key);

            // Three cases for a key with no table entry: new to the document, so it is inserted;
            // unchanged from the old item, so it is left alone and only logged at debug level; or
            // changed, so it is inserted with a warning.
            if (oldDocumentItem == null) {
                //A new price list item whose key is not found in the old document items is being added
                PriceListItem newItem = newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            } else if (areItemsEquivalent(newDocumentItem, oldDocumentItem)) {
                //Document item is the same as in the old document - skip it.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not updating PriceListItem for document's item before period start [%tF]: %s %s",
                            em.getPeriodStartDate(),
                            this, newDocumentItem));
                }
            } else {
                //Document item differs from the old document - insert it.
                LOG.warn.format("Attempt to update document item may fail: no corresponding PriceListItem loaded. Period start: [%tF], document: %s, new item: %s, old item: %s",
                        em.getPeriodStartDate(),
                        this, newDocumentItem, oldDocumentItem);
                PriceListItem newItem = newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            }
        }
    }

    /**
     * Item-by-item reprocessing is allowed only when neither the new nor the old version has
     * deletePreviousMenu set to TRUE and the headers, including the schedule, are equal.
     */
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        return !Boolean.TRUE.equals(getDeletePreviousMenu()) &&
                !Boolean.TRUE.equals(((TreeMenuChangeDocument)oldDocument).getDeletePreviousMenu()) &&
                areDocumentHeadersEqual(oldDocument);
    }

    /**
     * Adds deletePreviousMenu and schedule to the base header comparison. Objects.equals makes
     * null and FALSE count as different.
     */
    @Override
    protected boolean areDocumentHeadersEqual(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;
        return super.areDocumentHeadersEqual(that) &&
                java.util.Objects.equals(getDeletePreviousMenu(), that.getDeletePreviousMenu()) &&
                java.util.Objects.equals(getSchedule(), that.getSchedule());
    }

    /**
     * Compares every field that feeds a PriceListItem. num is not compared, so renumbering alone
     * leaves items equivalent. Prices go through DecimalUtils.areEqual rather than
     * BigDecimal.equals.
     */
    @Override
    protected boolean areItemsEquivalent(TreeMenuChangeDocumentItem newItem, TreeMenuChangeDocumentItem oldItem) {
        return java.util.Objects.equals(newItem.getDepartments(), oldItem.getDepartments()) &&
                java.util.Objects.equals(newItem.getProduct(), oldItem.getProduct()) &&
                java.util.Objects.equals(newItem.getProductSize(), oldItem.getProductSize()) &&
                java.util.Objects.equals(newItem.isIncluding(), oldItem.isIncluding()) &&
                DecimalUtils.areEqual(newItem.getNewPrice(), oldItem.getNewPrice()) &&
                java.util.Objects.equals(newItem.getTaxCategory(), oldItem.getTaxCategory()) &&
                java.util.Objects.equals(newItem.getCookingPlaceType(), oldItem.getCookingPlaceType()) &&
                java.util.Objects.equals(newItem.isDishOfDay(), oldItem.isDishOfDay()) &&
                java.util.Objects.equals(newItem.isFlyerProgram(), oldItem.isFlyerProgram()) &&
                java.util.Objects.equals(newItem.getPricesForCategories(), oldItem.getPricesForCategories()) &&
                java.util.Objects.equals(newItem.getIncludeForCategories(), oldItem.getIncludeForCategories());
    }

    /**
     * Size is compared first as a cheap exit. Items are then indexed by item key, the key sets
     * must match, and each pair must be equivalent.
     */
    protected boolean areItemCollectionsEquivalent(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;

        if (getItems().size() != that.getItems().size()) {
            return false;
        }

        // Guava's uniqueIndex throws IllegalArgumentException if two items share a key, so
        // duplicate keys fail here rather than returning false.
        Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> newItems = Maps.uniqueIndex(getItems(),
                TreeMenuChangeDocumentItem::getKey);
        Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> oldItems = Maps.uniqueIndex(that.getItems(),
                TreeMenuChangeDocumentItem::getKey);

        if (!newItems.keySet().equals(oldItems.keySet())) {
            return false;
        }

        return newItems.entrySet().stream().allMatch(newEntry -> {
            TreeMenuChangeDocumentItem newItem = newEntry.getValue();
            TreeMenuChangeDocumentItem oldItem = oldItems.get(newEntry.getKey());
            return areItemsEquivalent(newItem, oldItem);
        });
    }

    @Override
    protected void processSaveOrUpdate() {
        // Outside the chain edition, items with no department get the RMS hierarchy's department.
        // This must happen before updateDepartments and updateIncludedDepartments, which read the
        // items' departments.
        if (!EditionManager.INSTANCE.current().isChain()) {
            DepartmentEntity rmsDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();
            for (TreeMenuChangeDocumentItem item : getItems()) {
                item.setDepartmentIfNull(rmsDepartment);
            }
        }
        updateDepartments();
        updateIncludedDepartments();
        updateDocumentSummary();

        super.processSaveOrUpdate();
    }

    /**
     * Every entry starts at this document's dateIncoming; the department argument chooses which of
     * the item's departments the entry belongs to.
     */
    private PriceListItem newPriceListItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item,
                                           @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        return new PriceListItem(this, this.getDateIncoming(),
                department, item.getProduct(), item.getProductSize(), item.getNewPrice(), item.isIncluding(),
                item.getPricesForCategories(), item.getIncludeForCategories(), item.getTaxCategory(),
                item.isDishOfDay(), item.isFlyerProgram());
    }

    /**
     * Keeps the old entry's price, category maps, tax and flags, but sets including to false.
     */
    private PriceListItem newCancellingPriceListItem(PriceListItem item) {
        return new PriceListItem(this, this.getDateIncoming(),
                item.getDepartment(), item.getProduct(), item.getProductSize(), item.getPrice(), false,
                item.getPricesForCategories(), item.getIncludeForCategories(), item.getTaxCategory(),
                item.isDishOfDay(), item.isFlyerProgram());
    }

    /**
     * Removes every table entry created by this document, except in departments whose call-center
     * revision already covers it.
     */
    @Override
    protected void doUndoProcess() {
        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);

        Map<Guid, Integer> lastRevisions =
            RestoServiceLocator.get(ServerAbstractDataReplicator.class).getCallCenterLastRevisionsByDepartment();

        for (PriceListItem item : Lists.newArrayList(dao.getBy(this))) {
            if (shouldProcessItemsForDepartment(lastRevisions, item.getDepartment().getId())) {
                table.deleteItem(item.getId(), false);
            }
        }
    }

    /**
     * Departments with no recorded revision are always processed. Otherwise the document's
     * revision must be strictly greater: with a last revision of 40, revision 41 is processed and
     * revision 40 is skipped.
     */
    private boolean shouldProcessItemsForDepartment(@org.jetbrains.annotations.NotNull Map<Guid, Integer> lastRevisionsByDepartment,
                                                    @org.jetbrains.annotations.NotNull Guid departmentId) {
        Integer lastRevision = lastRevisionsByDepartment.get(departmentId);

        return (lastRevision == null) || (this.getRevision() > lastRevision);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.MENU_CHANGE;
    }

    @Override
    protected List<TreeMenuChangeDocumentItem> getModifiableItems() {
        // Returns the live list, so changes through it alter the persisted items directly.
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item) {
        // The item is appended exactly as given; this overload assigns no number.
        items.add(item);
    }

    /**
     * Добавление позиции в документ со стандартным размером продукта.
     */
    @SuppressWarnings("SameParameterValue")
    public TreeMenuChangeDocumentItem addItem(Set<DepartmentEntity> departments, Product product,
                                              BigDecimal newPrice, CookingPlaceType cookingPlaceType, boolean including) {
        // Uses the default product size.
        return addItem(departments, product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, newPrice, cookingPlaceType, including);
    }

    /**
     * Добавление позиции в документ без налоговой категории.
     */
    @SuppressWarnings("SameParameterValue")
    public TreeMenuChangeDocumentItem addItem(
        @org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, BigDecimal newPrice, CookingPlaceType cookingPlaceType, boolean including
    ) {
        // A disabled tax category holding null means no tax category is set.
        return addItem(departments, product, productSize, newPrice, CachedSwitchable.disabled((TaxCategory) null), cookingPlaceType, including);
    }

    /**
     * Добавление позиции в документ.
     */
    @SuppressWarnings("SameParameterValue")
    public TreeMenuChangeDocumentItem addItem(
            @org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, BigDecimal newPrice,
            @org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory, CookingPlaceType cookingPlaceType, boolean including
    ) {

        // Numbering starts at 1 and follows the list size: with three items, the new one gets num
        // 4.
        TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(this, items.size() + 1, departments, product, productSize);
        item.setCookingPlaceType(cookingPlaceType);
        item.setNewPrice(newPrice);
        item.setTaxCategory(taxCategory);
        item.setIncluding(including);
        items.add(item);
        return item;
    }

    /**
     * Производит объединение ценовых действий одинакового качества по разным департаментам в один ценовой пункт.
     */
    public void mergeItems() {
        // Groups items that match on every field except departments.
        mergeItems(TreeMenuChangeDocumentItem.AllFieldsExcludeDepartmentKey::new);
    }

    /**
     * Sorts by num, groups by classifier in first-seen order, gives the first item of each group
     * the union of the group's departments and drops the rest. Groups are renumbered from 0.
     * Example: 1(A,X), 2(B,X), 3(A,Y) becomes A with num 0 and {X,Y}, then B with num 1; item 3 is
     * removed.
     */
    public <TKey extends TreeMenuChangeDocumentItemMerged> void mergeItems(Function<TreeMenuChangeDocumentItem, TKey> classifier) {
        Map<TKey, List<TreeMenuChangeDocumentItem>> identicalItemsMap = items.stream()
                .sorted(Comparator.comparingInt(TreeMenuChangeDocumentItem::getNum))
                .collect(Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.toList()));

        Set<TreeMenuChangeDocumentItem> itemsToRemove = new HashSet<>();
        int num = 0;
        for (List<TreeMenuChangeDocumentItem> identicalItems : identicalItemsMap.values()) {
            if (identicalItems.size() > 1) {
                identicalItems.get(0).setNum(num++);
                identicalItems.get(0).setDepartments(identicalItems.stream()
                        .flatMap(item -> item.getDepartments().stream())
                        .collect(Collectors.toSet()));
                itemsToRemove.addAll(identicalItems.subList(1, identicalItems.size()));
            } else {
                // Every group holds at least one item, so a group that is not larger than one
                // holds exactly one.
                Iterables.getOnlyElement(identicalItems).setNum(num++);
            }
        }
        items.removeAll(itemsToRemove);
    }

    @Override
    public AbstractDocument<TreeMenuChangeDocumentItem> duplicate(String newDocumentNumber) {
        TreeMenuChangeDocument document = (TreeMenuChangeDocument)super.duplicate(newDocumentNumber);
        // Without the TAXCATEGORY_IN_PRICECHANGEORDER module, the copy's items lose their tax
        // categories.
        if (!LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue())) {
            for (TreeMenuChangeDocumentItem item : document.getItems()) {
                item.setTaxCategory(CachedSwitchable.<TaxCategory>disabled(null));
            }
        }
        return document;
    }

    private void updateDepartments() {
        departments = getDepartments();
    }

    private void updateIncludedDepartments() {
        // && binds tighter than ||. An item counts when it is including, or when both its category
        // include map and its category price map are non-empty. An item that is not including and
        // has only category prices does not count.
        includedDepartments = items.stream()
                .filter(item -> item.isIncluding() || !item.getIncludeForCategories().isEmpty() && !item.getPricesForCategories().isEmpty())
                .flatMap(item -> item.getDepartments().stream())
                .collect(Collectors.toSet());
    }

    private void updateDocumentSummary() {
        // distinct works on the formatted text, so several sizes of one product give a single
        // entry.
        documentSummary = items.stream()
                .map(item -> String.format("%s(%s)", item.getProduct().getName(), item.getProduct().getNum()))
                .distinct()
                .limit(MAX_PRODUCTS_IN_DOCUMENT_SUMMARY)
                .collect(Collectors.joining(", "));
    }


    @org.jetbrains.annotations.NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Builds a new set from the items on every call.
        return items.stream().flatMap(item -> item.getDepartments().stream()).collect(Collectors.toSet());
    }

    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getIncludedDepartments() {
        return Collections.unmodifiableSet(includedDepartments);
    }

    @org.jetbrains.annotations.NotNull
    public String getDocumentSummary() {
        return documentSummary;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    public void setShortName(@Nullable String shortName) {
        this.shortName = shortName;
    }

    public Boolean getDeletePreviousMenu() {
        return deletePreviousMenu;
    }

    public void setDeletePreviousMenu(Boolean deletePreviousMenu) {
        this.deletePreviousMenu = deletePreviousMenu;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleInfo schedule) {
        this.schedule = schedule;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateFrom() {
        // dateFrom is kept in the inherited dateIncoming field rather than in a field of its own.
        return dateIncoming;
    }

    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        // Storing a copy means later changes to the caller's Date object do not move the document.
        this.dateIncoming = DateUtils.copyDateNotNull(dateFrom);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateTo() {
        return dateTo;

    }

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    @Override
    public void extendDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        // getDateToLimit returns getDateTo, so this picks the earlier of the current and requested
        // ends and can only keep or shorten it. From MAX_DATE a request for X gives X, and a later
        // request for a date after X leaves X.
        setDateTo(Ordering.natural().min(getDateToLimit(), newDateTo));
    }

    @SuppressWarnings("deprecation")
    @org.jetbrains.annotations.NotNull
    @Deprecated
    @Override
    public DateInterval getDateInterval() {
        return new DateInterval(this.dateIncoming, this.dateTo);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public OperationInfo getCreatedInfo() {
        return new OperationInfo(this.getDateCreated(), this.getUserCreated());
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public OperationInfo getModifiedInfo() {
        return new OperationInfo(this.getDateModified(), this.getUserModified());
    }

    public boolean isScheduled() {
        // A document counts as scheduled exactly when its schedule is non-null.
        return getSchedule() != null;
    }

    @Deprecated
    @Override
    public TreeMenuChangeDocument getKey() {
        // The document is its own timetable key.
        return this;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        return getDateTo();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // After the date checks, each item is expanded into one key per department. Keys seen more
        // than once are collected and reported as one error. Three items sharing a key put it into
        // the multiset twice. Each item also validates itself.
        TimeTableItem.validateDates(this, info);

        Set<PriceListItemKey> uniqueKeys = new HashSet<>(items.size());
        Multiset<PriceListItemKey> duplicates = HashMultiset.create();

        for (TreeMenuChangeDocumentItem item : items) {
            for (DepartmentEntity department : item.getDepartments()) {
                PriceListItemKey key = item.getPriceListItemKey(department);

                if (!uniqueKeys.add(key)) {
                    duplicates.add(key);
                }
            }

            item.validate(info);
        }

        if (!duplicates.isEmpty()) {
            info.error(String.format("Multiple items with the same key found: %s", duplicates));
        }
    }

    /**
     * Looks only at cached documents that are processed, have another id, the same business day
     * and an equal schedule. With deletePreviousMenu set, any such document fails at once.
     * Otherwise department/product overlaps, ignoring size, are collected and reported per
     * department.
     */
    public void assertNoDocumentWithSameDate() {
        AsyncEntityManager entityManager = RestoServiceLocator.get(AsyncEntityManager.class);
        Collection<TreeMenuChangeDocument> documents = entityManager.getAllCached(TreeMenuChangeDocument.class);

        Map<DepartmentEntity, Set<Product>> departmentToProducts = new HashMap<>();
        Set<PriceListItemKey> newDocumentKeys = itemsToPriceListItemKeysIgnoringSize();

        for (TreeMenuChangeDocument oldDocument : documents) {
            if (!oldDocument.getId().equals(getId()) &&
                    oldDocument.getBizDay().equals(getBizDay()) &&
                    Objects.equals(oldDocument.getSchedule(), getSchedule()) &&
                    oldDocument.getStatus() == DocumentStatus.PROCESSED) {
                if (Boolean.TRUE.equals(deletePreviousMenu)) {
                    throw DisplayableException
                            .message(RestoServerErrors.ErrorMenuChangeDocAlreadyExists)
                            .messageBody(oldDocument.getDocumentNumber())
                            .cause(null);
                }

                // Пересечение позиций документов (без учёта размера продукта)
                Set<PriceListItemKey> oldDocumentKeys = oldDocument.itemsToPriceListItemKeysIgnoringSize();
                // retainAll may change this set safely, because
                // itemsToPriceListItemKeysIgnoringSize builds a new HashSet on each call.
                oldDocumentKeys.retainAll(newDocumentKeys);
                oldDocumentKeys.stream()
                        .limit(MAX_LINES_IN_LOG)
                        .forEach(key -> departmentToProducts
                                .computeIfAbsent(key.getDepartment(), unused -> new HashSet<>())
                                .add(key.getProduct()));
            }
        }

        if (!departmentToProducts.isEmpty()) {
            // One body line per department, such as "Dept: product1, product2".
            String errors = departmentToProducts.entrySet().stream()
                    .map(entry -> {
                        String prefix = entry.getKey().getName() + ": ";
                        return entry.getValue().stream()
                                .map(LocalizableNamePersistedEntity::getName)
                                .collect(Collectors.joining(", ", prefix, ""));
                    })
                    .collect(Collectors.joining("\n"));

            List<String> departmentNames = departmentToProducts.keySet().stream()
                    .map(CorporatedEntity::getName)
                    .collect(Collectors.toList());

            throw DisplayableException
                    .message(RestoServerErrors.MenuChange_exists_for_departmentdate,
                            departmentNames, DateUtils.DATE_FORMATTER.format(getBizDay()))
                    .messageBody(errors)
                    .format("There are one or more another processed documents on %tF which define prices for: %s",
                            DateUtils.toDate(getBizDay()),
                            CollectionsUtil.abbreviate(MAX_SPAM, departmentToProducts.keySet()));
        }
    }

    @org.jetbrains.annotations.NotNull
    private Collection<PriceListItem> itemsToPriceListItems() {
        // An item with three departments yields three entries, all with the same product, size,
        // price and flags.
        List<PriceListItem> result = new ArrayList<>();
        for (TreeMenuChangeDocumentItem item : items) {
            item.getDepartments().forEach(dep -> result.add(newPriceListItem(item, dep)));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    private Set<PriceListItemKey> itemsToPriceListItemKeysIgnoringSize() {
        Set<PriceListItemKey> result = new HashSet<>();
        for (TreeMenuChangeDocumentItem item : items) {
            item.getDepartments().forEach(dep -> result.add(item.getPriceListItemKeyIgnoringSize(dep)));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Map<PriceListItemKey, TreeMenuChangeDocumentItem> itemsToPriceListItemKeysMap() {
        // For the same key, a later item replaces an earlier one; validate reports such duplicates
        // as errors.
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> result = new HashMap<>();
        for (TreeMenuChangeDocumentItem item : items) {
            item.getDepartments().stream()
                    .map(item::getPriceListItemKey)
                    .forEach(key -> result.put(key, item));
        }
        return result;
    }

    public static class TreeMenuChangeDocumentLoader extends TimestampedEntityLoader<TreeMenuChangeDocument> {

        protected TreeMenuChangeDocumentLoader() {
            super(TreeMenuChangeDocument.class, TimeTableItem.DATE_TO, TimeTableItem::getDateTo, true, false);
        }

        @org.jetbrains.annotations.NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // загружаем только документы не старше заданного в настройках числа дней
            int daysBeforeToday = RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset();
            // A non-negative offset restricts loading further to documents starting on or after
            // the later of today minus offset days and the interval start. With offset 30,
            // documents starting more than 30 days ago are not loaded. A negative offset keeps
            // only the base criterion.
            if (daysBeforeToday >= 0) {
                Date startDay = DateUtils.toDate(LocalDate.now().minusDays(daysBeforeToday));
                startDay = DateUtils.max(startDay, dateInterval.getDateFrom());

                Criterion loadCriterion = AbstractDocument.DATE_INCOMING.greaterOrEquals(startDay);
                Criterion criterion = HibernateUtil.and(super.createFilterCriterion(dateInterval), loadCriterion);

                return criterion;
            } else {
                Criterion criterion = super.createFilterCriterion(dateInterval);

                return criterion;
            }
        }

        @Override
        public boolean canBeUnloaded(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity,
                                     @org.jetbrains.annotations.NotNull Date periodStartDate) {
            // Anything the base loader allows to unload is unloaded first.
            if (super.canBeUnloaded(entity, periodStartDate)) {
                return true;
            }

            // документы старше заданного в настройках числа дней можно выгрузить
            int daysBeforeToday = RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset();
            // With a non-negative offset, documents starting before the later of today minus
            // offset days and the period start may be unloaded; with a negative offset this rule
            // unloads nothing.
            if (daysBeforeToday >= 0) {
                Date startDay = DateUtils.toDate(LocalDate.now().minusDays(daysBeforeToday));
                startDay = DateUtils.max(startDay, periodStartDate);

                return entity.getDateIncoming().before(startDay);
            } else {
                return false;
            }
        }

        public boolean isPreloadRequired() {
            // Preloading is required exactly when the day offset is non-negative.
            return RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset() >= 0;
        }

        @org.jetbrains.annotations.NotNull
        @Override
        public RevisionIncrementMode getRevisionIncrementMode(
                @org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity,
                ByValue<TreeMenuChangeDocument> backup,
                @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero
        ) {
            // Every change to this document asks for a revision update, whatever the backup and
            // revision maps hold.
            return RevisionIncrementMode.NEED_UPDATE;
        }

        @Override
        public void update(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity) {
            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            int threshold = properties.getFlushDeleteAndSaveOnUpdateThreshold();
            // Documents with more items than the configured threshold are deleted and saved again
            // instead of being updated in place. With a threshold of 1000, a 1500-item document is
            // rewritten this way.
            if (entity.getItemsCount() > threshold) {
                LOG.debug.format("TreeMenuChangeDocument will be updated via delete + save operation. Total number of items exceed threshold. Items: %d, threshold: %d, document: %s",
                        entity.getItemsCount(), threshold, entity);
                delete(entity);
                save(entity);
            } else {
                super.update(entity);
            }
        }
    }

}
