/*
 * Pairs an amount taken from a matching payment document with the incentive value computed from
 * it; the public constructor sets both, and there are no setters.
 */
package resto.incentive;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Одна запись о начислении - сумма из платежного документа (найденная по заданным полям
 * и с заданными значениями) и сумма начисления.
 */
@DataClassEntityField
public class AmountPercent {
    /**
     * СУмма из матчащегося под критерии поиска элемента, платежного документа (справки) и сессии оплаты
     */
    @NotNull
    private BigDecimal amount;

    /**
     * Процент мотивации вычисленный по амаунту
     */
    @NotNull
    private BigDecimal value;

    @ConstructorWithoutArgs
    @SuppressWarnings({"UnusedDeclaration"})
    protected AmountPercent() {
        this.amount = null;
        this.value = null;
    }

    public AmountPercent(@NotNull BigDecimal amount, @NotNull BigDecimal value) {
        this.amount = amount;
        this.value = value;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getValue() {
        return value;
    }
}
