/*
 * Header for an incoming service document, keyed by session, revenue account and department, on
 * top of the date and conception held by DocumentHeader. It is built either from values taken from
 * a sale event or read back from an existing IncomingService.
 */
package resto.front.processing;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.services.IncomingService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;

public class IncomingServiceHeader extends DocumentHeader {

    private @NotNull Account revenueAccount;
    private @NotNull DepartmentEntity department;

    public IncomingServiceHeader(@NotNull ZonedDateTime dateIncoming,
                                 @Nullable Conception conception,
                                 @NotNull Guid sessionId,
                                 @NotNull Account revenueAccount,
                                 @NotNull DepartmentEntity department) {
        super(dateIncoming, conception, sessionId);

        this.revenueAccount = revenueAccount;
        this.department = department;
    }

    public IncomingServiceHeader(@NotNull IncomingService incomingService) {
        super(incomingService.getDateTimeIncoming(), incomingService.getConception(), incomingService.getSessionId());

        this.revenueAccount = incomingService.getRevenueAccount();
        // A stored document with no department throws here, keeping the department field non-null.
        this.department = Objects.requireNonNull(incomingService.getDepartment());
    }

    @Override
    protected @NotNull List<Object> getHashKeys() {
        // Session, revenue account and department are the only hash keys; date and conception are
        // not among them.
        return Arrays.asList(getSessionId(), getRevenueAccount(), getDepartment());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        // Any object that is not an IncomingServiceHeader compares unequal; for headers, only
        // department and revenue account are compared here.
        if (!(obj instanceof IncomingServiceHeader))
            return false;
        IncomingServiceHeader header = (IncomingServiceHeader) obj;

        return getDepartment().equals(header.getDepartment())
                && getRevenueAccount().equals(header.getRevenueAccount());
    }

    public @NotNull Account getRevenueAccount() {
        return revenueAccount;
    }

    /**
     * Both setters change fields used by getHashKeys and specificEquals.
     */
    public void setRevenueAccount(@NotNull Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    public @NotNull DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@NotNull DepartmentEntity department) {
        this.department = department;
    }
}
