/*
 * Describes a pick-one-from-list choice for a single product: default, free, minimum and maximum
 * amounts plus a splittable flag. All of them are set once by the constructor and only read back
 * by getters. It mirrors ChildChoiceBinding except that it has a splittable flag in place of the
 * no-own-restrictions flag, and it points at one Product rather than a group.
 */
package resto.frontDelivery.products;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;

/**
 * Привязка для "Выбор одного из списка"
 */
public class SimpleChoiceBinding {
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
     * Можно ли делить блюда
     */
    private boolean isSplittable;

    /**
     * Конструктор для "Выбор одного из списка"
     * @param product Продукт выбора
     * @param defaultAmount Количество позиций по умолчанию
     * @param freeOfChargeAmount Сколько блюд из данной позиции бесплатны
     * @param minimumAmount Минимальное количество позиций
     * @param maximumAmount Максимальное количество позиций
     * @param isSplittable Можно ли делить блюда
     */
    public SimpleChoiceBinding(@NotNull Product product, int defaultAmount, int freeOfChargeAmount, int minimumAmount, int maximumAmount, boolean isSplittable) {
        // Stores every argument as given, without range checks. Keeping the amounts consistent
        // with one another is the caller's job.
        this.product = product;
        this.defaultAmount = defaultAmount;
        this.freeOfChargeAmount = freeOfChargeAmount;
        this.minimumAmount = minimumAmount;
        this.maximumAmount = maximumAmount;
        this.isSplittable = isSplittable;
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
        // For example, with default 1, free 1 and maximum 3, the default portion is free and up to
        // two more would be paid under the field's rule. This getter computes nothing itself.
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
     * Можно ли делить блюда
     */
    public boolean isSplittable() {
        // Returns the splittable flag unchanged; nothing in this class derives it from the
        // amounts.
        return isSplittable;
    }
}
