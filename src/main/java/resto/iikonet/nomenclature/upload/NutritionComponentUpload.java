/*
 * Carries one nutrition component's id, priority, name and amount for upload. It can be built
 * three ways: by the full constructor, by the no-argument constructor followed by the setters, or
 * by of. The of method copies id, priority and name from a NutritionComponent and adds an amount
 * supplied separately.
 */
package resto.iikonet.nomenclature.upload;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.store.NutritionComponent;
import resto.db.ConstructorWithoutArgs;

public class NutritionComponentUpload {

    @NotNull
    private UUID nutritionComponent;

    private int priority;

    @NotNull
    private String name;

    @NotNull
    private BigDecimal amount;

    @ConstructorWithoutArgs
    public NutritionComponentUpload() {
        nutritionComponent = null;
        priority = 0;
        name = null;
        amount = null;
    }

    public NutritionComponentUpload(@NotNull UUID nutritionComponent, int priority, @NotNull String name, @NotNull BigDecimal amount) {
        this.nutritionComponent = nutritionComponent;
        this.priority = priority;
        this.name = name;
        this.amount = amount;
    }

    /**
     * The id is converted with toUUID on the component's id. A null nutritionComponent argument
     * throws NullPointerException at getId, before any object is built.
     */
    public static NutritionComponentUpload of(NutritionComponent nutritionComponent, BigDecimal amount) {
        return new NutritionComponentUpload(
                nutritionComponent.getId().toUUID(),
                nutritionComponent.getPriority(),
                nutritionComponent.getName(),
                amount
        );
    }

    @NotNull
    public UUID getNutritionComponent() {
        return nutritionComponent;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setNutritionComponent(@NotNull UUID nutritionComponent) {
        this.nutritionComponent = nutritionComponent;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
