/*
 * Holds one local-tax entry embedded in a persisted entity: which local tax applies, its percent
 * and collected amount, and an optional VAT rate and VAT amount that belong together. Instances
 * are combined through the static sum, which adds or subtracts amounts only when the tax, percent
 * and VAT rate match, and it builds new objects through negate and clone rather than changing its
 * inputs. On every call, the strict local-tax flag from RestoProperties decides whether bad or
 * mismatched data throws or is only logged. isValid gives sum a quick yes or no, while validate
 * reports each problem separately and also checks the tax against an expected one.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.WithLocalTaxInfo;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationInfo;

/**
 * Информация о местном налоге.
 */
@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class LocalTaxInfo implements Cloneable {
	/**
	 * Used by the lenient paths of sum and validate, which log problems instead of failing.
	 */
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/** Местный налог */
	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	private final LocalTax localTax;

	/** Процент местного налога */
	@DefaultNumber(0)
	@NotNull
	@org.jetbrains.annotations.NotNull
	private BigDecimal percent;

	/** Сумма взятого местного налога */
	@DefaultNumber(0)
	@NotNull
	@org.jetbrains.annotations.NotNull
	private BigDecimal sum;

	/** Ставка налога на добавленную стоимость местного налога */
	@DefaultNumber(0)
	@Nullable
	private BigDecimal vatPercent;

	/** Сумма НДС у местного налога */
	@DefaultNumber(0)
	@Nullable
	private BigDecimal vatSum;

	/**
	 * The no-argument constructor exists for persistence, which with field access fills the fields
	 * directly, including the final localTax; until then the object is invalid according to
	 * isValid.
	 */
	@SuppressWarnings("unused")
	@ConstructorWithoutArgs
	protected LocalTaxInfo() {
		// Assigning null satisfies the final-field rule; vatPercent and vatSum stay at their
		// default null, which keeps the VAT pair consistent.
		this.localTax = null;
		this.percent = null;
		this.sum = null;
	}

	/** Создание информации о местном налоге. */
	public LocalTaxInfo(@org.jetbrains.annotations.NotNull LocalTax localTax,
	                    @org.jetbrains.annotations.NotNull BigDecimal percent,
	                    @org.jetbrains.annotations.NotNull BigDecimal sum) {
		// This constructor leaves both VAT fields null, a combination isValid accepts.
		this.localTax = localTax;
		this.percent = percent;
		this.sum = sum;
	}

	/** Создание информации о местном налоге. */
	public LocalTaxInfo(@org.jetbrains.annotations.NotNull LocalTax localTax,
	                    @org.jetbrains.annotations.NotNull BigDecimal percent,
	                    @org.jetbrains.annotations.NotNull BigDecimal sum,
	                    @Nullable BigDecimal vatPercent,
	                    @Nullable BigDecimal vatSum) {
		// Pass either both vatPercent and vatSum or neither; passing one without the other makes
		// isValid false and makes validate report an error.
		this.localTax = localTax;
		this.percent = percent;
		this.sum = sum;
		this.vatPercent = vatPercent;
		this.vatSum = vatSum;
	}

	/** Местный налог */
	@org.jetbrains.annotations.NotNull
	public LocalTax getLocalTax() {
		return localTax;
	}

	/** Процент местного налога */
	@org.jetbrains.annotations.NotNull
	public BigDecimal getPercent() {
		return percent;
	}

	/**
	 * There is no setter for localTax because it is final, so switching to another tax means
	 * building a new instance.
	 */
	public void setPercent(@org.jetbrains.annotations.NotNull BigDecimal percent) {
		this.percent = percent;
	}

	/** Сумма взятого местного налога */
	@org.jetbrains.annotations.NotNull
	public BigDecimal getSum() {
		return sum;
	}

	public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
		this.sum = sum;
	}

	/** Ставка налога на добавленную стоимость местного налога */
	@Nullable
	public BigDecimal getVatPercent() {
		return vatPercent;
	}

	/**
	 * Setting the VAT rate and amount separately can leave the pair half-filled in between;
	 * isValid judges them only as a pair.
	 */
	public void setVatPercent(@Nullable BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	/** Сумма НДС у местного налога */
	@Nullable
	public BigDecimal getVatSum() {
		return vatSum;
	}

	public void setVatSum(@Nullable BigDecimal vatSum) {
		this.vatSum = vatSum;
	}

	/** Суммирует значения местного налога {@code first} и {@code second}.
	 * Если {@code negateSecond = true}, то значения местного налога {@code second} сначала инвертируется,
	 * и только после этого складывается со значением местного налога {@code first}.
	 * <br>
	 * Возвращает {@code null}, если {@code first} и {@code second} оба {@code null},
	 * а при нестрогой проверке также если нет ни одного валидного слагаемого.
	 *
	 * @throws RestoException если {@code RestoProperties#isLocalTaxStrictValidationEnabled == true}
	 * и при этом {@code first} или {@code second} не валиден или их ставки местного налога не совпадают
	 */
	@Nullable
	@SuppressWarnings("WeakerAccess")
	public static LocalTaxInfo sum(@Nullable LocalTaxInfo first,
	                               @Nullable LocalTaxInfo second,
	                               boolean negateSecond,
	                               @org.jetbrains.annotations.NotNull String parentFieldName,
	                               @Nullable WithLocalTaxInfo firstParent,
	                               @Nullable WithLocalTaxInfo secondParent) {
		if(first == null && second == null) {
			return null;
		}
		// Invalid input is caught here first so that the arithmetic below never meets a null
		// amount.
		if((first != null && !first.isValid()) || (second != null && !second.isValid())) {
			// The flag is read from the service locator on each call, so a changed setting applies
			// from the next call on.
			if(RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled()) {
				throw RestoException.format("Attempt to sum invalid %s. first: %s, second: %s, first holder: %s, second holder: %s",
						parentFieldName, first, second, firstParent, secondParent);
			} else {
				LOG.error.format("Attempt to sum invalid %s. first: %s, second: %s, first holder: %s, second holder: %s",
						parentFieldName, first, second, firstParent, secondParent);

				// At least one argument is invalid here; if first is null or valid, second must be
				// the invalid one and is dropped, so a copy of first (or null) is returned.
				if(first == null || first.isValid()) {
					// состояния:
					//    first:  null       (null)
					//    second: !valid     (invalid)
					//    return: null
					//
					//
					//    first:  valid      (valid)
					//    second: !valid     (invalid)
					//    return: first

					return first == null ? null : first.clone();
				}

				// Now first is invalid and is discarded; a valid second is returned on its own,
				// negated when negateSecond is set, and a missing second gives null.
				if(second == null || second.isValid()) {
					// состояния:
					//    first:  !valid     (invalid)
					//    second: null       (null)
					//    return: null
					//
					//
					//    first:  !valid     (invalid)
					//    second: valid      (valid)
					//    return: second * (negateSecond ? -1 : 1)

					return second == null ? null : negateSecond ? second.negate() : second.clone();
				}

				// состояния:
				//    first:  !valid     (invalid)
				//    second: !valid     (invalid)
				//    return: null

				return null;
			}
		}
		// Past the validity check, every present argument is valid and they are not both null, so
		// a null first means second is non-null.
		if(first == null) {
			// состояния:
			//    first:  null       (null)
			//    second: valid      (valid)
			//    return: second *  (negateSecond ? -1 : 1)

			return negateSecond ? second.negate() : second.clone();
		}
		// A copy is returned instead of the argument itself, so the caller never shares an
		// instance with the input.
		if(second == null) {
			// состояния:
			//    first:  valid      (valid)
			//    second: null       (null)
			//    return: first

			return first.clone();
		}

		// состояния:
		//    first:  valid      (valid)
		//    second: valid      (valid)
		//    return: first + second * (negateSecond ? -1 : 1)

		if(first.localTax.equals(second.localTax) && DecimalUtils.areEqual(first.percent, second.percent)
				&& DecimalUtils.areEqual(first.vatPercent, second.vatPercent)) {

			// Only the amounts are combined; the rates come from first because they were just
			// checked to match. Example: first sum 10 and vatSum 2, second sum 3 and vatSum 0.5,
			// with negateSecond true, give sum 7 and vatSum 1.5.
			BigDecimal sum = negateSecond ? first.sum.add(second.sum.negate()) : first.sum.add(second.sum);

			BigDecimal vatSum = null;
			// For valid inputs, each vatSum is null exactly when its vatPercent is; when either
			// side lacks a VAT amount, the result's vatSum stays null.
			if(first.vatSum == null || second.vatSum == null) {
				// НДС суммируется, только если он задан у обоих слагаемых
			} else {
				vatSum = negateSecond ? first.vatSum.add(second.vatSum.negate()) : first.vatSum.add(second.vatSum);
			}

			// A new object is always built, so neither input is modified.
			return new LocalTaxInfo(first.localTax, first.percent, sum, first.vatPercent, vatSum);
		}

		// Reached only when both arguments are valid but the tax, percent or VAT rate differ, so
		// their amounts are not combined.
		if(RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled()) {
			throw RestoException.format("Attempt to sum %s of different types. first: %s, second: %s, first holder: %s, second holder: %s",
					parentFieldName, first, second, firstParent, secondParent);
		} else {
			LOG.error.format("Attempt to sum %s of different types. first: %s, second: %s, first holder: %s, second holder: %s",
					parentFieldName, first, second, firstParent, secondParent);

			// In lenient mode second is ignored entirely, and the result is a copy of first.
			return first.clone();
		}
	}

	/** Создаёт и возвращает новый объект {@link LocalTaxInfo},
	 * поля которого будут содержать противоположные им по значению числа */
	@SuppressWarnings("WeakerAccess")
	@org.jetbrains.annotations.NotNull
	public LocalTaxInfo negate() {
		// The rates keep their sign and only the amounts flip, so negating twice gives equal
		// amounts back; a null vatSum stays null. sum must be non-null, as it is in a valid
		// object.
		return new LocalTaxInfo(this.localTax,
				this.percent,
				this.sum.negate(),
				this.vatPercent,
				this.vatSum == null ? null : this.vatSum.negate());
	}

	/** Создаёт и возвращает новый объект {@link LocalTaxInfo},
	 * поля которого будут содержать такие же значения, как и значения полей данного объекта */
	@Override
	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@org.jetbrains.annotations.NotNull
	public LocalTaxInfo clone() {
		// BigDecimal is immutable, so the copy and the original can share the same number objects
		// without either changing the other's amounts; the setters replace references rather than
		// altering values.
		return new LocalTaxInfo(localTax, percent, sum, this.vatPercent, this.vatSum);
	}

	/** Проверяет, валиден ли объект {@link LocalTaxInfo} */
	@SuppressWarnings("all")
	public boolean isValid() {
		// The three required fields are checked for null because the no-argument constructor or
		// persistence can leave them unset despite the annotations.
		if (localTax == null || percent == null || sum == null) {
			return false;
		}

		// The valid VAT states are both null or both set; this rejects the case where exactly one
		// is set.
		if((vatSum == null && vatPercent != null) || (vatSum != null && vatPercent == null)) {
			return false;
		}

		return true;
	}

	/** Валидирует объект {@link LocalTaxInfo} */
	public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info,
	                      @org.jetbrains.annotations.NotNull String errorPrefix,
	                      @org.jetbrains.annotations.NotNull String parentFieldName,
	                      @Nullable LocalTax expectedLocalTax) {
		// Read once so that every check in this call runs in the same mode.
		final boolean localTaxStrictValidationEnabled = RestoServiceLocator.get(RestoProperties.class).isLocalTaxStrictValidationEnabled();
		// The checks do not stop at the first problem: each failing condition adds its own error
		// in strict mode or writes its own log line otherwise, and lenient mode adds nothing to
		// info.
		if(localTax == null) {
			if(localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.localTax is null", errorPrefix, parentFieldName));
			} else {
				LOG.error.format("%s %s.localTax is null", errorPrefix, parentFieldName);
			}
		}
		if(percent == null) {
			if(localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.percent is null", errorPrefix, parentFieldName));
			} else {
				LOG.error.format("%s %s.percent is null", errorPrefix, parentFieldName);
			}
		}
		if(sum == null) {
			if (localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.sum is null", errorPrefix, parentFieldName));
			} else {
				LOG.error.format("%s %s.sum is null", errorPrefix, parentFieldName);
			}
		}
		if(vatSum == null && vatPercent != null) {
			if(localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.vatSum is null, but %s.vatPercent is not null", errorPrefix, parentFieldName, parentFieldName));
			} else {
				LOG.error.format("%s %s.vatSum is null, but %s.vatPercent is not null", errorPrefix, parentFieldName, parentFieldName);
			}
		}
		if(vatSum != null && vatPercent == null) {
			if(localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.vatSum is not null, but %s.vatPercent is null", errorPrefix, parentFieldName, parentFieldName));
			} else {
				LOG.error.format("%s %s.vatSum is not null, but %s.vatPercent is null", errorPrefix, parentFieldName, parentFieldName);
			}
		}

		// Passes when both are null or both have the same id, and fails when exactly one is null
		// or the ids differ; unlike sum, which uses LocalTax.equals, this compares by getId.
		if((localTax == null && expectedLocalTax != null)
				|| (localTax != null && expectedLocalTax == null)
				|| (localTax != null && expectedLocalTax != null && !(localTax.getId().equals(expectedLocalTax.getId())))) {
			if(localTaxStrictValidationEnabled) {
				info.error(String.format("%s %s.localTax is %s, but configured in Corporation#localTaxSettings is %s", errorPrefix, parentFieldName, localTax, expectedLocalTax));
			} else {
				LOG.error.format("%s %s.localTax is %s, but configured in Corporation#localTaxSettings is %s", errorPrefix, parentFieldName, localTax, expectedLocalTax);
			}
		}
	}

	/** Сравнивает два объекта {@link LocalTaxInfo}.
	 * Объекты считаются равными, если оба равны {@code null}, либо значения всех их полей равны */
	@SuppressWarnings("WeakerAccess")
	public static boolean equals(@Nullable LocalTaxInfo first, @Nullable LocalTaxInfo second) {
		// A non-null first delegates to the instance equals, which returns false for a null
		// second.
		return (first == null && second == null) || (first != null && first.equals(second));
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		LocalTaxInfo that = (LocalTaxInfo) o;

		// The decimal fields are compared through DecimalUtils.areEqual, the same helper sum uses
		// to decide whether two entries match.
		return localTax.equals(that.localTax)
				&& DecimalUtils.areEqual(percent, that.percent)
				&& DecimalUtils.areEqual(sum, that.sum)
				&& DecimalUtils.areEqual(vatPercent, that.vatPercent)
				&& DecimalUtils.areEqual(vatSum, that.vatSum);
	}

	@Override
	public int hashCode() {
		// Only localTax is hashed, since the decimal fields are compared by value regardless of scale.
		return Objects.hash(localTax);
	}

	@Override
	public String toString() {
		// This text shows up in the log and exception messages of sum, where it identifies both
		// operands.
		return MoreObjects.toStringHelper(this)
				.add("localTax", localTax)
				.add("percent", percent)
				.add("sum", sum)
				.add("vatPercent", vatPercent)
				.add("vatSum", vatSum)
				.toString();
	}
}
