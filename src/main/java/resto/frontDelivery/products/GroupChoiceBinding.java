/*
 * Describes a set-list choice: a product group, the ChildChoiceBinding entries that can be picked
 * inside it, and group-wide limits on free, minimum and maximum dishes plus a splittable flag. The
 * constructor captures everything, and the getters return it unchanged. Unlike the child entries,
 * the group carries no default amount.
 */
package resto.frontDelivery.products;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;

/**
 * Привязка для "Список наборов"
 */
public class GroupChoiceBinding {

    /**
     * Продукт контейнер для наборов
     */
    @NotNull
    private ProductGroup productGroup;

    /**
     * Список продуктов выбора
     */
    @NotNull
    private List<ChildChoiceBinding> children;

    /**
     * Количество бесплатных блюд
     */
    private int freeOfChargeAmount;

    /**
     * Минимально число блюд
     */
    private int minimumAmount;

    /**
     * Максимальное число блюд
     */
    private int maximumAmount;

    /**
     * Можно ли делить блюда
     */
    private boolean isSplittable;

    /**
     * Конструктор для "Список наборов"
     * @param productGroup Продукт контейнер для наборов
     * @param children Список продуктов выбора
     * @param freeOfChargeAmount Количество бесплатных блюд
     * @param minimumAmount Минимально число блюд
     * @param maximumAmount Максимальное число блюд
     * @param isSplittable Можно ли делить блюда
     */
    public GroupChoiceBinding(@NotNull ProductGroup productGroup, @NotNull List<ChildChoiceBinding> children, int freeOfChargeAmount, int minimumAmount, int maximumAmount, boolean isSplittable) {
        this.productGroup = productGroup;
        // Keeps the caller's list reference without copying it. Later changes to that list show
        // through getChildren, and changes made through the returned list affect this binding.
        this.children = children;
        this.freeOfChargeAmount = freeOfChargeAmount;
        this.minimumAmount = minimumAmount;
        this.maximumAmount = maximumAmount;
        this.isSplittable = isSplittable;
    }

    /**
     * Получить продукт контейнер для наборов
     */
    @NotNull
    public ProductGroup getProductGroup() {
        return productGroup;
    }

    /**
     * Получить список продуктов выбора
     */
    @NotNull
    public List<ChildChoiceBinding> getChildren() {
        return children;
    }

    /**
     * Получить Количество бесплатных блюд
     */
    public int getFreeOfChargeAmount() {
        // The group-level amounts sit alongside each child's own amounts, and this class does not
        // reconcile the two. For example, a group maximum of 3 next to a child maximum of 5 is
        // stored as is.
        return freeOfChargeAmount;
    }

    /**
     * Получить Минимально число блюд
     */
    public int getMinimumAmount() {
        return minimumAmount;
    }

    /**
     * Получить Максимальное число блюд
     */
    public int getMaximumAmount() {
        return maximumAmount;
    }

    /**
     * Можно ли делить блюда
     */
    public boolean isSplittable() {
        // Returns the flag exactly as passed to the constructor.
        return isSplittable;
    }
}
