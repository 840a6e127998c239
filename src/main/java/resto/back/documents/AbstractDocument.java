/*
 * Base class for persisted documents that carry a number, an incoming date, a status, a comment, a
 * conception and created/modified audit info over a list of items. Subclasses supply the items
 * through getModifiableItems. Field setters wrap each change between the updating() and update()
 * calls inherited from CachedEntity. Saving runs through saveWithStatus: the user/date overload
 * finds the stored version, fills the audit info, then sets the new status, runs
 * processSaveOrUpdate and mergeSaveOrUpdate, and ends with doPostSaveActions. onBeforeUserSave is
 * a separate chain of server checks for user saves, and it ends by firing a status-change event.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.ManualOrAutomaticDocument;
import resto.caller.OperationInfo;
import resto.caller.WithOperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.config.Conception;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.TypesUtil;
import resto.db.Updatable;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.Property;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * Field access means persistence reads the fields directly, so derived getters such as
 * getDateCreated play no part in the mapping. The clustered index orders rows by incoming date,
 * then by document number.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes( {
        @TableIndex(columnNames = {"dateIncoming", "documentNumber"}, clustered = true)
})
@Sparse
@FrontSourceEntity
public abstract class AbstractDocument<T extends DocumentItem> extends CachedEntity implements CachedEntityWithItems, Document<T>, WithOperationInfo {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    // The string must match the field name dateIncoming exactly, because queries built from this
    // property address the mapped field by that name.
    public static final ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Date dateIncoming;
    public static final ComparableProperty<String> DOCUMENT_NUMBER = new ComparableProperty<>("documentNumber");
    // Method-reference adapter for Guava collection transforms that need the number of each
    // document.
    public static final Function<AbstractDocument<?>, String> FUNCTION_DOCUMENT_NUMBER = AbstractDocument::getDocumentNumber;
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected String documentNumber;
    // Embedded pair stored as the dateModified/userModified columns; the whole object is null
    // until audit info is first set.
    @Embedded
    @AttributeOverrides( {
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;
    // Embedded pair stored as the dateCreated/userCreated columns; tryLoadDocumentFromDb treats a
    // non-null user or date here as a sign the document was saved before.
    @Embedded
    @AttributeOverrides( {
            @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    @Nullable
    private OperationInfo createdInfo;
    // Fresh instances start as NEW; changes normally go through saveWithStatus rather than
    // setStatus alone.
    protected DocumentStatus status = DocumentStatus.NEW;
    public static final EnumProperty<DocumentStatus> STATUS = new EnumProperty<>("status");
    @DefaultNull
    @Nullable
    protected String comment;
    public static final Property<String> COMMENT = new Property<>("comment");

    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Conception conception;
    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    // A nullable Boolean, so three states are possible; getDisableUserSaving treats null the same
    // as false.
    @DefaultNull
    @Updatable
    @Nullable
    private Boolean disableUserSaving;


    // Leaves both required fields null, so their not-null annotations only hold once these fields
    // are filled in.
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs
    protected AbstractDocument() {
        this.documentNumber = null;
        this.dateIncoming = null;
    }

    protected AbstractDocument(@org.jetbrains.annotations.NotNull final Guid id, @org.jetbrains.annotations.NotNull String documentNumber, @org.jetbrains.annotations.NotNull final Date dateIncoming) {
        super(id);
        this.documentNumber = documentNumber;
        // Stores a copy of the caller's Date, so later mutation of the argument does not change
        // the document.
        this.dateIncoming = DateUtils.copyDateNotNull(dateIncoming);
    }

    // Returns 0 when the subclass list is null; getItems, clearItems and removeItem do not make
    // this null check.
    public int getItemsCount() {
        return getModifiableItems() == null ? 0 : getModifiableItems().size();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    // No equality check here, unlike setDateIncoming, so the updating()/update() pair always runs.
    @Override
    public void setDocumentNumber(@org.jetbrains.annotations.NotNull final String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    @Override
    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable final Conception conception) {
        updating();
        this.conception = conception;
        update();
    }

    /**
     * @return Если документ только по одному отделению
     */
    @Nullable
    public DepartmentEntity getSingleDepartment() {
        // Returns null when the collection is null, is empty, or holds two or more departments;
        // only exactly one department yields a value.
        final Collection<DepartmentEntity> departments = getDepartments();
        //если документ по одному отделению
        return departments != null && departments.size() == 1 ? Iterables.getOnlyElement(departments) : null;
    }

    // Created info keeps existing values: first the stored version's values, or this instance's
    // own values when there is no stored version, and only then the given user and date. Modified
    // info works the other way round: the given values win, and the current ones are the fallback.
    // For example, a stored document created by U1 at D1 and saved by U2 at D2 ends up with
    // created (D1, U1) and modified (D2, U2). A brand-new document gets (D2, U2) for both.
    protected void setModifiedOrCreatedInfo(@Nullable AbstractDocument<?> oldDocument, @Nullable User modifiedUser, @Nullable Date date) {
        OperationInfo newCreatedInfo;
        if (oldDocument != null) {
            final Date oldCreatedInfoDate = CollectionsUtil.firstNotNull(oldDocument.getDateCreated(), date);
            final User oldCreatedInfoUser = CollectionsUtil.firstNotNull(oldDocument.getUserCreated(), modifiedUser);
            newCreatedInfo = new OperationInfo(oldCreatedInfoDate, oldCreatedInfoUser);
        } else {
            final Date oldCreatedInfoDate = CollectionsUtil.firstNotNull(getDateCreated(), date);
            final User oldCreatedInfoUser = CollectionsUtil.firstNotNull(getUserCreated(), modifiedUser);
            newCreatedInfo = new OperationInfo(oldCreatedInfoDate, oldCreatedInfoUser);
        }

        setCreatedInfo(newCreatedInfo);

        final Date modifiedInfoDate = CollectionsUtil.firstNotNull(date, getDateModified());
        final User modifiedInfoUser = CollectionsUtil.firstNotNull(modifiedUser, getUserModified());
        setModifiedInfo(new OperationInfo(modifiedInfoDate, modifiedInfoUser));
    }

    /**
     * Вызывается на сервере при удалении документов пользователем
     */
    @Override
    public void markDeleted(final User user, final Date date) {
        // Goes through the full save pipeline, so post-save checks and audit info apply to a
        // deletion as well.
        saveWithStatus(DocumentStatus.DELETED, user, date);
    }

    public void unmarkDeleted(final User user, final Date date) {
        // Restores NEW regardless of the status held before deletion, so a processed document
        // comes back unprocessed.
        saveWithStatus(DocumentStatus.NEW, user, date);
    }

    // Flattens the document into a list row; the deleted and processed flags are derived from
    // status, and audit columns stay null when the matching info is absent.
    public AbstractDocumentListRecord createRecord() {
        final AbstractDocumentListRecord record = new AbstractDocumentListRecord();
        record.setDocumentID(getId());
        record.setDateModified(this.modifiedInfo != null ? this.modifiedInfo.getDate() : null);
        record.setUserModified(this.modifiedInfo != null ? this.modifiedInfo.getUser() : null);
        record.setDateCreated(this.createdInfo != null ? this.createdInfo.getDate() : null);
        record.setUserCreated(this.createdInfo != null ? this.createdInfo.getUser() : null);
        record.setDeleted(getStatus() == DocumentStatus.DELETED);
        record.setNumber(documentNumber);
        record.setProcessed(getStatus() == DocumentStatus.PROCESSED);
        record.setType(getType());
        record.setConception(getConception());
        record.setDate(dateIncoming);
        record.setComment(getComment());
        return record;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateIncoming() {
        return dateIncoming;
    }

    /**
     * Возвращает бизнес-день документа
     */
    @org.jetbrains.annotations.NotNull
    public LocalDate getBizDay() {
        // The business day is just the calendar date of dateIncoming, as converted by DateUtils.
        return DateUtils.toLocalDate(dateIncoming);
    }

    public ZonedDateTime getDateTimeIncoming() {
        return DateUtils.toZonedDateTime(dateIncoming);
    }

    public void setDateIncoming(@org.jetbrains.annotations.NotNull Date newDateIncoming) {
        // When the date is unchanged, the method skips updating()/update() entirely, so no change
        // is recorded.
        if (!DateUtils.areEqual(dateIncoming, newDateIncoming)) {
            updating();
            dateIncoming = DateUtils.copyDateNotNull(newDateIncoming);
            update();
        }
    }

    @SuppressWarnings({"unchecked", "OverridableMethodCallDuringObjectConstruction"})
    public AbstractDocument<T> duplicate(String newDocumentNumber) {
        // Deep clone through XMLConverter, using the by-value cutoff strategy for referenced
        // cached entities; the clone keeps the original's items until they are renumbered below.
        AbstractDocument<T> newDocument = XMLConverter.INSTANCE.deepClone(this, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), true, false);
        newDocument.setDocumentNumber(newDocumentNumber);
        // Items are first sorted by their current number, so the new numbering follows the old
        // order. The counter advances only on kept items, so the numbers stay gap-free. For
        // example, items numbered 3, 1, 2 where number 2 is rejected become 1 and 2. The loop
        // iterates a copy, so removing from the backing list inside it does not disturb iteration.
        if (newDocument.getModifiableItems() != null) {
            int itemNumber = 1;
            final List<T> items = Lists.newArrayList(newDocument.getModifiableItems());
            Collections.sort(items, DocumentItem.NUM_COMPARATOR);
            for (final T item : items) {
                if (newDocument.updateDuplicatedItem(item, itemNumber)) {
                    itemNumber++;
                } else {
                    newDocument.getModifiableItems().remove(item);
                }

            }
        }
        // Set after the items are handled, so a duplicate of a processed or deleted document
        // always starts as NEW.
        newDocument.setStatus(DocumentStatus.NEW);
        return newDocument;
    }

    /**
     * Пытается обновить позицию документа при дублировании документа.
     * Возвращает true, если обновление удалось, false иначе.
     * Если обновление неуспешно, клонированная позиция будет удалена.
     */
    protected boolean updateDuplicatedItem(final T item, final int itemNumber) {
        // The default keeps every item and only renumbers it; a subclass returns false to drop an
        // item from the duplicate.
        item.setNum(itemNumber);
        return true;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public List<T> getItems() {
        // Read-only view over the subclass list; it reflects later changes made through
        // getModifiableItems, clearItems or removeItem.
        return Collections.unmodifiableList(getModifiableItems());
    }

    // Backing list owned by the subclass; clearItems, removeItem and duplicate mutate it directly.
    protected abstract List<T> getModifiableItems();

    public void clearItems() {
        getModifiableItems().clear();
    }

    @Override
    public void removeItem(T item) {
        getModifiableItems().remove(item);
    }

    /*
     *  Status
     */
    @Override
    public DocumentStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(final DocumentStatus status) {
        this.status = status;
    }

    /*
     *  Saving
     */
    public void saveWithStatus(DocumentStatus newStatus, @Nullable User user, @Nullable Date date) {
        // The previous version is looked up by concrete class and id. When it is not found, only
        // tryLoadDocumentFromDb can still supply it.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        AbstractDocument<?> oldDocument = entityManager.get(TypesUtil.<AbstractDocument<?>>getDataClass(this), this.getId());
        if (oldDocument == null) {
            oldDocument = tryLoadDocumentFromDb(this);
        }
        setModifiedOrCreatedInfo(oldDocument, user, date);
        // Passes the stored status, or null for a new document, so doPostSaveActions sees what was
        // persisted rather than the in-memory value.
        saveWithStatus(newStatus, oldDocument != null ? oldDocument.getStatus() : null);
    }

    public void saveWithStatus(DocumentStatus newStatus, @Nullable DocumentStatus oldDocumentStatus) {
        updating();
        // Captures the in-memory status before it is overwritten, as a fallback for callers that
        // know no stored status.
        DocumentStatus oldStatus = getStatus();
        setStatus(newStatus);

        // The subclass hook runs after the new status is set and before the merge, so changes it
        // makes are part of what gets merged.
        processSaveOrUpdate();

        mergeSaveOrUpdate();

        // Example: a new document with no stored version passes null, so the status this instance
        // held before the call is used, NEW by default.
        doPostSaveActions(oldDocumentStatus != null ? oldDocumentStatus : oldStatus);
    }

    @Override
    public void saveWithStatus(DocumentStatus newStatus) {
        final Class<AbstractDocument<T>> dataClass = TypesUtil.getDataClass(this);
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        AbstractDocument<?> oldDocument = entityManager.get(dataClass, this.getId());
        if (oldDocument == null) {
            oldDocument = tryLoadDocumentFromDb(this);
        }
        saveWithStatus(newStatus, oldDocument != null ? oldDocument.getStatus() : null);
    }

    // Returns a document only if all of these hold: this one has created info, it is a
    // TreeMenuChangeDocument, the load-days offset property is zero or more, and the executor is
    // inside a context. In every other case the result is null.
    @Nullable
    static TreeMenuChangeDocument tryLoadDocumentFromDb(final @org.jetbrains.annotations.NotNull AbstractDocument<?> documentToSave) {
        //Проверить есть ли в таблице с таким idшником полноценный документ (0, null, null)
        boolean existing = documentToSave.getUserCreated() != null || documentToSave.getDateCreated() != null;
        if (existing && documentToSave instanceof TreeMenuChangeDocument
                && RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset() >= 0) {
            //достать контекст если он есть
            RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
            if (executor.isInsideContext()) {
                return ((AbstractMemoryEntityManager) (RestoServiceLocator.get(EntityManager.class)))
                        .getOrLoadCachedEntity(TreeMenuChangeDocument.class, documentToSave.getId());
            }
        }
        return null;
    }

    // Hook for subclasses, run during save between setting the status and merging.
    protected void processSaveOrUpdate() {
        // nop
    }

    /**
     * Проверяет сохраняет ли пользователь документ.
     */
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // При попытке установить статус PROCESSED проверяем на соответствие некоторым правилам
        if (newStatus == DocumentStatus.PROCESSED) {
            // Item checks run only when the requested status is PROCESSED; any other status, or
            // null, skips validation.
            final ValidationInfo validationInfo = validateItemsBeforeProcessing();
            ValidationInfoUtils.assertNoErrors(validationInfo);
        }
    }

    /**
     * Некоторые проверки сохранения, которые выполняются на сервере при сохранении пользователем.
     *
     * @param oldDocument Текущая версия документа. Может отсутствовать для нового документа.
     * @param newStatus   Новый статус документа
     */
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDocument, @Nullable DocumentStatus newStatus) {
        // The two checks that throw DisplayableException run before logging and the event, so a
        // rejected save fires no status event.
        validateOnUserSave(newStatus);
        checkAutomaticDocument(oldDocument);
        checkDisableUserSaving();
        logDocumentSaveAttempt();
        fireDocumentStatusChanged(oldDocument, newStatus);
    }

    protected void checkDisableUserSaving() {
        // A null flag counts as false here, so only an explicit true blocks user saving.
        if (getDisableUserSaving()) {
            throw DisplayableException.error(RestoServerErrors.DocumentUserSavingIsDisabled, getDocumentNumber());
        }
    }

    public void fireDocumentStatusChanged(@Nullable AbstractDocument<?> oldDocument, DocumentStatus newStatus) {

        // A null old status means no stored version exists, which is reported as creation whatever
        // the new status is.
        final DocumentStatus oldStatus = oldDocument != null ? oldDocument.getStatus() : null;

        // The first matching branch wins. For example, DELETED to PROCESSED fires undeleted, not
        // processed, and PROCESSED to PROCESSED falls through to modified.
        if (oldStatus == null) {
            DocumentEvents.fireDocumentCreated(this);
        } else if (oldStatus == DocumentStatus.DELETED && newStatus != DocumentStatus.DELETED) {
            DocumentEvents.fireDocumentUndeleted(this);
        } else if (oldStatus != DocumentStatus.DELETED && newStatus == DocumentStatus.DELETED) {
            DocumentEvents.fireDocumentDeleted(this);
        } else if (oldStatus == DocumentStatus.NEW && newStatus == DocumentStatus.PROCESSED) {
            DocumentEvents.fireDocumentProcessed(this);
        } else if (oldStatus == DocumentStatus.PROCESSED && newStatus == DocumentStatus.NEW) {
            DocumentEvents.fireDocumentUnprocessed(this);
        } else {
            DocumentEvents.fireDocumentModified(this);
        }
    }

    protected void checkAutomaticDocument(@Nullable AbstractDocument<?> oldDocument) {
        // Applies only when both the stored and the new version are manual-or-automatic documents;
        // all other pairs pass unchecked.
        if ((oldDocument instanceof ManualOrAutomaticDocument) && (this instanceof ManualOrAutomaticDocument)) {
            final ManualOrAutomaticDocument<?> oldMad = (ManualOrAutomaticDocument<?>) oldDocument;
            final ManualOrAutomaticDocument<?> newMad = (ManualOrAutomaticDocument<?>) this;

            // Rejects the save when either version is automatic and not editable. For example, an
            // editable automatic document whose new version becomes non-editable is refused. The
            // error always quotes the stored version's number.
            if (oldMad.isAutomatic() && !oldMad.isEditable() || newMad.isAutomatic() && !newMad.isEditable()) {
                throw DisplayableException.error(RestoServerErrors.AutomaticDocumentIsNotEditable, oldMad.getDocumentNumber());
            }
        }
    }

    /**
     * В целях отладки полезно иметь возможность в любой момент просмотреть состояние
     * сохраняемого документа в XML. Если логгер настроен на уровень trace,
     * документ будет полностью записан в лог.
     */
    protected void logDocumentSaveAttempt() {
        // The guard avoids building the full XML when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(XMLConverter.INSTANCE.getXml(this));
        }
    }

    /**
     * Может ли документ быть обработан.
     * Если возвращается true, то проведение документа будет отменено.
     */
    public boolean vetoProcessing() {
        // Shares its checks with validateOnUserSave; it returns true as soon as any item reported
        // an error.
        return validateItemsBeforeProcessing().isError();
    }

    /**
     * Validates document before processing, i.e. does set status PROCESSED.
     * <br>
     * The result may be empty. Callers may check it with {@link ValidationInfoUtils#assertNoErrors}.
     */
    @org.jetbrains.annotations.NotNull
    protected ValidationInfo validateItemsBeforeProcessing() {
        // Every item appends its findings to one shared result, so errors from all items are
        // collected rather than stopping at the first.
        final SimpleValidationInfo result = new SimpleValidationInfo();

        for (final T item : getItems()) {
            item.validateBeforeProcessing(result);
        }

        return result;
    }

    protected List<T> getItems(Set<Guid> ids) {
        // Keeps document order; ids with no matching item are simply ignored, and the list is
        // sized for the worst case of all items.
        List<T> items = Lists.newArrayListWithExpectedSize(getItems().size());
        for (T item : getItems()) {
            if (ids.contains(item.getId())) {
                items.add(item);
            }
        }
        return items;
    }

    public Set<Guid> getItemIds() {
        return getItemIds(getItems());
    }

    public static <T extends DocumentItem> Set<Guid> getItemIds(Collection<T> items) {
        // Copies the lazy Guava transform into a new HashSet, so duplicate ids collapse and the
        // set does not track later item changes.
        return Sets.newHashSet(Collections2.transform(items, DocumentItem::getId));
    }

    public Map<Guid, T> getIdToItemMap() {
        // When two items share an id, the later one in the list replaces the earlier one.
        Map<Guid, T> map = Maps.newHashMap();
        for (T item : getItems()) {
            map.put(item.getId(), item);
        }
        return map;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public boolean isInOpenPeriod() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The global period check comes first; a date outside the entity manager's period returns
        // false without looking at departments.
        boolean isInClosedPeriod = !em.isInPeriod(getDateIncoming());
        if (isInClosedPeriod) {
            return false;
        }

        Collection<DepartmentEntity> departments = getDepartments();
        //noinspection ConstantConditions
        if (departments == null) {
            // A document with no departments is checked against every non-deleted department.
            departments = em.getAllNotDeletedCopy(DepartmentEntity.class);
        }

        if (!departments.isEmpty()) {
            // One department reporting a closed period is enough; for example, departments A
            // (open) and B (closed) make the result false. Null entries are skipped.
            isInClosedPeriod = Iterables.any(departments, dep -> dep != null && dep.isDateInClosedPeriod(getDateIncoming()));

            return !isInClosedPeriod;
        } //Если не получилось проверить по отделениям, считаем что дата в открытом периоде
        else {
            // With no departments at all to check, the date is treated as open.
            return true;
        }
    }

    protected void doPostSaveActions(DocumentStatus oldStatus) {
        Collection<String> messageForbiddenTransaction = new ArrayList<>();
        // The check runs only when the property is enabled. It looks at transformation, transfer,
        // production and disassemble transactions of this document whose source and target share
        // both the account and the product.
        if (RestoServiceLocator.get(RestoProperties.class).isForbidSameToAndFromAccountProductTransaction()) {
            Collection<AccountingTransaction> accountingTransactions = RestoServiceLocator.get(TransactionsDao.class).getByDocument(this);
            List<AccountingTransaction> transactions = accountingTransactions.stream()
                    .filter(p -> (p.getType() == TransactionType.TRANSFORMATION
                            || p.getType() == TransactionType.TRANSFER
                            || p.getType() == TransactionType.PRODUCTION || p.getType() == TransactionType.DISASSEMBLE))
                    .filter(p -> (Objects.equals(p.getAccountFrom(), p.getAccountTo()) && Objects.equals(p.getProductFrom(), p.getProductTo())))
                    .collect(Collectors.toList());
            messageForbiddenTransaction.addAll(transactions.stream()
                    .map(transaction -> LocalizationUtil.getMessage(RestoServerResources.FORBID_SAME_TO_AND_FROM_ACCOUNT_PRODUCT_TRANSACTION_ITEM,
                            transaction.getProductFrom().getName(),
                            transaction.getAccountFrom().getName()))
                    .collect(Collectors.toList()));
        }
        if (!messageForbiddenTransaction.isEmpty()) {
            // The user message is a header line followed by one line per offending transaction and
            // a trailing newline; the second argument is the technical message, which names the
            // property that allows such transactions.
            throw new DisplayableException(LocalizationUtil.getMessage(RestoServerResources.FORBID_SAME_TO_AND_FROM_ACCOUNT_PRODUCT_TRANSACTION_HEADER) + "\n" +
                    Joiner.on("\n").join(messageForbiddenTransaction) + "\n",
                    RestoException.format("Accounting transaction to themselves are forbidden. To allow this operation, set the property db-forbid-same-to-and-from-account-product-transaction to false. Document: %s ", this));
        }
    }

    @Override
    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    @Override
    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    @Override
    @Nullable
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Override
    public void setCreatedInfo(@Nullable OperationInfo createdInfo) {
        updating();
        this.createdInfo = createdInfo;
        update();
    }

    @Override
    @Nullable
    public Date getDateCreated() {
        return createdInfo != null ? createdInfo.getDate() : null;
    }

    @Override
    public void setDateCreated(Date currentDate) {
        // Replaces only the date and keeps the existing creator, or leaves the user null when
        // there was no created info.
        OperationInfo created;
        if (createdInfo == null) {
            created = new OperationInfo(currentDate, null);
        } else {
            created = new OperationInfo(currentDate, createdInfo.getUser());
        }
        setCreatedInfo(created);
    }

    @Override
    public void setDateModified(Date currentDate) {
        // Replaces only the date and keeps the existing modifying user, or leaves the user null
        // when there was no modified info.
        OperationInfo modified;
        if (modifiedInfo == null) {
            modified = new OperationInfo(currentDate, null);
        } else {
            modified = new OperationInfo(currentDate, modifiedInfo.getUser());
        }
        setModifiedInfo(modified);
    }

    @Nullable
    public User getUserModified() {
        return modifiedInfo != null ? modifiedInfo.getUser() : null;
    }

    @Nullable
    public Date getDateModified() {
        return modifiedInfo != null ? modifiedInfo.getDate() : null;
    }

    @Nullable
    public User getUserCreated() {
        return createdInfo != null ? createdInfo.getUser() : null;
    }

    // Maps the nullable stored flag to a primitive, with null read as false.
    public boolean getDisableUserSaving() {
        return Boolean.TRUE.equals(disableUserSaving);
    }

    public void setDisableUserSaving(boolean disableUserSaving) {
        this.disableUserSaving = disableUserSaving;
    }

    @Override
    protected String toStringOverride() {
        Collection<String> parts = new ArrayList<>();
        if (this instanceof ManualOrAutomaticDocument) {
            ManualOrAutomaticDocument<?> mad = (ManualOrAutomaticDocument<?>) this;
            // Automatic editable documents print AC, automatic non-editable ones print AO, and
            // manual ones print R.
            parts.add(mad.isAutomatic() ? (mad.isEditable() ? "AC" : "AO") : "R");
        }
        if (this instanceof PartiallyProcessableDocument) {
            Guid sessionId = ((PartiallyProcessableDocument) this).getSessionId();
            parts.add("sessionId " + (sessionId == null ? "null" : sessionId.format()));
        }
        if (this instanceof EdiOrderDocument) {
            EdiOrderStatus ediOrderStatus = ((EdiOrderDocument) this).getEdiStatus();
            // Round-trips through Boolean only to print the literal text true or false.
            String isEdiDocument = Boolean.valueOf(((EdiOrderDocument) this).isEdiDocument()).booleanValue() ? "true" : "false";
            parts.add("ediOrderStatus " + ediOrderStatus);
            parts.add("isEdiDocument " + isEdiDocument);
        }
        // %<tT reuses the previous argument, so each date prints its date part followed by its
        // time part. A missing created date prints as null, and the extra parts are joined with
        // commas.
        return String.format("%s (%s %s %s, incoming %tF %<tT, created %tF %<tT, %s)",
                defaultToString(this), getType(), getDocumentNumber(), getStatus(), getDateIncoming(), getDateCreated(), Joiner.on(", ").join(parts)
        );
    }
}
