/*
 * List row of an incoming inventory: its surplus and shortage accounts and sums, whether it was
 * created automatically, and the employees fined for the shortage.
 */
package resto.back.documents;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;

/**
 * Extends the accounting list row with shortage and surplus data; all fields except automatic and
 * finedUsers may be null, and no setter checks its argument.
 */
@DataClass
public class InventoryDocumentListRecord extends AccountingDocumentListRecord {

    @DefaultNull
    @Nullable
    private Account accountShortage;
    @DefaultNull
    @Nullable
    private Account accountSurplus;
    /**
     * The sums stay null when unset instead of falling back to zero, unlike the zero-guarded sums
     * of the sales row, so readers must not treat null as zero.
     */
    @DefaultNull
    @Nullable
    private BigDecimal shortageSum;
    @DefaultNull
    @Nullable
    private BigDecimal surplusSum;
    /**
     * Starts as false until setAutomatic is called.
     */
    private boolean automatic;
    /**
     * Starts as an empty HashSet, so a fresh row never returns null here; setFinedUsers stores the
     * caller's set itself, so later changes to that set show through this row.
     */
    @NotNull
    private Set<User> finedUsers = new HashSet<>();

    @Nullable
    public Account getAccountShortage() {
        return accountShortage;
    }

    public void setAccountShortage(@Nullable Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    @Nullable
    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public void setAccountSurplus(@Nullable Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    @Nullable
    public BigDecimal getShortageSum() {
        return shortageSum;
    }

    public void setShortageSum(@Nullable BigDecimal shortageSum) {
        this.shortageSum = shortageSum;
    }

    @Nullable
    public BigDecimal getSurplusSum() {
        return surplusSum;
    }

    public void setSurplusSum(@Nullable BigDecimal surplusSum) {
        this.surplusSum = surplusSum;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    @NotNull
    public Set<User> getFinedUsers() {
        // Returns the stored set itself, so adding to or removing from it changes this row.
        return finedUsers;
    }

    public void setFinedUsers(@NotNull Set<User> finedUsers) {
        this.finedUsers = finedUsers;
    }
}
