/*
 * Mirrors a ChoiceBinding, a modifier link with amount limits and flags, as XML. Child modifiers
 * are converted by the same constructor, so a whole tree of bindings becomes nested childModifier
 * elements under a childModifiers wrapper. The private no-arg constructor sets nothing, so an
 * unmarshalled instance keeps the field initializers for any absent element: maximum 1, other
 * amounts 0, flags false. Instances are read-only after construction, since there are no setters.
 */
package resto.franchise.dto;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.ChoiceBinding;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChoiceBindingDto {

	@NotNull
	private UUID modifierId = null;

	private int minimumAmount = 0;

	/**
	 * Defaults to 1, so XML without this element allows one unit while the minimum and default
	 * stay 0.
	 */
	private int maximumAmount = 1;

	private int defaultAmount = 0;

	private int freeOfChargeAmount = 0;

	private boolean hideIfDefaultAmount = false;

	private boolean required = false;

	private boolean splittable = false;

    private boolean childModifiersHaveMinMaxRestrictions = false;

    /**
     * Stays null when the source binding had no child list, so the null and empty cases stay
     * distinct.
     */
    @XmlElementWrapper(name = "childModifiers")
    @XmlElement(name = "childModifier")
    @Nullable
    private Collection<ChoiceBindingDto> childModifiers = null;

	@SuppressWarnings("UnusedDeclaration")
	private ChoiceBindingDto() {
	}

	public ChoiceBindingDto(@NotNull ChoiceBinding choiceBinding) {
		this.modifierId = DtoHelper.getOriginalUUID(choiceBinding.getModifier());

        this.minimumAmount = choiceBinding.getMinimumAmount();
        this.maximumAmount = choiceBinding.getMaximumAmount();
        this.defaultAmount = choiceBinding.getDefaultAmount();
        this.freeOfChargeAmount = choiceBinding.getFreeOfChargeAmount();
        this.hideIfDefaultAmount = choiceBinding.isHideIfDefaultAmount();
        this.required = choiceBinding.isRequired();
        this.splittable = choiceBinding.isSplittable();
	    this.childModifiersHaveMinMaxRestrictions = choiceBinding.isChildModifiersHaveMinMaxRestrictions();

        // Each child goes through this constructor again, so nesting depth matches the source. A
        // null source list leaves the field null, while an empty one yields an empty list.
        if (choiceBinding.getChildModifiers() != null)
            this.childModifiers = choiceBinding.getChildModifiers().stream().map(ChoiceBindingDto::new).collect(Collectors.toList());
	}

	/**
	 * The XML element is named after the field, modifierId, while the accessor is getModifier.
	 */
	@NotNull
	public UUID getModifier() {
		return modifierId;
	}

	public int getMinimumAmount() {
		return minimumAmount;
	}

	public int getMaximumAmount() {
		return maximumAmount;
	}

	public int getDefaultAmount() {
		return defaultAmount;
	}

	public int getFreeOfChargeAmount() {
		return freeOfChargeAmount;
	}

	public boolean isHideIfDefaultAmount() {
		return hideIfDefaultAmount;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSplittable() {
		return splittable;
	}

    public boolean isChildModifiersHaveMinMaxRestrictions() {
        return childModifiersHaveMinMaxRestrictions;
    }

    @Nullable
    public Collection<ChoiceBindingDto> getChildModifiers() {
        return childModifiers;
    }

}
