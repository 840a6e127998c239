/*
 * Cached, persisted reason for removing order items, scoped to departments. A non-null account
 * makes the type a write-off: isWriteoff turns true and getDocumentProcessor supplies a write-off
 * processor. The three flags say whom the write-off may be charged to. validate enforces that the
 * flags and the account agree. The public constructors persist the new entity at once.
 */
package resto.front.order;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.WriteoffDocumentProcessor;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class RemovalType extends LocalizableNamePersistedEntity
        implements MultiDepartmentableEntity, Validatable {
    /**
     * A non-null value is what makes this a write-off type; every account-dependent method tests
     * only this field.
     */
    @Updatable
    private Account account;
    @Updatable @DefaultBool(false)
    private boolean canWriteoffToCafe;
    @Updatable @DefaultBool(false)
    private boolean canWriteoffToWaiter;
    @Updatable @DefaultBool(false)
    private boolean canWriteoffToUser;

    @Updatable @OldName("isReasonRequired")
    private boolean reasonRequired;

    /**
     * Defaults to true for entities created without the constructors below.
     */
    @Updatable
    @DefaultBool(true)
    private boolean manual = true;

    @Updatable @OldName("\u0441omment")
    @DefaultNull
    private String comment;

    /**
     * May be null; no empty-set default is applied.
     */
    @Updatable @DefaultNull
    private Set<DepartmentEntity> departments;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected RemovalType() {
    }

    /**
     * Initializes, then calls save(), so constructing the object also persists it; init must run
     * first so the saved state is complete.
     */
    public RemovalType(
            Guid id,
            String name,
            Account account,
            boolean reasonRequired,
            boolean manual) {
        super(id, name);
        init(account, reasonRequired, manual);
        save();
    }

    public RemovalType(
            Guid id,
            LocalizedMessages name,
            Account account,
            boolean reasonRequired,
            boolean manual) {
        super(id, name);
        init(account, reasonRequired, manual);
        save();
    }

    /**
     * When an account is given, cafe write-off is enabled, which keeps a new type out of
     * validate's second error. Without an account every flag stays false, which keeps it out of
     * the first.
     */
    private void init(Account account, boolean reasonRequired, boolean manual) {
        if (account != null)
            canWriteoffToCafe = true;
        this.account = account;
        this.reasonRequired = reasonRequired;
        this.manual = manual;
    }

    public boolean isCanWriteoffToCafe() {
        return canWriteoffToCafe;
    }

    public void setCanWriteoffToCafe(boolean canWriteoffToCafe) {
        this.canWriteoffToCafe = canWriteoffToCafe;
    }

    public boolean isCanWriteoffToWaiter() {
        return canWriteoffToWaiter;
    }

    public void setCanWriteoffToWaiter(boolean canWriteoffToWaiter) {
        this.canWriteoffToWaiter = canWriteoffToWaiter;
    }

    public boolean isCanWriteoffToUser() {
        return canWriteoffToUser;
    }

    public void setCanWriteoffToUser(boolean canWriteoffToUser) {
        this.canWriteoffToUser = canWriteoffToUser;
    }

    public boolean isWriteoff() {
        return account != null;
    }

    public boolean isReasonRequired() {
        return reasonRequired;
    }

    /**
     * The assignment sits between updating() and update(); the write-off flag setters and
     * setManual assign directly.
     */
    public void setReasonRequired(boolean reasonRequired) {
        updating();
        this.reasonRequired = reasonRequired;
        update();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Does not touch the write-off flags. Setting null while a flag is true, or an account while
     * all are false, leaves a state that validate rejects.
     */
    public void setAccount(Account account) {
        updating();
        this.account = account;
        update();
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        // Builds a new processor on each call and returns null for non-write-off types, so callers
        // must check for null.
        return account != null ? new WriteoffDocumentProcessor(getAccount()) : null;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // The two rules cannot both fire, since one needs a null account and the other a non-null
        // one. For example, a null account with only canWriteoffToWaiter true gives the first
        // error; an account with all three flags false gives the second.
        if (account == null && (canWriteoffToCafe || canWriteoffToWaiter || canWriteoffToUser)) {
            info.error(
                    "Removal type fields are inconsistent: account is null, but some write-off types are available.");
        }

        if (account != null && !canWriteoffToCafe && !canWriteoffToWaiter && !canWriteoffToUser) {
            info.error(
                    "Removal type fields are inconsistent: account is not null, but there is no available write-off type.");
        }
    }
}
