/*
 * Holds a persisted, root-cached payment method with a short name, a system flag and five group
 * flags: cash, non-cash, prepay, postpay and consideration. All group flags are false until set.
 * Validation through the Validatable contract allows at most one of the five to be true. The
 * setters accept any combination, so a conflict is reported only when validate runs.
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@RootCachedEntity(loader=PersistedEntityLoader.class)
public class PaymentMethod extends LocalizableNamePersistedEntity implements Validatable {

	private String shortName;
	private boolean system;
	private boolean cash;
	private boolean nonCash;
	private boolean prepay;
	private boolean postpay;
	private boolean consideration;

    public PaymentMethod() {
    }

	/**
	 * Both naming constructors set only system and shortName. System has no setter, so it is fixed
	 * from construction on.
	 */
	public PaymentMethod(
			@NotNull Guid id, 
			@NotNull String name, 
			boolean system, 
			@NotNull String shortName) {
		super(id, name);
		this.system = system;
		this.shortName = shortName;
	}
	
	public PaymentMethod(
			@NotNull Guid id, 
			@NotNull LocalizedMessages name, 
			boolean system, 
			@NotNull String shortName) {
		super(id, name);
		this.system = system;
		this.shortName = shortName;
	}

	@Override
	public void validate(@NotNull ValidationInfo info) {
		// Counts the group flags that are set; zero is allowed and one is the usual case. Example:
		// cash and prepay both true give groupsCount 2, so a single error is added that lists all
		// five flag values.
		int groupsCount = 0;
		if (isCash()) {
			groupsCount++;
		}
		if (isNonCash()) {
			groupsCount++;
		}
		if (isPrepay()) {
			groupsCount++;
		}
		if (isPostpay()) {
			groupsCount++;
		}
		if (isConsideration()) {
			groupsCount++;
		}
		if (groupsCount > 1) {
			info.error(String.format("Payment method %s may belong at most one of five groups. " +
				"Current: cash(%s), noncash(%s), prepay(%s), postpay(%s), consideration(%s)", 
				getName(), cash, nonCash, prepay, postpay, consideration));
		}
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		updating();
		this.shortName = shortName;
		update();
	}

	public boolean isSystem() {
		return system;
	}

	public boolean isCash() {
		return cash;
	}

	public void setCash(boolean cash) {
		updating();
		this.cash = cash;
		update();
	}

	public boolean isNonCash() {
		return nonCash;
	}

	public void setNonCash(boolean nonCash) {
		updating();
		this.nonCash = nonCash;
		update();
	}

	public boolean isPrepay() {
		return prepay;
	}

	public void setPrepay(boolean prepay) {
		updating();
		this.prepay = prepay;
		update();
	}

	public boolean isPostpay() {
		return postpay;
	}

	public void setPostpay(boolean postpay) {
		updating();
		this.postpay = postpay;
		update();
	}

	public boolean isConsideration() {
		return consideration;
	}

	public void setConsideration(boolean consideration) {
		updating();
		this.consideration = consideration;
		update();
	}
}
