/*
 * Pairs an amount with a key made of an ISE id and a part string. newPartFrom builds such a value
 * from its pieces, and getIseId and isAmountZero read it back. Because the class extends
 * ComparablePair, the values can be compared like any other pair of that type.
 */
package resto.back.reports.olap.custom;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.ComparablePair;
import resto.utils.DecimalVectorSpace;
import resto.utils.Pair;

/**
 * The constructors accept a null key or a null amount, but getIseId and isAmountZero read through
 * the strict getters, so they expect both to be filled.
 */
public class SeparatedDecimalValue extends ComparablePair<ComparablePair<Guid, String>, BigDecimal> {
    public SeparatedDecimalValue(@Nullable ComparablePair<Guid, String> iseIdPart, @Nullable BigDecimal value) {
        super(iseIdPart, value);
    }

    public SeparatedDecimalValue(@NotNull Pair<ComparablePair<Guid, String>, BigDecimal> pair) {
        super(pair);
    }

    /**
     * Создаёт новое значение для указанной части
     *
     * @param iseId  идентификатор ISE
     * @param part   часть
     * @param amount сумма
     * @return значение указанной суммы для указанной части
     */
    public static SeparatedDecimalValue newPartFrom(
            @NotNull Guid iseId,
            String part,
            @NotNull BigDecimal amount
    ) {
        return new SeparatedDecimalValue(new ComparablePair<>(iseId, part), amount);
    }

    /**
     * Возвращает идентификатор ISE.
     * @return корректно заполненный идентификатор.
     */
    @NotNull
    public Guid getIseId() {
        // The ISE id is the first element of the key pair, which is itself the first element of
        // this value.
        return getFirstStrict().getFirstStrict();
    }

    /**
     * Значение нулевое?
     * @return да, если сумма нулевая.
     */
    public boolean isAmountZero() {
        // The zero test is left to DecimalVectorSpace.DECIMALS instead of comparing the BigDecimal
        // directly.
        return DecimalVectorSpace.DECIMALS.isZero(getSecondStrict());
    }
}
