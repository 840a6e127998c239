/*
 * Persists a tax category with a stored VAT percentage and an optional scheduled change, made of a
 * next percentage, a next localized name and the moment from which they apply.
 * getVatPercentCurrent chooses between the stored and the scheduled percentage using the terminal
 * session's operational date. The raw accessors and the deprecated getVatPercent/setVatPercent
 * only ever touch the stored value. Every setter of a business field wraps its assignment between
 * updating() and update(). One constructor takes an explicit id and name, the other derives both
 * from the percentage.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DateUtils;

@RootCachedEntity(loader= PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class TaxCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

	/**
	 * Stored percentage, zero until a constructor or setVatPercentRaw replaces it; the scheduled
	 * value never overwrites it.
	 */
	@NotNull
	@DefaultNumber(0)
	@XmlElement
	@Updatable
	@org.jetbrains.annotations.NotNull
	private BigDecimal vatPercent = BigDecimal.ZERO;

    /**
     * 	Плавающая ли это категория
     *      */

    @DefaultBool(false)
    @Updatable
    private boolean isCalculated = false;


	/**
	 * Moment from which nextVatPercent takes effect; while it is null, getVatPercentCurrent
	 * ignores nextVatPercent even if that is set.
	 */
	@DefaultNull
	@Updatable
	@Nullable
	private Date nextDateTimeFrom = null;

	/**
	 * Scheduled localized name; it is only stored and returned here, and plays no part in choosing
	 * the percentage.
	 */
	@DefaultNull
	@Updatable
	@Nullable
	private LocalizableValue nextName = null;

	@DefaultNull
	@Updatable
	@Nullable
	private BigDecimal nextVatPercent = null;


	/**
	 *	Служебные поля для репликации -------------------------------------------------------------------------
	 */

	@XmlElement(name = "uniqueId")
	@DefaultNull
	private @Nullable Guid franchiseUniqueId;

	@Deprecated
	@XmlElement(name = "originalId")
	@DefaultNull
	private @Nullable Guid franchiseOriginalId;

	@XmlElement(name = "masterId")
	@DefaultNull
	private @Nullable Guid franchiseMasterId;

	/**
	 * Leaves vatPercent at zero and all scheduled and replication fields null.
	 */
	protected TaxCategory() {
	}
	
	public TaxCategory (@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
			@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
		super(id, name);
		this.vatPercent = vatPercent;
	}

	public TaxCategory(@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
		// The id string uses the unstripped value, but the name strips trailing zeros, so 10 and
		// 10.00 give the different strings TaxCategory_10 and TaxCategory_10.00 yet the same name
		// 10%.
		super(Guid.named("TaxCategory_" + vatPercent), vatPercent.stripTrailingZeros().toPlainString() + "%");
		this.vatPercent = vatPercent;
	}

	/**
	 * @deprecated в качестве процента НДС теперь нужно использовать {@link #getVatPercentCurrent()}, в качестве плавающего процента {@link #getVatPercentRaw()}
	 */
	@Deprecated
	@org.jetbrains.annotations.NotNull
	public BigDecimal getVatPercent() {
		return getVatPercentRaw();
	}

	/**
	 * Возвращает текущий процент НДС с учётом запланированного изменения {@link #getNextVatPercent()}
	 * для точки с учётом операционного дня.
	 */
	@org.jetbrains.annotations.NotNull
	public BigDecimal getVatPercentCurrent() {
		// The scheduled percentage wins only when nextVatPercent and nextDateTimeFrom are both set
		// and the operational date is on or after nextDateTimeFrom; with vatPercent 18 and
		// nextVatPercent 20, an earlier operational date returns 18 and one at or past the start
		// returns 20.
		return nextVatPercent != null && nextDateTimeFrom != null &&
			   DateUtils.isAfterOrEqual(TerminalSessionImpl.getOpDate(), nextDateTimeFrom)
			? nextVatPercent
			: vatPercent;
	}

	/**
	 * Возвращает изначальный процент НДС без учёта запланированных изменений.
	 */
	@org.jetbrains.annotations.NotNull
	public BigDecimal getVatPercentRaw() {
		return vatPercent;
	}

	/**
	 * @deprecated в качестве плавающего процента теперь нужно использовать {@link #setVatPercentRaw(BigDecimal)}
	 */
	@Deprecated
	public void setVatPercent(@org.jetbrains.annotations.NotNull BigDecimal newValue) {
		setVatPercentRaw(newValue);
	}

	/**
	 * Устанавливает "raw" значение vatPercent!
	 * Для запланированного изменения % НДС есть методы {@link #setNextDateTimeFrom(Date)},
	 * {@link #setNextVatPercent(BigDecimal)}
	 */
	public void setVatPercentRaw(@org.jetbrains.annotations.NotNull BigDecimal newValue) {
		// The scheduled fields stay untouched, so once its date is reached a scheduled percentage
		// still overrides this value in getVatPercentCurrent.
		updating();
		vatPercent = newValue;
		update();
	}

    /**
     *	Плавающий ли это налог
     * */

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setCalculated(boolean calculated) {
        updating();
        isCalculated = calculated;
        update();
    }

    public @Nullable Date getNextDateTimeFrom() {
		return nextDateTimeFrom;
	}

	public void setNextDateTimeFrom(@Nullable Date newNextDateTimeFrom) {
		updating();
		this.nextDateTimeFrom = DateUtils.copyDate(newNextDateTimeFrom);
		update();
	}

	public @Nullable LocalizableValue getNextNameLocalized() {
		return nextName;
	}

	public void setNextNameLocalized(@Nullable LocalizableValue newNextName) {
		updating();
		this.nextName = newNextName;
		update();
	}

	public @Nullable BigDecimal getNextVatPercent() {
		return nextVatPercent;
	}

	public void setNextVatPercent(@Nullable BigDecimal newNextVatPercent) {
		updating();
		this.nextVatPercent = newNextVatPercent;
		update();
	}

	@Override
	public @Nullable Guid getFranchiseUniqueId() {
		return franchiseUniqueId;
	}

	@Override
	public void setFranchiseUniqueId(@Nullable Guid original) {
		// Unlike the business setters, the replication setters assign without calling updating()
		// and update().
		this.franchiseUniqueId = original;
	}

	@Override
	@Deprecated
	public @Nullable Guid getFranchiseOriginalId() {
		return franchiseOriginalId;
	}

	@Override
	@Deprecated
	public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
		this.franchiseOriginalId = franchiseOriginalId;
	}

	@Override
	public @Nullable Guid getFranchiseMasterId() {
		return franchiseMasterId;
	}

	@Override
	public void setFranchiseMasterId(@Nullable Guid master) {
		franchiseMasterId = master;
	}
}
