/*
 * Holds, for one choice product inside a child container, the amounts that govern how many
 * portions may be taken and how many of them are free. All six values are set by the single
 * constructor and only read back through getters, since the class has no setters.
 * GroupChoiceBinding keeps a list of these as its children, so each instance describes one
 * selectable entry within a group.
 */
package resto.frontDelivery.products;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;

/**
 * Привязка детей дочернего контейнера
 */
public class ChildChoiceBinding {
    /**
     * Продукт выбора
     */
    @NotNull
    private Product product;

    /**
     * Количество позиций по умолчанию
     */
    private int defaultAmount;

    /**
     * Сколько блюд из данной позиции бесплатны
     * Остальные блюда - платные.
     */
    private int freeOfChargeAmount;

    /**
     * Минимальное количество позиций
     */
    private int minimumAmount;

    /**
     * Максимальное количество позиций
     */
    private int maximumAmount;

    /**
     * Не содержит собственных ограничений
     */
    private boolean isNotContainOwnRestrictions;

    /**
     * Конструктор класс
     * @param product Продукт выбора
     * @param defaultAmount Количество позиций по умолчанию
     * @param freeOfChargeAmount Сколько блюд из данной позиции бесплатны
     * @param minimumAmount Минимальное количество позиций
     * @param maximumAmount Максимальное количество позиций
     * @param isNotContainOwnRestrictions Не содержит собственных ограничений
     */
    public ChildChoiceBinding(@NotNull Product product, int defaultAmount, int freeOfChargeAmount, int minimumAmount, int maximumAmount, boolean isNotContainOwnRestrictions) {
        // Stores the arguments exactly as given, with no checks. Any ordering such as minimum ≤
        // default ≤ maximum, or a free amount within that range, is the caller's to keep.
        this.product = product;
        this.defaultAmount = defaultAmount;
        this.freeOfChargeAmount = freeOfChargeAmount;
        this.minimumAmount = minimumAmount;
        this.maximumAmount = maximumAmount;
        // The flag is stored apart from the four amounts, and this class never combines them.
        // Whether the amounts apply when the flag is set is decided by whoever reads the getters.
        this.isNotContainOwnRestrictions = isNotContainOwnRestrictions;
    }

    /**
     * Получить продукт выбора
     */
    @NotNull
    public Product getProduct() {
        return product;
    }

    /**
     * Получить количество позиций по умолчанию
     */
    public int getDefaultAmount() {
        return defaultAmount;
    }

    /**
     * Получить сколько блюд из данной позиции бесплатны
     * Остальные блюда - платные.
     */
    public int getFreeOfChargeAmount() {
        // With a stored value of 2 and five portions chosen, the field's rule leaves three
        // portions paid. This getter only returns the stored count and does none of that
        // arithmetic.
        return freeOfChargeAmount;
    }

    /**
     * Получить минимальное количество позиций
     */
    public int getMinimumAmount() {
        return minimumAmount;
    }

    /**
     * Получить максимальное количество позиций
     */
    public int getMaximumAmount() {
        return maximumAmount;
    }

    /**
     * Не содержит ли собственных ограничений
     */
    public boolean isNotContainOwnRestrictions() {
        // Returns the flag unchanged from construction; it is independent of the minimum and
        // maximum amounts returned above.
        return isNotContainOwnRestrictions;
    }
}
