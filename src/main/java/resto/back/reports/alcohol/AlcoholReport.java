/*
 * Bundles the turnover, income and return alcohol reports into one value. All three references are
 * final and are never null once the object is built.
 */
package resto.back.reports.alcohol;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class AlcoholReport {

    @NotNull
    private final AlcoholTurnoverReport turnoverReport;
    @NotNull
    private final AlcoholIncomeReport incomeReport;
    @NotNull
    private final AlcoholReturnReport returnReport;

    /**
     * Each part starts empty. AlcoholReturnReport's no-arg constructor is protected but can be
     * called here because both classes share a package.
     */
    public AlcoholReport() {
        this(new AlcoholTurnoverReport(), new AlcoholIncomeReport(), new AlcoholReturnReport());
    }

    public AlcoholReport(@NotNull AlcoholTurnoverReport turnoverReport, @NotNull AlcoholIncomeReport incomeReport, @NotNull AlcoholReturnReport returnReport) {
        this.turnoverReport = turnoverReport;
        this.incomeReport = incomeReport;
        this.returnReport = returnReport;
    }

    @NotNull
    public AlcoholTurnoverReport getTurnoverReport() {
        return turnoverReport;
    }

    @NotNull
    public AlcoholIncomeReport getAlcoholIncomeReport() {
        return incomeReport;
    }

    @NotNull
    public AlcoholReturnReport getReturnReport() {
        return returnReport;
    }
}
