/*
 * Pairs a nutrition component's UUID with an amount for document transfer. It is built either
 * empty for binders or from a NutritionComponent through of, which converts the component's id to
 * a UUID.
 */
package resto.api.v1.document.dto.product;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.NutritionComponent;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class NutritionComponentDto {
    @XmlElement
    private @NotNull UUID nutritionComponent;
    @XmlElement
    private  @NotNull BigDecimal amount;

    /**
     * Leaves both fields null despite their NotNull annotations, so the setters must run before
     * the getters are read.
     */
    @ConstructorWithoutArgs
    public NutritionComponentDto(){
        this.nutritionComponent = null;
        this.amount = null;
    }

    public NutritionComponentDto(@NotNull UUID nutritionComponent, @NotNull BigDecimal amount) {
        this.nutritionComponent = nutritionComponent;
        this.amount = amount;
    }

    public static NutritionComponentDto of(NutritionComponent nutritionComponent, BigDecimal amount){
        return new NutritionComponentDto(nutritionComponent.getId().toUUID(), amount);
    }

    /**
     * The reader is named getId while its writer is setNutritionComponent, so both touch the same
     * field under different names.
     */
    public @NotNull UUID getId() {
        return nutritionComponent;
    }

    public @NotNull BigDecimal getAmount() {
        return amount;
    }

    public void setNutritionComponent(@NotNull UUID id) {
        nutritionComponent = id;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
