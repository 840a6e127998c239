/*
 * Holds the outcome of one round of system diagnostics as a mutable bean: a license flag, the list
 * of watchdog check results, two optional diagnostic texts, a set of independent warning flags and
 * two overdue-attendance counters. It has no logic of its own. Producers fill it through the full
 * constructor or the setters, and consumers read it back through the getters. Every field has to
 * be handled in three places, the full constructor, its getter/setter pair and toString, or it
 * will be missing from logged instances.
 */
package resto.watchdog;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Результат проверок системы.
 *
 */
@DataClass
public class SystemDiagnosticsResult {
    /**
     * Defaults to false when the no-argument constructor is used, like every other boolean flag
     * below.
     */
    private boolean licenseExpired;

    /**
     * Starts as an empty ArrayList, so the getter returns a non-null list even on a
     * default-constructed instance. The full constructor and the setter replace it with the
     * caller's list object itself, so later changes to that list show through here.
     */
    @NotNull
    private List<CheckResult> watchdogErrorsAndWarnings = new ArrayList<>();
    /**
     * Null means no user data diagnostic text was supplied, and the no-argument constructor leaves
     * it null.
     */
    @Nullable
    private String userDataDiagnostics;
    /**
     * Null when no period length diagnostic text was supplied, following the same rule as
     * userDataDiagnostics.
     */
    @Nullable
    private String periodLengthDiagnostics;
    /**
     * The warn flags are independent: any combination may be set, and none of them is derived from
     * the list of check results.
     */
    private boolean warnSalesDocuments;
    private boolean warnWriteOffDocuments;
    private boolean warnNegativeBalance;
    private boolean warnBalanceLessThanMin;
    private boolean warnSoldModifiers;
    /**
     * A plain count with zero as its default; nothing here checks that it is non-negative or keeps
     * it consistent with the warning flags.
     */
    private int overdueAttendancesOfDeletedEmployeesCount;
    /**
     * Counted separately from the deleted-employees figure, so a consumer that wants the total
     * must add the two counts.
     */
    private int overdueAttendancesOfNotDeletedEmployeesCount;
    private boolean warnCafeSetupPrepayNds;

    // ^^^ ADD NEW FIELDS HERE, UPDATE toString()

    public SystemDiagnosticsResult() {
    }

    public SystemDiagnosticsResult(boolean licenseExpired, @NotNull List<CheckResult> watchdogErrorsAndWarnings, @Nullable String userDataDiagnostics, @Nullable String periodLengthDiagnostics, boolean warnSalesDocuments, boolean warnWriteOffDocuments, boolean warnNegativeBalance, boolean warnBalanceLessThanMin, boolean warnSoldModifiers, int overdueAttendancesOfDeletedEmployeesCount, int overdueAttendancesOfNotDeletedEmployeesCount, boolean warnCafeSetupPrepayNds) {
        this.licenseExpired = licenseExpired;
        this.watchdogErrorsAndWarnings = watchdogErrorsAndWarnings;
        this.userDataDiagnostics = userDataDiagnostics;
        this.periodLengthDiagnostics = periodLengthDiagnostics;
        this.warnSalesDocuments = warnSalesDocuments;
        this.warnWriteOffDocuments = warnWriteOffDocuments;
        this.warnNegativeBalance = warnNegativeBalance;
        this.warnBalanceLessThanMin = warnBalanceLessThanMin;
        this.warnSoldModifiers = warnSoldModifiers;
        this.overdueAttendancesOfDeletedEmployeesCount = overdueAttendancesOfDeletedEmployeesCount;
        this.overdueAttendancesOfNotDeletedEmployeesCount = overdueAttendancesOfNotDeletedEmployeesCount;
        this.warnCafeSetupPrepayNds = warnCafeSetupPrepayNds;
    }

    public boolean isLicenseExpired() {
        return licenseExpired;
    }

    public void setLicenseExpired(boolean licenseExpired) {
        this.licenseExpired = licenseExpired;
    }

    /**
     * Returns the live list rather than a snapshot, so items added through the returned reference
     * change this result and what toString prints.
     */
    @NotNull
    public List<CheckResult> getWatchdogErrorsAndWarnings() {
        return watchdogErrorsAndWarnings;
    }

    public void setWatchdogErrorsAndWarnings(@NotNull List<CheckResult> watchdogErrorsAndWarnings) {
        this.watchdogErrorsAndWarnings = watchdogErrorsAndWarnings;
    }

    @Nullable
    public String getUserDataDiagnostics() {
        return userDataDiagnostics;
    }

    public void setUserDataDiagnostics(@Nullable String userDataDiagnostics) {
        this.userDataDiagnostics = userDataDiagnostics;
    }

    @Nullable
    public String getPeriodLengthDiagnostics() {
        return periodLengthDiagnostics;
    }

    public void setPeriodLengthDiagnostics(@Nullable String periodLengthDiagnostics) {
        this.periodLengthDiagnostics = periodLengthDiagnostics;
    }

    public boolean isWarnSalesDocuments() {
        return warnSalesDocuments;
    }

    public void setWarnSalesDocuments(boolean warnSalesDocuments) {
        this.warnSalesDocuments = warnSalesDocuments;
    }

    public boolean isWarnWriteOffDocuments() {
        return warnWriteOffDocuments;
    }

    public void setWarnWriteOffDocuments(boolean warnWriteOffDocuments) {
        this.warnWriteOffDocuments = warnWriteOffDocuments;
    }

    public boolean isWarnNegativeBalance() {
        return warnNegativeBalance;
    }

    public void setWarnNegativeBalance(boolean warnNegativeBalance) {
        this.warnNegativeBalance = warnNegativeBalance;
    }

    public boolean isWarnBalanceLessThanMin() {
        return warnBalanceLessThanMin;
    }

    public void setWarnBalanceLessThanMin(boolean warnBalanceLessThanMin) {
        this.warnBalanceLessThanMin = warnBalanceLessThanMin;
    }

    public boolean isWarnSoldModifiers() {
        return warnSoldModifiers;
    }

    public void setWarnSoldModifiers(boolean warnSoldModifiers) {
        this.warnSoldModifiers = warnSoldModifiers;
    }

    /**
     * Returns zero both when no attendances are overdue and when the count was never set.
     */
    public int getOverdueAttendancesOfDeletedEmployeesCount() {
        return overdueAttendancesOfDeletedEmployeesCount;
    }

    public void setOverdueAttendancesOfDeletedEmployeesCount(int overdueAttendancesOfDeletedEmployeesCount) {
        this.overdueAttendancesOfDeletedEmployeesCount = overdueAttendancesOfDeletedEmployeesCount;
    }

    public int getOverdueAttendancesOfNotDeletedEmployeesCount() {
        return overdueAttendancesOfNotDeletedEmployeesCount;
    }

    public void setOverdueAttendancesOfNotDeletedEmployeesCount(int overdueAttendancesOfNotDeletedEmployeesCount) {
        this.overdueAttendancesOfNotDeletedEmployeesCount = overdueAttendancesOfNotDeletedEmployeesCount;
    }

    public boolean isWarnCafeSetupPrepayNds() {
        return warnCafeSetupPrepayNds;
    }

    public void setWarnCafeSetupPrepayNds(boolean warnCafeSetupPrepayNds) {
        this.warnCafeSetupPrepayNds = warnCafeSetupPrepayNds;
    }

    @Override
    public String toString() {
        // Guava's toStringHelper renders each field as name=value inside braces after the class
        // name. For a default instance the output begins
        // "SystemDiagnosticsResult{licenseExpired=false, watchdogErrorsAndWarnings=[],
        // userDataDiagnostics=null", so null texts are printed rather than omitted.
        return MoreObjects.toStringHelper(this)
                .add("licenseExpired", licenseExpired)
                .add("watchdogErrorsAndWarnings", watchdogErrorsAndWarnings)
                .add("userDataDiagnostics", userDataDiagnostics)
                .add("periodLengthDiagnostics", periodLengthDiagnostics)
                .add("warnSalesDocuments", warnSalesDocuments)
                .add("warnWriteOffDocuments", warnWriteOffDocuments)
                .add("warnNegativeBalance", warnNegativeBalance)
                .add("warnBalanceLessThanMin", warnBalanceLessThanMin)
                .add("warnSoldModifiers", warnSoldModifiers)
                .add("overdueAttendancesOfDeletedEmployeesCount", overdueAttendancesOfDeletedEmployeesCount)
                .add("overdueAttendancesOfNotDeletedEmployeesCount", overdueAttendancesOfNotDeletedEmployeesCount)
                .add("warnCafeSetupPrepayNds", warnCafeSetupPrepayNds)
                // ^^^ ADD NEW FIELDS HERE
                .toString();
    }
}
