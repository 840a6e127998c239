/*
 * Pairs an immutable BigDecimal with a flag marking the value as evaluated. Every arithmetic
 * method returns a new instance. Add and subtract keep the flag if either operand has it, so an
 * evaluated amount marks any sum or difference it enters.
 */
package resto.utils;

import com.google.common.base.Function;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Decimal value along with an additional flag indicating that the value was evaluated.
 */
@DataClass
public class EvaluableDecimalValue {

    /**
     * Shared zero instances are returned by getZero and FUNCTION_FROM_DECIMAL, so callers needing
     * a zero need not allocate one.
     */
    public static final EvaluableDecimalValue ZERO = new EvaluableDecimalValue(BigDecimal.ZERO, false);
    public static final EvaluableDecimalValue EVAL_ZERO = new EvaluableDecimalValue(BigDecimal.ZERO, true);

    /**
     * Maps null to the non-evaluated ZERO instead of failing; any other decimal becomes a
     * non-evaluated value.
     */
    public static final Function<BigDecimal, EvaluableDecimalValue> FUNCTION_FROM_DECIMAL = x -> x == null ? ZERO : new EvaluableDecimalValue(x);

    private final BigDecimal value;
    private final boolean evaluative;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EvaluableDecimalValue() {
        this(BigDecimal.ZERO);
    }

    public EvaluableDecimalValue(BigDecimal value) {
        this(value, false);
    }

    public EvaluableDecimalValue(@NotNull BigDecimal value, boolean evaluative) {
        this.value = value;
        this.evaluative = evaluative;
    }

    public EvaluableDecimalValue(int value, boolean evaluative) {
        this(new BigDecimal(value), evaluative);
    }

    public EvaluableDecimalValue(int value) {
        this(new BigDecimal(value));
    }

    public boolean isEvaluative() {
        return evaluative;
    }

    public BigDecimal toBigDecimal() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EvaluableDecimalValue)) return false;
        EvaluableDecimalValue that = (EvaluableDecimalValue) o;
        return evaluative == that.evaluative && DecimalUtils.areEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        // The flag adds 1, so a value and its evaluated twin hash differently, in line with
        // equals, which also compares the flag.
        return 31 * DecimalUtils.hashCode(value) + (evaluative ? 1 : 0);
    }

    private static final String POSTFIX = "*";

    @Override
    public String toString() {
        String valueStr = value.toString();
        // An evaluated 12.50 prints as "12.50*", a plain one as "12.50".
        return evaluative ? (valueStr + POSTFIX) : valueStr;
    }

    public EvaluableDecimalValue add(EvaluableDecimalValue item) {
        // The flags are ORed: 5 plus 3* gives 8*.
        return new EvaluableDecimalValue(this.value.add(item.value), this.evaluative || item.evaluative);
    }

    public EvaluableDecimalValue multiply(BigDecimal multiplier) {
        // A plain BigDecimal multiplier carries no flag, so only this value's flag is kept.
        return new EvaluableDecimalValue(this.value.multiply(multiplier), this.evaluative);
    }

    public EvaluableDecimalValue negate() {
        return new EvaluableDecimalValue(this.value.negate(), this.evaluative);
    }

    public EvaluableDecimalValue subtract(EvaluableDecimalValue item) {
        return new EvaluableDecimalValue(this.value.subtract(item.value), this.evaluative || item.evaluative);
    }

    public static boolean areEqual(EvaluableDecimalValue e1, EvaluableDecimalValue e2) {
        // Null-safe: two nulls are equal, and a null never equals a non-null.
        return e1 == null ? e2 == null : e1.equals(e2);
    }

    public static EvaluableDecimalValue getZero(boolean evaluative) {
        return evaluative ? EVAL_ZERO : ZERO;
    }
}
