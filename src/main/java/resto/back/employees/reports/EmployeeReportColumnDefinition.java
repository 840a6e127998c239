/*
 * Holds the definition of one employee report column: the transaction types it sums, an optional
 * penalty or bonus type, and its display name, all set through the constructors. It also carries
 * three penalty flags that only the setters change. The protected no-arg constructor marked with
 * ConstructorWithoutArgs sets nothing, so the NotNull fields stay null until something fills them.
 */
package resto.back.employees.reports;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.employees.PenaltyOrBonusType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EmployeeReportColumnDefinition
{
	@NotNull
	private Set<TransactionType> transactionTypes;

	@Nullable
	private PenaltyOrBonusType penaltyOrBonusType;

	@NotNull
	private String name;

	@ConstructorWithoutArgs
	protected EmployeeReportColumnDefinition()
	{
	}

	public EmployeeReportColumnDefinition(@NotNull TransactionType transactionType, @Nullable PenaltyOrBonusType penaltyOrBonusType, @NotNull String name)
	{
		// Collections.singleton gives an immutable one-element set, so getTransactionTypes returns
		// a set that rejects changes when this constructor was used.
		this(Collections.singleton(transactionType), penaltyOrBonusType, name);
	}

	public EmployeeReportColumnDefinition(@NotNull Set<TransactionType> transactionTypes, @Nullable PenaltyOrBonusType penaltyOrBonusType, @NotNull String name)
	{
		// The caller's set is stored as given, so later changes to that set show through this
		// column and through getTransactionTypes.
		this.transactionTypes = transactionTypes;
		this.penaltyOrBonusType = penaltyOrBonusType;
		this.name = name;
	}

	@NotNull
	public Set<TransactionType> getTransactionTypes()
	{
		return transactionTypes;
	}

	@Nullable
	public PenaltyOrBonusType getPenaltyOrBonusType()
	{
		return penaltyOrBonusType;
	}

	@NotNull
	public String getName()
	{
		return name;
	}

    /**
     * These flags start false and are not set by any constructor, so each one needs its setter.
     */
    private boolean missPenalty;

    private boolean earlyLeavingPenalty;

    private boolean lateComingPenalty;

    public boolean isMissPenalty() {
        return missPenalty;
    }

    public void setMissPenalty(boolean missPenalty) {
        this.missPenalty = missPenalty;
    }

    public boolean isEarlyLeavingPenalty() {
        return earlyLeavingPenalty;
    }

    public void setEarlyLeavingPenalty(boolean earlyLeavingPenalty) {
        this.earlyLeavingPenalty = earlyLeavingPenalty;
    }

    public boolean isLateComingPenalty() {
        return lateComingPenalty;
    }

    public void setLateComingPenalty(boolean lateComingPenalty) {
        this.lateComingPenalty = lateComingPenalty;
    }
}
