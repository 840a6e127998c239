/*
 * Immutable triple of sum, amount and sumNds, stored as an embedded Hibernate value and combined
 * by component-wise arithmetic. Every operation returns a new instance, so the shared ZERO
 * constant can be handed out freely. AGGREGATOR and VECTOR_SPACE expose the same arithmetic to
 * generic summing code. Cost and average sums are derived by dividing sum by amount with the money
 * math strategy.
 */
package resto.back.store.recompute;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.utils.Aggregator;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.math.Decimal;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class ProductValue {
	public static final ProductValue ZERO = new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

	/**
	 * Adds each component separately, for example 100/2 plus 50/1 gives 150/3, and starts from
	 * ZERO.
	 */
	public static final Aggregator<ProductValue, ProductValue> AGGREGATOR = new Aggregator<ProductValue, ProductValue>() {
		@Override
		public ProductValue aggregate(ProductValue result, ProductValue value) {
			return new ProductValue(result.getSum().add(value.getSum()), result.getAmount().add(value.getAmount()), result.getSumNds().add(value.getSumNds()));
		}

		@Override
		public ProductValue emptyValue() {
			return ZERO;
		}
	};
	
	/**
	 * Every operation delegates to the instance methods, so both views of the arithmetic always
	 * agree.
	 */
	public static final DecimalVectorSpace<ProductValue> VECTOR_SPACE = new DecimalVectorSpace<ProductValue>() {
		@Override
		public @NotNull ProductValue createZero() {
			return ZERO;
		}

		@Override
		public boolean isZero(ProductValue value) {
			return value.isZero();
		}

		@Override
		public int computeHashCode(ProductValue object) {
			return object.hashCode();
		}

		@Override
		public boolean areEqual(ProductValue item1, ProductValue item2) {
            return item1.equals(item2);
		}

        @Override
		public ProductValue add(ProductValue item1, ProductValue item2) {
			return item1.add(item2);
		}

		@Override
		public ProductValue subtract(ProductValue minuend, ProductValue subtrahend) {
			return minuend.subtract(subtrahend);
		}

		@Override
        public ProductValue negate(ProductValue value) {
            return value.negate();
        }

		@Override
		public ProductValue multiply(ProductValue multiplicand, BigDecimal multiplier) {
			return multiplicand.multiply(multiplier);
		}
	};

    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
	private final Decimal amount;

	@Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
	private final Decimal sum;

    /**
     * Marked transient, so JPA does not persist it; values read back from storage start with
     * sumNds at zero.
     */
    @Transient
    @DefaultNumber(0)
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    private final Decimal sumNds;

    /**
     * Used when Hibernate instantiates the embeddable; all three components start at zero.
     */
    protected ProductValue() {
        this.amount = Decimal.ZERO;
        this.sum = Decimal.ZERO;
        this.sumNds = Decimal.ZERO;
    }

    /**
     * The argument order is sum, amount, sumNds, which differs from the order the fields are
     * declared in.
     */
    public ProductValue(@NotNull BigDecimal sum, @NotNull BigDecimal amount, @NotNull BigDecimal sumNds) {
		this(Decimal.valueOf(sum), Decimal.valueOf(amount), Decimal.valueOf(sumNds));
	}

    public ProductValue(@NotNull Decimal sum, @NotNull Decimal amount, @NotNull Decimal sumNds) {
        this.amount = amount;
        this.sum = sum;
        this.sumNds = sumNds;
    }

	/**
	 * Leaves sumNds at zero.
	 */
	public ProductValue(@NotNull BigDecimal sum, @NotNull BigDecimal amount) {
		this(Decimal.valueOf(sum), Decimal.valueOf(amount));
	}

    public ProductValue(@NotNull Decimal sum, @NotNull Decimal amount) {
        this.amount = amount;
        this.sum = sum;
        this.sumNds = Decimal.ZERO;
    }

	/**
	 * Sum is cost times amount: cost 50 and amount 3 give sum 150 with amount 3.
	 */
	public static ProductValue fromCostAndAmount(BigDecimal cost, BigDecimal amount) {
		return new ProductValue(cost.multiply(amount), amount);
	}
	
	/**
	 * A value is zero only when all three components are zero, sumNds included.
	 */
	private boolean isZero() {
		return amount.signum() == 0 && sum.signum() == 0 && sumNds.signum() == 0;
	}

    public ProductValue negate() {
        return new ProductValue(sum.negate(), amount.negate(), sumNds.negate());
    }
    
    public @NotNull BigDecimal getAmount() {
    	return amount.toBigDecimal();
    }

    public @NotNull BigDecimal getSum() {
    	return sum.toBigDecimal();
    }

    public @NotNull BigDecimal getSumNds() {
        return sumNds.toBigDecimal();
    }

    public @NotNull ProductValue add(ProductValue that) {
        return new ProductValue(this.sum.add(that.sum), this.amount.add(that.amount), this.sumNds.add(that.sumNds));
    }

    public @NotNull ProductValue subtract(ProductValue that) {
        return new ProductValue(this.sum.subtract(that.sum), this.amount.subtract(that.amount), this.sumNds.subtract(that.sumNds));
    }

    public @NotNull ProductValue multiply(BigDecimal multiplier) {
        return new ProductValue(this.sum.multiply(multiplier), this.amount.multiply(multiplier), this.sumNds.multiply(multiplier));
    }

    /**
     * Multiplies component by component; it is not a scalar product.
     */
    public @NotNull ProductValue multiply(ProductValue multiplier) {
        return new ProductValue(this.sum.multiply(multiplier.getSum()), this.amount.multiply(multiplier.getAmount()), this.sumNds.multiply(multiplier.getSumNds()));
    }

    /**
     * Returns the sum share for productAmount. With sum 150 and amount 3, productAmount 2 gives
     * 300 / 3 = 100. A zero stored amount gives zero, and a matching amount returns the stored sum
     * without any division.
     */
    public @NotNull BigDecimal getAverageProductSum(BigDecimal productAmount) {
		if (amount.signum() == 0) {
			return BigDecimal.ZERO;
		}
		if (productAmount.compareTo(getAmount()) == 0) {
			return getSum();
		}
		return DecimalUtils.MATH_MONEY_STRATEGY.divide(productAmount.multiply(getSum()), getAmount());
	}

    @Nullable
    public BigDecimal getCost() {
        // Unit cost is sum divided by amount, so 150 over 3 gives 50; a zero or negative amount
        // gives null.
        return getAmount().signum() > 0 ? (BigDecimal) DecimalUtils.MATH_MONEY_STRATEGY.divide(getSum(), getAmount()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductValue)) return false;

        ProductValue that = (ProductValue) o;

        // Only sum and amount are compared, and hashCode uses the same two fields, so the two stay
        // consistent.
        return Objects.equal(sum, that.sum) &&
                Objects.equal(amount, that.amount);
    }

    @Override
    public int hashCode() {
        int result = amount.hashCode();
        result = 31 * result + sum.hashCode();
        return result;
    }

    @Override
	public String toString() {
		// Prints sum then amount, for example 150/3.
		return sum + "/" + amount;
	}
}
