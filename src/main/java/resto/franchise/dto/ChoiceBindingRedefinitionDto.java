/*
 * Carries a ChoiceBindingRedefinition in the same nested shape as ChoiceBindingDto, minus the
 * flags. The minimum and maximum are boxed Integers so that "not redefined" (null) stays distinct
 * from an explicit 0 through XML. Only the default and free-of-charge amounts are plain ints with
 * 0 defaults. The no-arg constructor is public, so instances can also be created empty outside
 * unmarshalling, with modifierId left null.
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

import resto.front.ChoiceBindingRedefinition;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChoiceBindingRedefinitionDto {

	@NotNull
	private UUID modifierId = null;

	/**
	 * Null means no minimum was given. An absent XML element also leaves it null.
	 */
	@Nullable
	private Integer minimumAmount = null;

	@Nullable
	private Integer maximumAmount = null;

	private int defaultAmount = 0;

	private int freeOfChargeAmount = 0;

    @XmlElementWrapper(name = "childModifiers")
    @XmlElement(name = "childModifier")
    @Nullable
    private Collection<ChoiceBindingRedefinitionDto> childModifiers = null;

	@SuppressWarnings("UnusedDeclaration")
	public ChoiceBindingRedefinitionDto() {
	}

	public ChoiceBindingRedefinitionDto(@NotNull ChoiceBindingRedefinition choiceBindingRedefinition) {
		this.modifierId = DtoHelper.getOriginalUUID(choiceBindingRedefinition.getModifier());

		// Assigned into boxed fields, so a null from the source stays null here with no unboxing.
		this.minimumAmount = choiceBindingRedefinition.getMinimumAmount();
		this.maximumAmount = choiceBindingRedefinition.getMaximumAmount();
		this.defaultAmount = choiceBindingRedefinition.getDefaultAmount();
		this.freeOfChargeAmount = choiceBindingRedefinition.getFreeOfChargeAmount();

        // Recursion follows the source tree. A null child list stays null, and an empty one
        // becomes an empty list.
        if (choiceBindingRedefinition.getChildModifiers() != null)
            this.childModifiers = choiceBindingRedefinition.getChildModifiers().stream().map(ChoiceBindingRedefinitionDto::new).collect(Collectors.toList());
	}

	@NotNull
	public UUID getModifier() {
		return modifierId;
	}

	@Nullable
	public Integer getMinimumAmount() {
		return minimumAmount;
	}

	@Nullable
	public Integer getMaximumAmount() {
		return maximumAmount;
	}

	public int getDefaultAmount() {
		return defaultAmount;
	}

	public int getFreeOfChargeAmount() {
		return freeOfChargeAmount;
	}

    @Nullable
    public Collection<ChoiceBindingRedefinitionDto> getChildModifiers() {
        return childModifiers;
    }
}
