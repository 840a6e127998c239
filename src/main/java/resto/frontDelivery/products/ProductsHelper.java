/*
 * Turns a product's modifier setup into lists of simple and group modifier bindings, then prices
 * the modifiers ordered with a dish by subtracting free-of-charge amounts. The bindings come from
 * the product's own modifiers or, when present, from a modifier schema with its redefinitions. The
 * output of getAvailableModifiers is the input calculateModifiersSum expects, and that method
 * writes each matched DTO's sum in place. Separate helpers choose a product size, look up a price
 * by department and client price category for a delivery date, and check that a product may be
 * used through the delivery API. All methods are static and keep no state; convertChildModifiers
 * reads every product through the service locator's entity manager.
 */
package resto.frontDelivery.products;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.DepartmentPriceCategoryKey;
import resto.back.pricing.PricingService;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.AbstractChoiceBinding;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.ProductHelper;

public class ProductsHelper {

    @NotNull
    public static Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> getAvailableModifiers(
            @NotNull Product product) {
        // The schema path is taken only when both the schema and its redefinitions are non-null; a
        // schema without redefinitions falls back to the product's own modifiers.
        if (product.getModifierSchema() != null && product.getModifierSchemaRedefinitions() != null) {
            Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> modifiersFromSchema = getModifiers(product.getModifierSchema().getModifiers());
            List<SimpleChoiceBinding> simpleModifiersWithRedefinitions = getSimpleModifiersWithRedefinitions(modifiersFromSchema.getFirstStrict(), product.getModifierSchemaRedefinitions());
            List<GroupChoiceBinding> groupModifiersWithRedefinitions = getGroupModifiersWithRedefinitions(modifiersFromSchema.getSecondStrict(), product.getModifierSchemaRedefinitions());
            return new Pair<>(simpleModifiersWithRedefinitions, groupModifiersWithRedefinitions);
        } else {
            return getModifiers(product.getModifiers());
        }
    }

    /**
     * Returns nothing: it sets the sum on matching DTOs in the given collection. DTOs that match
     * no available binding keep whatever sum they already had. A modifier's amount is per one
     * parent dish unless its product is independent of the parent amount, in which case it is
     * already a total.
     */
    public static void calculateModifiersSum(@NotNull Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> availableModifiers,
                                             BigDecimal parentAmount,
                                             @NotNull Collection<DeliveryOrderItemModifierDto> modifiers) {
        availableModifiers.getFirstStrict().forEach(simple -> {

            // A simple modifier must have no modifier group, so a group child ordered with the
            // same product is never priced here.
            List<DeliveryOrderItemModifierDto> simpleModifiers = modifiers.stream()
                    .filter(m -> (m.getProduct().getProductId().equals(simple.getProduct().getId())
                            && m.getModifierGroup() == null))
                    .collect(Collectors.toList());

            // Yields null when nothing matches, but throws IllegalArgumentException if the order
            // holds two simple modifiers with the same product.
            DeliveryOrderItemModifierDto modifier = Iterables.getOnlyElement(simpleModifiers, null);
            if (modifier != null) {
                BigDecimal totalModifierAmount;
                if (simple.getProduct().isAmountIndependentOfParentAmount()) {
                    totalModifierAmount = modifier.getAmount();
                } else {
                    totalModifierAmount = DecimalUtils.MATH_MONEY_STRATEGY.multiply(modifier.getAmount(), parentAmount);
                }
                // The free amount is scaled like the total amount. For example, free
                // 1, modifier amount 2, parent amount 3 gives total 6 and free 3, so the sum is 3
                // times the price.
                BigDecimal freeOfChangeAmount = simple.getProduct().isAmountIndependentOfParentAmount()
                        ? BigDecimal.valueOf(simple.getFreeOfChargeAmount())
                        : DecimalUtils.MATH_MONEY_STRATEGY.multiply(BigDecimal.valueOf(simple.getFreeOfChargeAmount()), parentAmount);
                BigDecimal amountOfNotFreeModifiers = totalModifierAmount.subtract(freeOfChangeAmount);
                // A surplus of free amount never produces a negative sum; it is clamped to zero.
                if (amountOfNotFreeModifiers.compareTo(BigDecimal.ZERO) <= 0) {
                    modifier.setSum(BigDecimal.ZERO);
                } else {
                    modifier.setSum(DecimalUtils.MATH_MONEY_STRATEGY.multiply(amountOfNotFreeModifiers, modifier.getPrice()));
                }
            }
        });

        // Free amount of a group is spent on the most expensive modifiers first
        final Comparator<DeliveryOrderItemModifierDto> comparator = Comparator
                .comparing(DeliveryOrderItemModifierDto::getPrice).reversed()
                .thenComparing(m -> m.getProduct().getProductId());

        // The group's free amount, scaled by the parent amount, is a pool shared by all children
        // of the group and drained in the sorted order below.
        availableModifiers.getSecondStrict().forEach(group -> {
            BigDecimal remainingCountOfFreeModifiers = DecimalUtils.MATH_MONEY_STRATEGY.multiply(BigDecimal.valueOf(group.getFreeOfChargeAmount()), parentAmount);

            // Only the first matching DTO per child is kept. Further DTOs for the same child and
            // group are left with their existing sum.
            Map<ChildChoiceBinding, DeliveryOrderItemModifierDto> modifiersMap = new HashMap<>();
            group.getChildren().stream().forEach(child -> {
                final List<DeliveryOrderItemModifierDto> childModifiers = modifiers.stream()
                        .filter(m -> (m.getProduct().getProductId().equals(child.getProduct().getId())
                                && m.getModifierGroup() != null
                                && m.getModifierGroup().getProductGroupId().equals(group.getProductGroup().getId())))
                        .collect(Collectors.toList());
                if (!childModifiers.isEmpty()) {
                    modifiersMap.put(child, childModifiers.iterator().next());
                }
            });
            // Ties on price are broken by product id, so the order does not depend on HashMap
            // iteration order.
            List<Map.Entry<ChildChoiceBinding, DeliveryOrderItemModifierDto>> modifiersMapSorted = modifiersMap.entrySet()
                    .stream().sorted(Map.Entry.comparingByValue(comparator)).collect(Collectors.toList());

            for (Iterator<Map.Entry<ChildChoiceBinding, DeliveryOrderItemModifierDto>> iterator = modifiersMapSorted.iterator();
                 iterator.hasNext();) {
                Map.Entry<ChildChoiceBinding, DeliveryOrderItemModifierDto> pair = iterator.next();
                final ChildChoiceBinding child = pair.getKey();
                final DeliveryOrderItemModifierDto modifier = pair.getValue();

                BigDecimal totalModifierAmount;
                if (child.getProduct().isAmountIndependentOfParentAmount()) {
                    totalModifierAmount = modifier.getAmount();
                } else {
                    totalModifierAmount = DecimalUtils.MATH_MONEY_STRATEGY.multiply(modifier.getAmount(), parentAmount);
                }

                // A child's free limit is scaled the same way as its total amount, so both are in
                // the same units before being compared.
                BigDecimal childFreeOfChangeAmount;
                if (child.getProduct().isAmountIndependentOfParentAmount()) {
                    childFreeOfChangeAmount = BigDecimal.valueOf(child.getFreeOfChargeAmount());
                } else {
                    childFreeOfChangeAmount = DecimalUtils.MATH_MONEY_STRATEGY.multiply(BigDecimal.valueOf(child.getFreeOfChargeAmount()), parentAmount);
                }
                // A child can never take more than what is left of the group pool, even if its own
                // limit is higher.
                BigDecimal availableCountOfFreeModifiers = childFreeOfChangeAmount.min(remainingCountOfFreeModifiers);
                BigDecimal amountOfNotFreeModifiers = totalModifierAmount.subtract(availableCountOfFreeModifiers);

                // Example: pool 2 with parent amount 1. Child A at 100 with amount 3 and free
                // limit 2 gets 2 free, sum 100, and the pool drops to 0. Child B at 50 with amount
                // 1 then gets 0 free and sum 50.
                if (amountOfNotFreeModifiers.compareTo(BigDecimal.ZERO) > 0) {
                    modifier.setSum(DecimalUtils.MATH_MONEY_STRATEGY.multiply(amountOfNotFreeModifiers, modifier.getPrice()));
                    remainingCountOfFreeModifiers = remainingCountOfFreeModifiers.subtract(availableCountOfFreeModifiers);
                } else {
                    modifier.setSum(BigDecimal.ZERO);
                    // Fully free children use only their actual amount. For example, pool 2 and
                    // amount 1 leave 1 in the pool for the next child.
                    remainingCountOfFreeModifiers = remainingCountOfFreeModifiers.subtract(totalModifierAmount);
                }
            }
        });
    }

    /**
     * Returns null when there is no active scale. Otherwise it returns the scale's default size if
     * that size is among the product's active sizes of this scale, or else the first such active
     * size. If no active size exists, the scale's default is returned unchecked and may be null.
     */
    @Nullable
    public static ProductSize getAvailableDefaultSize(@NotNull Product product) {
        if (product.getProductScaleActive() == null) {
            return null;
        }

        ProductSize defaultProductSize = product.getProductScaleActive().getDefaultProductSize();
        Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                .filter(productSize -> Objects.equals(productSize.getProductScale(), product.getProductScaleActive()))
                .collect(Collectors.toList());

        if (!activeProductSizes.isEmpty()) {
            if (defaultProductSize == null
                    || !activeProductSizes.contains(defaultProductSize)) {
                defaultProductSize = activeProductSizes.iterator().next();
            }
        }

        return defaultProductSize;
    }

    /**
     * True when the product has neither an active scale nor a requested size. False when only one
     * of them is present. Otherwise the size must belong to the active scale and be one of its
     * active sizes.
     */
    private static boolean isProductSizeAvailable(@NotNull Product product, @Nullable ProductSize productSize) {
        ProductScale productScale = product.getProductScaleActive();
        if (product.getProductScaleActive() == null && productSize == null) {
            return true;
        }
        if (productScale == null || productSize == null) {
            return false;
        }
        Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                .filter(size -> Objects.equals(size.getProductScale(), productScale))
                .collect(Collectors.toList());
        return Objects.equals(productSize.getProductScale(), productScale)
                && !activeProductSizes.isEmpty() && activeProductSizes.contains(productSize);
    }

    @Nullable
    private static ProductSize getModifierSize(@NotNull Product product, @Nullable ProductSize size) {
        // A modifier may have no size matching the main dish. In that case its own default is
        // used, for example null for a modifier without a scale, which asks for the unsized price.
        ProductSize modifierSize = isProductSizeAvailable(product, size) ? size : getAvailableDefaultSize(product);
        return modifierSize;
    }

    /**
     * Returns zero when no price is found for the product and size, and also when the price is not
     * included in the menu for a main dish. Modifiers get their price even when it is not included
     * in the menu.
     */
    @NotNull
    public static BigDecimal getProductPrice(@NotNull Guid productId,
                                             @Nullable Guid sizeId,
                                             @Nullable DeliveryTerminal terminal,
                                             @Nullable DepartmentEntity department,
                                             @NotNull Date deliveryDate,
                                             @NotNull EntityManager entityManager,
                                             boolean isModifier) {
        Product product = entityManager.getStrict(Product.class, productId);
        ProductSize mainDishSize = sizeId != null ? entityManager.getStrict(ProductSize.class, sizeId) : null;
        ProductSize size = isModifier ? getModifierSize(product, mainDishSize) : mainDishSize;
        // The client price category comes only from the terminal; without a terminal the
        // department's default price is used.
        ClientPriceCategory category = null;
        if (terminal != null) {
            category = terminal.getClientPriceCategory();
        }
        // A terminal bound to a department overrides the department argument. The current
        // department is used only when neither is given.
        if (terminal != null && terminal.getDepartmentEntityId() != null) {
            department = entityManager.getStrict(DepartmentEntity.class, terminal.getDepartmentEntityId());
        } else if (department == null) {
            department = DepartmentService.getCurrentDepartmentUnsafe();
        }

        Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair>> prices = PricingService.getPricesIncludedInMenu(
                Collections.singleton(product),
                Collections.singleton(department),
                deliveryDate, true);
        // The key includes the resolved size, so a sized product with a null size, or the reverse,
        // finds no entry and prices at zero.
        Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair> priceIncludedInMenu = prices.get(ProductSizeKey.of(product, size));
        if (priceIncludedInMenu == null) {
            return BigDecimal.ZERO;
        }
        DepartmentPriceCategoryKey key = new DepartmentPriceCategoryKey(department, category);
        PricingService.PriceIncludedPair priceIncludedPair = priceIncludedInMenu.get(key);
        // When the terminal's category has no price, the department's price without a category is
        // used instead.
        if (priceIncludedPair == null) {
            priceIncludedPair = priceIncludedInMenu.get(new DepartmentPriceCategoryKey(department, null));
        }
        if (priceIncludedPair == null || (!priceIncludedPair.isIncludedInMenu() && !isModifier)) {
            return BigDecimal.ZERO;
        }
        return priceIncludedPair.getPrice();
    }

    /**
     * A matching redefinition replaces only the default and free-of-charge amounts; minimum,
     * maximum and splittable stay as they are. Two redefinitions for the same product make
     * getOnlyElement throw.
     */
    @NotNull
    private static List<SimpleChoiceBinding> getSimpleModifiersWithRedefinitions(
            @NotNull Collection<SimpleChoiceBinding> simpleModifiers,
            @NotNull Collection<ChoiceBindingRedefinition> modifierSchemaRedefinitions) {
        return simpleModifiers.stream().map(simpleModifier -> {
            List<ChoiceBindingRedefinition> simpleAdditions = modifierSchemaRedefinitions.stream()
                    .filter(a -> (a.getModifier() instanceof Product && a.getModifier().equals(simpleModifier.getProduct())))
                    .collect(Collectors.toList());
            ChoiceBindingRedefinition simpleAddition =
                    Iterables.getOnlyElement(simpleAdditions, null);

            if (simpleAddition == null) {
                return simpleModifier;
            }
            return new SimpleChoiceBinding(
                    simpleModifier.getProduct(),
                    simpleAddition.getDefaultAmount(),
                    simpleAddition.getFreeOfChargeAmount(),
                    simpleModifier.getMinimumAmount(),
                    simpleModifier.getMaximumAmount(),
                    simpleModifier.isSplittable()
            );
        }).collect(Collectors.toList());
    }

    /**
     * Redefinitions are matched to groups by product group, and to children through that group
     * redefinition's child list. A child is never matched against the top-level redefinitions.
     */
    @NotNull
    private static List<GroupChoiceBinding> getGroupModifiersWithRedefinitions(
            @NotNull Collection<GroupChoiceBinding> groupModifiers,
            @NotNull Collection<ChoiceBindingRedefinition> modifierSchemaRedefinitions) {
        return groupModifiers.stream().map(groupModifier -> {
            List<ChoiceBindingRedefinition> groupAdditions = modifierSchemaRedefinitions.stream()
                    .filter(a -> (a.getModifier() instanceof ProductGroup && a.getModifier().equals(groupModifier.getProductGroup())))
                    .collect(Collectors.toList());
            ChoiceBindingRedefinition groupAddition =
                    Iterables.getOnlyElement(groupAdditions, null);

            // The group's free amount comes from the redefinition when one exists. Children that
            // follow the group inherit this value below.
            int groupFreeOfChargeAmount = groupAddition == null ? groupModifier.getFreeOfChargeAmount() : groupAddition.getFreeOfChargeAmount();

            List<ChildChoiceBinding> children = groupModifier.getChildren().stream().map(childModifier -> {
                // Child redefinitions are looked up by product, and more than one for the same
                // product makes getOnlyElement throw.
                ChoiceBindingRedefinition childAddition = (groupAddition == null || groupAddition.getChildModifiers() == null) ?
                        null
                        :
                        Iterables.getOnlyElement(groupAddition.getChildModifiers().stream()
                                .filter(a -> (a.getModifier().equals(childModifier.getProduct())))
                                .collect(Collectors.toList()), null);
                if (childAddition == null) {
                    // Children that follow the group get the possibly redefined group free amount.
                    // Children with their own restrictions keep their binding unchanged.
                    if (childModifier.isNotContainOwnRestrictions()) {
                        return new ChildChoiceBinding(
                                childModifier.getProduct(),
                                childModifier.getDefaultAmount(),
                                groupFreeOfChargeAmount,
                                childModifier.getMinimumAmount(),
                                childModifier.getMaximumAmount(),
                                true);
                    } else {
                        return childModifier;
                    }
                }

                // When a child redefinition exists, a new binding is built from its default and
                // free amounts and the child's other values, including its own restriction flag.
                return new ChildChoiceBinding(
                        childModifier.getProduct(),
                        childAddition.getDefaultAmount(),
                        childAddition.getFreeOfChargeAmount(),
                        childModifier.getMinimumAmount(),
                        childModifier.getMaximumAmount(),
                        childModifier.isNotContainOwnRestrictions());
            }).collect(Collectors.toList());

            return new GroupChoiceBinding(
                    groupModifier.getProductGroup(),
                    children,
                    groupFreeOfChargeAmount,
                    groupModifier.getMinimumAmount(),
                    groupModifier.getMaximumAmount(),
                    groupModifier.isSplittable()
            );
        }).collect(Collectors.toList());
    }

    /**
     * A null collection gives two empty lists. Bindings that are neither single nor group
     * modifiers are dropped.
     */
    @NotNull
    private static Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> getModifiers(@Nullable Collection<ChoiceBinding> modifiers) {
        if (modifiers == null) {
            return new Pair<>(Collections.emptyList(), Collections.emptyList());
        }
        final List<SimpleChoiceBinding> simpleModifiers = modifiers.stream()
                .filter(ChoiceBinding::isSingleModifier)
                .map(ProductsHelper::convertSimpleModifier)
                .collect(Collectors.toList());
        final List<GroupChoiceBinding> groupModifiers = modifiers.stream()
                .filter(ChoiceBinding::isGroupModifier)
                .map(ProductsHelper::convertGroupModifier)
                .collect(Collectors.toList());
        return new Pair<>(simpleModifiers, groupModifiers);
    }

    @NotNull
    private static SimpleChoiceBinding convertSimpleModifier(@NotNull ChoiceBinding choiceBinding) {
        // The cast relies on the isSingleModifier filter in getModifiers, and would throw
        // ClassCastException for any other modifier.
        final Product product = (Product) choiceBinding.getModifier();
        return new SimpleChoiceBinding(product,
                choiceBinding.getDefaultAmount(),
                choiceBinding.getFreeOfChargeAmount(),
                choiceBinding.getMinimumAmount(),
                choiceBinding.getMaximumAmount(),
                choiceBinding.isSplittable());
    }

    @NotNull
    private static GroupChoiceBinding convertGroupModifier(@NotNull ChoiceBinding choiceBinding) {
        // The cast relies on the isGroupModifier filter in getModifiers, as in
        // convertSimpleModifier.
        final ProductGroup productGroup = (ProductGroup) choiceBinding.getModifier();
        final List<ChildChoiceBinding> childModifiers = convertChildModifiers(choiceBinding, productGroup);

        return new GroupChoiceBinding(
                productGroup,
                childModifiers,
                choiceBinding.getFreeOfChargeAmount(),
                choiceBinding.getMinimumAmount(),
                choiceBinding.getMaximumAmount(),
                choiceBinding.isSplittable());
    }

    @NotNull
    private static List<ChildChoiceBinding> convertChildModifiers(@NotNull ChoiceBinding groupChoiceBinding,
                                                                  @NotNull ProductGroup productGroup) {

        // Scans every product known to the entity manager and keeps modifiers whose parent is this
        // group. Cost grows with the whole product catalogue, and the result follows getAll's
        // order.
        final Collection<Product> childProducts = RestoServiceLocator.get(EntityManager.class)
                .getAll(Product.class)
                .stream()
                .filter(product -> product.getType() == ProductType.MODIFIER &&
                        Objects.equals(product.getParent(), productGroup))
                .collect(Collectors.toList());

        // With no explicit child bindings, every product from the group's own child list becomes a
        // child with default 0, minimum 0, the group's maximum and free amount, and the flag
        // marking it as following the group.
        if (groupChoiceBinding.getChildModifiers() == null || groupChoiceBinding.getChildModifiers().isEmpty()) {
            return productGroup.getChildProducts().stream()
                    .map(product -> new ChildChoiceBinding(
                            product,
                            0,
                            groupChoiceBinding.getFreeOfChargeAmount(),
                            0,
                            groupChoiceBinding.getMaximumAmount(),
                            true
                    ))
                    .collect(Collectors.toList());
        }

        // A product may have several explicit bindings, and each one becomes its own child binding
        // below.
        Map<ProductTreeEntity, Collection<ChoiceBinding>> childModifiers =
                Multimaps.index(groupChoiceBinding.getChildModifiers(), AbstractChoiceBinding::getModifier).asMap();

        List<ChildChoiceBinding> resultModifiers = Lists.newArrayList();
        // The result follows the filtered product list. Explicit bindings for products that are
        // not modifiers of this group are dropped, and group modifiers without a binding get the
        // same defaults as above.
        for (Product product : childProducts) {
            Collection<ChoiceBinding> choiceBindings = childModifiers.get(product);
            if (choiceBindings == null || choiceBindings.isEmpty()) {
                resultModifiers.add(new ChildChoiceBinding(
                        product,
                        0,
                        groupChoiceBinding.getFreeOfChargeAmount(),
                        0,
                        groupChoiceBinding.getMaximumAmount(),
                        true
                ));
            } else {
                resultModifiers.addAll(choiceBindings.stream()
                        .map(childBinding -> convertChildModifier(childBinding,
                                groupChoiceBinding.isChildModifiersHaveMinMaxRestrictions(),
                                groupChoiceBinding.getMaximumAmount(),
                                groupChoiceBinding.getFreeOfChargeAmount()))
                        .collect(Collectors.toList())
                );
            }
        }
        return resultModifiers;
    }

    /**
     * With restrictions, the child's own minimum, maximum and free amount are used. Without them,
     * the child gets minimum 0 and the group's maximum and free amount. The last flag is always
     * false, so getGroupModifiersWithRedefinitions keeps these children unchanged when they have
     * no redefinition.
     */
    @NotNull
    private static ChildChoiceBinding convertChildModifier(@NotNull ChoiceBinding choiceBinding,
                                                           boolean withMinMaxRestrictions,
                                                           int groupMaxAmount,
                                                           int groupFreeOfChargeAmount) {
        int minAmount;
        int maxAmount;
        int freeOfChargeAmount;
        if (withMinMaxRestrictions) {
            minAmount = choiceBinding.getMinimumAmount();
            maxAmount = choiceBinding.getMaximumAmount();
            freeOfChargeAmount = choiceBinding.getFreeOfChargeAmount();
        } else {
            minAmount = 0;
            maxAmount = groupMaxAmount;
            freeOfChargeAmount = groupFreeOfChargeAmount;
        }
        return new ChildChoiceBinding((Product) choiceBinding.getModifier(),
                choiceBinding.getDefaultAmount(),
                freeOfChargeAmount,
                minAmount,
                maxAmount,
                false);
    }

    /**
     * The checks run in order: missing and deleted products both give code 103, and products that
     * can be bought from the cash desk give 122. The null check must come first because the later
     * checks call methods on the result.
     */
    public static Product getProduct(@NotNull EntityManager entityManager, @NotNull Guid productId)
            throws IikoBizRequestProcessException {
        final Product result = entityManager.get(Product.class, productId);
        if (result == null) {
            throw new IikoBizRequestProcessException(
                String.format("Product %s not found", productId.format()),
                "103",
                ""
            );
        }
        if (result.isDeleted()) {
            throw new IikoBizRequestProcessException(
                String.format("Product %s is inactive", productId.format()),
                "103",
                ""
            );
        }
        if (result.isCanBuyFromCashdesk()) {
            throw new IikoBizRequestProcessException(
                String.format("Product %s can't be used into delivery api, because it can be bought from cashdesk.",
                        productId.format()),
                    "122",
                    ""
            );
        }

        return result;
    }
}
