/*
 * Persistent EGAIS request to repeal another document. It records the repealed document's type, id
 * and reg id, plus a repeal status kept alongside the inherited internal status. forDocument
 * builds one from an existing document: it copies the reg id, id, department and source, numbers
 * it, and converts the items through a function the caller supplies. reprocessLocal and
 * reprocessMarks count the request only when both statuses are accountable, then pass it to
 * EgaisInventoryCalculator and EgaisMarkTableProcessing, both looked up from RestoServiceLocator.
 * The repealed document type decides whether marks are processed as income.
 */
package resto.external.egais.model.repeal;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

/**
 * Запрос отмены документа ЕГАИС
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "dateIncoming", clustered = true))
public class EgaisRequestRepeal extends EgaisAbstractInternalDocument<EgaisRequestRepealItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Column(length = 30)
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisDocumentTypes repealedDocumentType;

    /**
     * Both this status and the inherited one must be accountable before the request counts in
     * inventory and mark processing.
     */
    @Column(length = 10)
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisRequestRepealStatus repealStatus;

    /**
     * May be null through the constructor or the setter, but forDocument always fills it with the
     * source document's id.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid repealedDocumentId;

    @Nullable
    private String repealedIncomingRequestNumber; // входящий

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String repealedRegId; //регинфо отменяемого документа

    /**
     * Информационное поле: результат обработки этого документа контрагентом.
     */
    @DefaultNull
    @Nullable
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisRequestRepeal"),
                    @Parameter(name = "fieldName", value = "counteragentConfirmData")
            }
    )
    private EgaisConfirmData counteragentConfirmData;

    /**
     * No-argument constructor for the persistence layer; it leaves the not-null fields unset until
     * they are loaded.
     */
    @ConstructorWithoutArgs
    protected EgaisRequestRepeal() {
    }

    public EgaisRequestRepeal(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull EgaisDocumentTypes repealedDocumentType,
            @org.jetbrains.annotations.NotNull EgaisRequestRepealStatus repealStatus,
            @Nullable String repealedIncomingRequestNumber,
            @Nullable Guid repealedDocumentId,
            @org.jetbrains.annotations.NotNull String repealedRegId,
            @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
            @org.jetbrains.annotations.NotNull Date dateIncoming,
            boolean isAutomatic,
            @org.jetbrains.annotations.NotNull String sourceRarId,
            @Nullable DepartmentEntity department) {
        super(id, isAutomatic, department, status, sourceRarId);

        this.repealedDocumentType = repealedDocumentType;
        this.repealStatus = repealStatus;
        this.repealedIncomingRequestNumber = repealedIncomingRequestNumber;
        this.repealedDocumentId = repealedDocumentId;
        this.repealedRegId = repealedRegId;
        // Rounded to the nearest second, half up, so 12:00:00.600 becomes 12:00:01 and
        // 12:00:00.400 becomes 12:00:00.
        this.dateIncoming = DateUtils.round(dateIncoming, Calendar.SECOND);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_REQUEST_REPEAL;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // Internal status first, then repeal status.
        return Arrays.asList(getStatus(), getRepealStatus());
    }

    @Nullable
    @Override
    public String getDocumentRegId() {
        String docReg = super.getDocumentRegId();
        // Falls back to the repealed document's reg id while this request has no reg id of its
        // own.
        return docReg == null ? getRepealedRegId() : docReg;
    }

    @Override
    public void reprocessLocal() {
        // A request counts only if both statuses are accountable; otherwise the calculator
        // receives false.
        final boolean isLocalAccountable = getStatus().isAccountable() && getRepealStatus().isAccountable();
        reprocessLocalImpl(isLocalAccountable);
    }

    @Override
    public void reprocessMarks() {
        final boolean isLocalAccountable = getStatus().isAccountable() && getRepealStatus().isAccountable();
        final Boolean isStoreShopIncome = isStoreShopIncome();
        // For an unsupported repealed type, isStoreShopIncome logs and returns null, and marks are
        // then left alone entirely, not even unprocessed.
        if (isStoreShopIncome != null) {
            reprocessMarksImpl(isLocalAccountable, isStoreShopIncome);
        }
    }

    @Nullable
    @SuppressWarnings("SimplifiableIfStatement")
    public Boolean isStoreShopIncome() {
        // Repeals of shop write-offs and outgoing invoices are processed as income, and repeals of
        // incoming invoices and shop incomings as not income. Any other type logs a warning with a
        // stack trace and returns null.
        switch (getRepealedDocumentType()) {
            case EGAIS_SHOP_WRITEOFF:
                return true;
            case EGAIS_OUTGOING_INVOICE:
                return true;
            case EGAIS_INCOMING_INVOICE:
                return false;
            case EGAIS_SHOP_INCOMING:
                return false;
            default:
                LOG.warn.stacktrace(RestoException.format("Request repeal is not implemented for %s: %s", getRepealedDocumentType(), this));
                return null;
        }
    }

    @Nullable
    @SuppressWarnings("SimplifiableIfStatement")
    public Boolean isRequestIncoming() {
        // Only a repeal of an outgoing invoice counts as incoming. The other supported types
        // return false, and unsupported ones log and return null.
        switch (getRepealedDocumentType()) {
            case EGAIS_SHOP_WRITEOFF:
                return false;
            case EGAIS_OUTGOING_INVOICE:
                return true;
            case EGAIS_INCOMING_INVOICE:
                return false;
            case EGAIS_SHOP_INCOMING:
                return false;
            default:
                LOG.warn.stacktrace(RestoException.format("Request repeal is not implemented for %s: %s", getRepealedDocumentType(), this));
                return null;
        }
    }

    protected void reprocessLocalImpl(boolean isAccountable) {
        final EgaisInventoryCalculator egaisInventoryCalculator = RestoServiceLocator.get(EgaisInventoryCalculator.class);
        // A deleted request is always passed as not accountable, whatever the flag says.
        egaisInventoryCalculator.reprocessDocument(isAccountable && !isDeleted(), this);
    }

    protected void reprocessMarksImpl(boolean isAccountable, boolean isIncome) {
        final EgaisMarkTableProcessing serviceMarkTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (isAccountable && !isDeleted()) {
            // Marks already linked to this request are removed first, so each pass starts from
            // none before the items are processed again.
            serviceMarkTableProcessing.unprocessMarks(this);
            for (EgaisRequestRepealItem docItem : getItems()) {
                final String bRegId = docItem.getBRegId();
                // Items whose bRegId is blank are skipped with a warning and get no marks on this
                // pass.
                if (StringUtils.isBlank(bRegId)) {
                    LOG.warn.format("Not processing invoice item marks: bRegId not yet known: %s, %s", this, docItem);
                    continue;
                }
                final List<EgaisMark> marks = docItem.getMarks();
                // Unknown packing (getPacked null) counts as packed. For income every item is
                // processed; otherwise only packed items are.
                final boolean isReallyPacked = docItem.getProductInfo().getPacked() == null ||
                        docItem.getProductInfo().isReallyPacked();    // неизвестная упаковка считается упакованной
                if (isIncome || isReallyPacked) {
                    serviceMarkTableProcessing.processMarks(isIncome, bRegId, marks, this, docItem);
                }
            }
        } else {
            // When the request is not accountable or is deleted, its marks are only removed.
            serviceMarkTableProcessing.unprocessMarks(this);
        }
    }

    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getRepealedDocumentType() {
        return repealedDocumentType;
    }

    public void setRepealedDocumentType(@org.jetbrains.annotations.NotNull EgaisDocumentTypes repealedDocumentType) {
        // Every setter follows the same sequence: updating(), then assign, then update().
        updating();
        this.repealedDocumentType = repealedDocumentType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisRequestRepealStatus getRepealStatus() {
        return repealStatus;
    }

    public void setRepealStatus(@org.jetbrains.annotations.NotNull EgaisRequestRepealStatus repealStatus) {
        updating();
        this.repealStatus = repealStatus;
        update();
    }

    @Nullable
    public Guid getRepealedDocumentId() {
        return repealedDocumentId;
    }

    public void setRepealedDocumentId(@Nullable Guid repealedDocumentId) {
        updating();
        this.repealedDocumentId = repealedDocumentId;
        update();
    }

    @Nullable
    public String getRepealedIncomingRequestNumber() {
        return repealedIncomingRequestNumber;
    }

    public void setRepealedIncomingRequestNumber(@Nullable String repealedIncomingRequestNumber) {
        updating();
        this.repealedIncomingRequestNumber = repealedIncomingRequestNumber;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getRepealedRegId() {
        return repealedRegId;
    }

    public void setRepealedRegId(@org.jetbrains.annotations.NotNull String repealedRegId) {
        updating();
        this.repealedRegId = repealedRegId;
        update();
    }

    @Nullable
    public EgaisConfirmData getCounteragentConfirmData() {
        return counteragentConfirmData;
    }

    public void setCounteragentConfirmData(@Nullable EgaisConfirmData counteragentConfirmData) {
        updating();
        this.counteragentConfirmData = counteragentConfirmData;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public static <TDoc, TItem extends EgaisAbstractDocumentItem> EgaisRequestRepeal forDocument(
            @org.jetbrains.annotations.NotNull EgaisAbstractDocument<TItem> document,
            @org.jetbrains.annotations.NotNull EgaisRequestRepealStatus repealStatus,
            @org.jetbrains.annotations.NotNull Function<TItem, EgaisRequestRepealItem> convertItem) {
        final String documentRegId = document.getDocumentRegId();
        // A document without a reg id cannot be repealed. Null, empty or whitespace throws a
        // displayable error before anything is created.
        if (StringUtils.isBlank(documentRegId)) {
            throw DisplayableException.error(RestoServerErrors.EgaisDocumentRegIdUnknown);
        }

        final Guid departmentId = document.getDepartmentId();
        // The department is loaded with getStrict only when the source has a department id; a null
        // id leaves the request without a department.
        final DepartmentEntity department = departmentId == null ? null :
                RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, departmentId);

        // Starts as NO_ACK with no incoming request number and the current operation date.
        // isAutomatic is taken from repealStatus.isAnswerable().
        final EgaisRequestRepeal requestRepeal = new EgaisRequestRepeal(
                Guid.next(),
                document.getType(),
                repealStatus,
                null,
                document.getId(),
                document.getDocumentRegId(),
                EgaisInternalDocumentStatus.NO_ACK,
                TerminalSessionImpl.getOpDate(),
                repealStatus.isAnswerable(),
                document.getSourceRarId(),
                department);
        requestRepeal.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        // The number is generated after the fields above are set, because
        // generateNewDocumentNumber receives the request itself.
        requestRepeal.setDocumentNumber(EgaisDocumentNumberHelper.generateNewDocumentNumber(requestRepeal));

        // Items are mapped one-to-one in source order through convertItem; a source with no items
        // gives an empty list.
        List<EgaisRequestRepealItem> repealItems = document.getItems()
                .stream().map(convertItem)
                .collect(Collectors.toList());
        requestRepeal.setItems(repealItems);

        return requestRepeal;
    }
}
