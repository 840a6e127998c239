/*
 * Persists one sale event tied to a department, barman, cash register, shift and number, and
 * tracks how far its processing has gone. Status comes from EgaisSaleEventStatus, and
 * shouldProcess combines the status trait with the deleted flag to pick the events still to
 * handle. The markAs methods move the event to TRY_AGAIN, ERROR or PROCESSED, set or clear
 * processingError, and stamp dateFirstTry once, on the first such call. Every mutator wraps its
 * changes between updating() and update().
 */
package resto.external.egais.model.markinfo;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.external.egais.model.sales.EgaisSalesDocument;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Rows are clustered by date, and the extra index on sourceRarId backs lookups made through
 * SOURCE_RAR_ID.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = "date", clustered = true), 
	           @TableIndex(columnNames = "sourceRarId")})
@RootCachedEntity(loader = RestoEventLoader.class)
public class EgaisSaleEvent extends RestoEvent implements EgaisEventBase {

    public static final Property<String> SOURCE_RAR_ID = new Property<>("sourceRarId");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid documentId;

    @DefaultNull
    @Nullable
    private String documentNumber;

    // Stored as the constant's name, so the column length is tied to
    // EgaisSaleEventStatus.MAX_LENGTH, which that enum checks when its constants are built.
    @NotNull
    @Column(length = EgaisSaleEventStatus.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisSaleEventStatus status;

    @DefaultNull
    @Nls
    @Nullable
    private String processingError;

    // The markAs methods set this only while it is null, so it keeps the operation date of the
    // first outcome; setDateFirstTry can still overwrite it.
    @DefaultNull
    @Nullable
    private Date dateFirstTry;

    private boolean deleted;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User barman;
    
    @org.jetbrains.annotations.NotNull
    private String cashRegister;

    @org.jetbrains.annotations.NotNull
    private String shift;

    @org.jetbrains.annotations.NotNull
    private String number;

    // Hibernate-Constructor
    @SuppressWarnings("NullableProblems")
    protected EgaisSaleEvent() {
        this.sourceRarId = null;
    }

    public EgaisSaleEvent(Guid id, @org.jetbrains.annotations.NotNull EgaisSaleEventStatus status,
                          @org.jetbrains.annotations.NotNull DepartmentEntity department,
                          @org.jetbrains.annotations.NotNull Date date,
                          @org.jetbrains.annotations.NotNull String sourceRarId, @Nullable User barman,
                          @org.jetbrains.annotations.NotNull String cashRegister,
                          @org.jetbrains.annotations.NotNull String shift,
                          @org.jetbrains.annotations.NotNull String number) {
        super(id, date);
        this.status = status;
        // department is a field inherited from RestoEvent; documentId, documentNumber,
        // processingError and dateFirstTry start null, and deleted starts false.
        this.department = department;
        this.sourceRarId = sourceRarId;
        this.barman = barman;
        this.cashRegister = cashRegister;
        this.shift = shift;
        this.number = number;
    }

    public int getItemsCount() {
        return 0;
    }

    // True for NEW and TRY_AGAIN events that are not deleted; for example, TRY_AGAIN with deleted
    // set gives false, and ERROR gives false either way.
    public boolean shouldProcess() {
        return !deleted && status.shouldProcess();
    }

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        // Changes are bracketed by updating() and update(), like every mutator in this class; new
        // setters should keep that shape.
        updating();
        this.documentId = documentId;
        update();
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
		updating();
        this.documentNumber = documentNumber;
		update();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisSaleEventStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EgaisSaleEventStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public User getBarman() {
        return barman;
    }

    @org.jetbrains.annotations.NotNull
    public String getCashRegister() {
        return cashRegister;
    }

    @org.jetbrains.annotations.NotNull
    public String getShift() {
        return shift;
    }

    @org.jetbrains.annotations.NotNull
    public String getNumber() {
        return number;
    }

    @Nullable
    public String getProcessingError() {
        return processingError;
    }

    @Nullable
    public Date getDateFirstTry() {
        return dateFirstTry;
    }

    public void setDateFirstTry(@Nullable Date dateFirstTry) {
        updating();
        this.dateFirstTry = DateUtils.copyDate(dateFirstTry);
        update();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    public void markAsTryAgain(@Nls @org.jetbrains.annotations.NotNull String message) {
        updating();
        this.processingError = message;
        this.status = EgaisSaleEventStatus.TRY_AGAIN;
        // Keeps any earlier first-try date and sets it to the current operation date only on the
        // first recorded outcome.
        if (this.dateFirstTry == null) this.dateFirstTry = TerminalSessionImpl.getOpDate();
        update();
    }

    public void markAsError(@Nls @org.jetbrains.annotations.NotNull String message) {
        updating();
        this.processingError = message;
        // ERROR has no SHOULD_PROCESS trait, so shouldProcess turns false until the status is
        // changed again.
        this.status = EgaisSaleEventStatus.ERROR;
        if (this.dateFirstTry == null) this.dateFirstTry = TerminalSessionImpl.getOpDate();
        update();
    }

    // Clears the error and copies the sales document's id and number, so getDocumentId and
    // getDocumentNumber point at the result.
    public void markAsProcessed(@org.jetbrains.annotations.NotNull EgaisSalesDocument document) {
        updating();
        this.processingError = null;
        this.status = EgaisSaleEventStatus.PROCESSED;
        this.documentId = document.getId();
        this.documentNumber = document.getDocumentNumber();
        if (this.dateFirstTry == null) this.dateFirstTry = TerminalSessionImpl.getOpDate();
        update();
    }

    @Override
    protected String toStringOverride() {
        // Appends status and source id to the base text, giving for example "base {status=ERROR,
        // rarId=sourceRarId}".
        return String.format("%s {status=%s, rarId=%s}", super.toStringOverride(), this.status, this.sourceRarId);
    }
}
