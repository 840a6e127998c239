/*
 * Validates an incoming delivery order against stored reference data before it is accepted, and
 * returns a CheckerResult describing every problem found rather than stopping at the first one.
 * isInconsistent is the single entry point: it threads two StringBuilders through the private
 * checks, one for localized user text and one for English diagnostic text, and each check shown
 * here appends a matching line to both when it finds a problem. Most checks resolve an id from the
 * DTO through EntityManager.get and treat a null result as a missing reference. Customer and
 * street checks are delegated to their own checkers, and their results are added to the
 * CheckerResult as separate problems. Everything collected in the two builders becomes one
 * combined problem at the end.
 */
package resto.frontDelivery.checkers;

import static resto.frontDelivery.checkers.CheckerUtils.appendLine;
import static resto.frontDelivery.checkers.CheckerUtils.checkStringLength;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerErrors.ByDishesAreNotAppliedInAllRequiredModifiers;
import static resto.localization.generated.RestoServerErrors.CanNotCreateAnOrderDoNotSpecifyPhoneNumber;
import static resto.localization.generated.RestoServerErrors.CanNotCreateAnOrderDoNotSpecifyShippingAddress;
import static resto.localization.generated.RestoServerErrors.CanNotCreateAnOrderThereIsNoProductSize;
import static resto.localization.generated.RestoServerErrors.CanNotCreateAnOrderWithoutPosition;
import static resto.localization.generated.RestoServerErrors.ModifierCanNotBeSoldWithDish;
import static resto.localization.generated.RestoServerErrors.NoCounterparty;
import static resto.localization.generated.RestoServerErrors.NoElementOfRange;
import static resto.localization.generated.RestoServerErrors.NoGroupProduct;
import static resto.localization.generated.RestoServerErrors.NoReasonToRemoveDishes;
import static resto.localization.generated.RestoServerErrors.NumberOfModifierSettingsDoNotMatchMaximum;
import static resto.localization.generated.RestoServerErrors.NumberOfModifierSettingsDoNotMatchMinimum;
import static resto.localization.generated.RestoServerErrors.ProductIsBannedForSale;
import static resto.localization.generated.RestoServerErrors.ThereIsNoTypeOfPayment;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSize;
import resto.config.Conception;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.ChoiceBinding;
import resto.front.User;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.front.survey.SurveyItem;
import resto.frontDelivery.dto.conception.ConceptionDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.order.DeletionMethodDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryCancelCauseDto;
import resto.frontDelivery.dto.order.DeliveryOrderComboDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderGuestDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.frontDelivery.dto.order.OrderTypeDto;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.order.SurveyItemResponseDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.credit.CreditDeliveryPaymentItemDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.product.ProductSizeDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

/**
 * Keeps no per-call state: the message builders are local to isInconsistent, and every
 * collaborator is final and injected, so repeated calls on one instance do not see each other's
 * messages.
 */
public class InconsistentDeliveryOrderChecker {
    /**
     * Receives the combined diagnostic text as a warning whenever at least one user-facing problem
     * was collected.
     */
    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used for every existence lookup in this class; a null from get is read as "no such entity",
     * which is what turns a DTO reference into an error line.
     */
    @NotNull
    private final EntityManager entityManager;

    /**
     * Validates the attached customer; its result is merged into the returned CheckerResult as its
     * own problem, not into the shared builders.
     */
    @NotNull
    private final InconsistentCustomerChecker customerChecker;

    /**
     * Validates the street of the delivery address; like the customer checker, it reports through
     * its own CheckerResult.
     */
    @NotNull
    private final InconsistentStreetChecker streetChecker;

    /**
     * Answers whether a product, optionally at a given size, may be sold on the delivery date
     * under the client's price category; a false answer becomes the "banned for sale" message.
     */
    @NotNull
    private final ProductPriceListChecker terminalPricesChecker;

    /**
     * Unlike the customer and street checkers, this one writes directly into the shared user and
     * system builders.
     */
    @NotNull
    private final InconsistentMarketingSourceChecker marketingSourceChecker;

    /**
     * Only stores the collaborators; no check runs until isInconsistent is called.
     */
    public InconsistentDeliveryOrderChecker(
            @NotNull EntityManager entityManager,
            @NotNull InconsistentCustomerChecker customerChecker,
            @NotNull InconsistentStreetChecker streetChecker,
            @NotNull ProductPriceListChecker terminalPricesChecker,
            @NotNull InconsistentMarketingSourceChecker marketingSourceChecker) {
        this.entityManager = entityManager;
        this.customerChecker = customerChecker;
        this.streetChecker = streetChecker;
        this.terminalPricesChecker = terminalPricesChecker;
        this.marketingSourceChecker = marketingSourceChecker;
    }

    /**
     * Runs all checks in a fixed order and reports problems only through the returned result, so
     * callers must inspect hasError. The nullable priceCategory is passed unchanged to the
     * price-list check of every item and every modifier.
     */
    @NotNull
    public CheckerResult isInconsistent(
            @NotNull DeliveryOrderDto deliveryOrder,
            @Nullable ClientPriceCategory priceCategory) {

        // Every check in this class appends to both builders together, so the user text and the
        // diagnostic text describe the same problems in the same order.
        final StringBuilder userMessage = new StringBuilder();
        final StringBuilder systemMessage = new StringBuilder();

        final CheckerResult result = new CheckerResult();
        // The customer is optional; when present, its problem is added immediately, so it comes
        // before the combined problem added at the end.
        if (deliveryOrder.getCustomer() != null) {
            final CheckerResult customerProblem = customerChecker.isInconsistent(deliveryOrder.getCustomer());
            if (customerProblem.hasError()) {
                result.addProblem(customerProblem.getSystemMessage(), customerProblem.getUserMessage());
            }
        }
        // Field lengths are checked first, so any length lines lead both messages.
        checkDeliveryFieldsLength(userMessage, systemMessage, deliveryOrder);
        checkConception(deliveryOrder, userMessage, systemMessage);
        marketingSourceChecker.checkMarketingSource(deliveryOrder.getMarketingSource(), userMessage, systemMessage);
        checkCourier(deliveryOrder.getCourier(), userMessage, systemMessage);
        checkDeliveryOperator(deliveryOrder.getDeliveryOperator(), userMessage, systemMessage);
        // checkDiscount ignores null entries, so a list holding nulls does not stop the loop.
        for (final DeliveryDiscountDto discountDto : deliveryOrder.getDiscounts()) {
            checkDiscount(discountDto, userMessage, systemMessage);
        }
        checkOrderType(deliveryOrder, userMessage, systemMessage);
        checkDeliveryCancelCause(deliveryOrder, userMessage, systemMessage);
        checkDeliveryPhoneNumber(deliveryOrder, userMessage, systemMessage);
        checkDeliverySelfServiceAndAddress(deliveryOrder, userMessage, systemMessage);
        // The street check is skipped when there is no address; a courier order without an address
        // has already been reported by the self-service check just above.
        if (deliveryOrder.getAddress() != null) {
            checkDeliveryAddress(deliveryOrder.getAddress(), result);
        }
        // Each payment item is checked twice: its payment type must exist, and a credit item must
        // also name an existing counteragent.
        for (final DeliveryPaymentItemDto paymentItem : deliveryOrder.getPaymentItems()) {
            final PaymentTypeDto paymentType = paymentItem.getPaymentType();
            checkPaymentType(userMessage, systemMessage, paymentType);
            checkPaymentItem(userMessage, systemMessage, paymentItem);
        }
        for (final SurveyItemResponseDto surveyItemResponseDto : deliveryOrder.getOpinionMarks()) {
            checkOpinionMark(userMessage, systemMessage, surveyItemResponseDto);
        }
        // The empty-items rule applies only to live orders. A cancelled order, or one flagged as
        // deleted, may carry no items without error.
        if (deliveryOrder.getDeliveryStatus() != DeliveryStatusDto.CANCELLED
                && !deliveryOrder.isOrderDeleted()
                && deliveryOrder.getDeliveryOrderItems().isEmpty()) {
            appendLine(systemMessage, "DeliveryOrderItems: Items collections is empty");
            appendLine(userMessage, LocalizationUtil.getMessage(CanNotCreateAnOrderWithoutPosition));
        }
        // Runs even when the item list is empty; the loop inside then simply adds nothing.
        checkDeliveryOrderItems(deliveryOrder, priceCategory, userMessage, systemMessage);

        // Whether the combined problem is recorded depends only on userMessage. When it is, the
        // diagnostic text is logged as a warning and both texts are added as one problem after any
        // customer and street problems.
        if (userMessage.length() > 0) {
            LOG.warn(systemMessage.toString());
            result.addProblem(
                    systemMessage.toString(),
                    userMessage.toString()
            );
        }

        return result;
    }

    /**
     * Self-service orders may have no address; an order that is not self-service must have one.
     */
    private static void checkDeliverySelfServiceAndAddress(
            @NotNull DeliveryOrderDto deliveryOrder,
            StringBuilder userMessage,
            StringBuilder systemMessage) {
        if (!deliveryOrder.isSelfService() && deliveryOrder.getAddress() == null) {
            appendLine(systemMessage, String.format("DeliveryOrder: address is null on courier-service delivery order. DeliveryOrder id %s", deliveryOrder.getDeliveryId()));
            appendLine(userMessage, LocalizationUtil.getMessage(CanNotCreateAnOrderDoNotSpecifyShippingAddress));
        }
    }

    /**
     * Only the street is validated here, and always with the second argument true; the other
     * address fields are covered by the length checks.
     */
    private void checkDeliveryAddress(@NotNull DeliveryAddressDto deliveryAddress,
                                      @NotNull CheckerResult result) {
        if (deliveryAddress.getStreet() != null) {
            final CheckerResult streetProblem = streetChecker.isInconsistent(deliveryAddress.getStreet(), true);
            if (streetProblem.hasError()) {
                result.addProblem(streetProblem.getSystemMessage(), streetProblem.getUserMessage());
            }
        }
    }

    /**
     * For each item, in order: a positive amount, product existence and price list, modifier
     * totals against the product's choice bindings, compound structure, combo membership,
     * deletion reason, size,
     * waiter, and then every modifier line.
     */
    private void checkDeliveryOrderItems(
            DeliveryOrderDto deliveryOrder,
            @Nullable ClientPriceCategory priceCategory,
            StringBuilder userMessage,
            StringBuilder systemMessage) {
        for (final DeliveryOrderItemDto item : deliveryOrder.getDeliveryOrderItems()) {
            // Zero and negative amounts both fail because compareTo is used. For example, 0, 0.000
            // and -1 are rejected and 0.5 passes.
            if (item.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                appendLine(systemMessage, String.format("DeliveryOrderItem: amount is equal zero. DeliveryOrder id %s, item id %s, product id %s, name %s",
                        deliveryOrder.getDeliveryId(), item.getId(), item.getProduct().getProductId(), item.getProduct().getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderNumberOfMealsToBePositive), item.getProduct().getName()));
            }
            checkProduct(userMessage, systemMessage, item.getProduct(), item.getSize(), deliveryOrder.getDeliveryDate(), priceCategory);
            // Looked up again because checkProduct does not return the entity. When the product is
            // missing, checkProduct has already reported it, so the binding check is skipped.
            final Product product = entityManager.get(Product.class, item.getProduct().getProductId());
            if (product != null) {
                checkChoiceBindings(userMessage, systemMessage, item, product);
            }
            checkCompoundItem(userMessage, systemMessage, deliveryOrder, item);
            checkComboItem(userMessage, systemMessage, deliveryOrder, item);
            checkRemovalType(userMessage, systemMessage, item.getDeletionMethod());
            checkProductSize(userMessage, systemMessage, item.getSize());
            checkWaiter(item.getWaiter(), userMessage, systemMessage);
            for (final DeliveryOrderItemModifierDto modifier : item.getModifiers()) {
                checkModifier(userMessage, systemMessage, item, modifier, deliveryOrder.getDeliveryDate(), priceCategory);
            }
        }
    }

    /**
     * StringUtils.isEmpty treats both null and the empty string as missing. A phone made only of
     * spaces is not empty and passes this check.
     */
    private static void checkDeliveryPhoneNumber(DeliveryOrderDto deliveryOrder,
                                                 StringBuilder userMessage, StringBuilder systemMessage) {
        if (StringUtils.isEmpty(deliveryOrder.getPhoneNumber())) {
            appendLine(systemMessage, String.format("DeliveryOrder: customerPhone is empty. DeliveryOrder id %s", deliveryOrder.getDeliveryId()));
            appendLine(userMessage, LocalizationUtil.getMessage(CanNotCreateAnOrderDoNotSpecifyPhoneNumber));
        }
    }

    /**
     * A missing conception is allowed. A given one must exist and must not be deleted, and the two
     * conditions exclude each other, so at most one line is added.
     */
    private void checkConception(DeliveryOrderDto deliveryOrder, StringBuilder userMessage, StringBuilder systemMessage) {
        final ConceptionDto conceptionDto = deliveryOrder.getConception();
        if (conceptionDto != null) {
            final Conception conception = entityManager.get(Conception.class, conceptionDto.getId());
            if (conception == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get Conception with id %s, name %s", conceptionDto.getId(), conceptionDto.getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoConception), conceptionDto.getName()));
            }
            // The deleted-conception message shows the stored conception's code. The not-found
            // message above can only use the name from the DTO.
            if (conception != null && conception.isDeleted()) {
                appendLine(systemMessage, String.format("DeliveryOrder: Conception is deleted: id %s, name %s ", conceptionDto.getId(), conceptionDto.getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.ConceptionWithCodeRemoved), conception.getCode()));
            }
        }
    }

    /**
     * Null entries in the discount list are ignored. Otherwise the discount card type id must
     * resolve to a stored DiscountType.
     */
    private void checkDiscount(DeliveryDiscountDto discountDto,
                               StringBuilder userMessage,
                               StringBuilder systemMessage) {
        if (discountDto != null) {
            final DiscountType discountType = entityManager.get(DiscountType.class, discountDto.getDiscountCardType().getId());
            if (discountType == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get DiscountCardType with id %s, name %s",
                        discountDto.getDiscountCardType().getId(), discountDto.getDiscountCardType().getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoDiscount), discountDto.getDiscountCardType().getName()));
            }
        }
    }

    /**
     * Each opinion mark must reference an existing SurveyItem, and the user message is formatted
     * with that id.
     */
    private void checkOpinionMark(StringBuilder userMessage, StringBuilder systemMessage,
                                  SurveyItemResponseDto opinionMarkDto) {
        final SurveyItem surveyItem = entityManager.get(SurveyItem.class, opinionMarkDto.getSurveyItemId());
        if (surveyItem == null) {
            appendLine(systemMessage, String.format("DeliveryOrder: cannot get SurveyItem with id %s", opinionMarkDto.getSurveyItemId()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoSurveyItem), opinionMarkDto.getSurveyItemId()));
        }
    }

    /**
     * A cancel cause is optional; when one is given, its id must resolve to a stored
     * DeliveryCancelCause.
     */
    private void checkDeliveryCancelCause(DeliveryOrderDto deliveryOrder, StringBuilder userMessage, StringBuilder systemMessage) {
        final DeliveryCancelCauseDto cancelCauseDto = deliveryOrder.getDeliveryCancelCause();
        if (cancelCauseDto != null) {
            final DeliveryCancelCause deliveryCancelCause = entityManager.get(DeliveryCancelCause.class, cancelCauseDto.getId());
            if (deliveryCancelCause == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get DeliveryCancelCause with id %s, name %s", cancelCauseDto.getId(), cancelCauseDto.getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoDeliveryCancelCause), cancelCauseDto.getName()));
            }
        }
    }

    /**
     * The order type is optional; when one is given, its id must resolve to a stored OrderType.
     */
    private void checkOrderType(DeliveryOrderDto deliveryOrder, StringBuilder userMessage, StringBuilder systemMessage) {
        final OrderTypeDto orderTypeDto = deliveryOrder.getOrderType();
        if (orderTypeDto != null) {
            final OrderType orderType = entityManager.get(OrderType.class, orderTypeDto.getId());
            if (orderType == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get OrderType with id %s, name %s", orderTypeDto.getId(), orderTypeDto.getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoOrderType), orderTypeDto.getName()));
            }
        }
    }

    /**
     * The courier, operator and waiter checks share one user message about a missing employee;
     * only the diagnostic text says which role failed.
     */
    private void checkDeliveryOperator(@Nullable UserDto deliveryOperator, StringBuilder userMessage, StringBuilder systemMessage) {
        if (deliveryOperator != null && entityManager.get(User.class, deliveryOperator.getId()) == null) {
            appendLine(systemMessage,
                    String.format("DeliveryOrder: cannot get delivery operator with id %s, name %s", deliveryOperator.getId(), deliveryOperator.getName()));
            appendLine(userMessage,
                    String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoEmployee), deliveryOperator.getName()));
        }
    }

    /**
     * The courier is optional and, like the operator, must resolve to a stored User.
     */
    private void checkCourier(@Nullable UserDto courier, StringBuilder userMessage, StringBuilder systemMessage) {
        if (courier != null && entityManager.get(User.class, courier.getId()) == null) {
            appendLine(systemMessage, String.format("DeliveryOrder: cannot get courier with id %s, name %s", courier.getId(), courier.getName()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoEmployee), courier.getName()));
        }
    }

    /**
     * Called once per order item, so each item's waiter is resolved separately, even when several
     * items name the same waiter.
     */
    private void checkWaiter(@Nullable UserDto waiter, StringBuilder userMessage, StringBuilder systemMessage) {
        if (waiter != null && entityManager.get(User.class, waiter.getId()) == null) {
            appendLine(systemMessage, String.format("DeliveryOrder: cannot get waiter with id %s, name %s", waiter.getId(), waiter.getName()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoEmployee), waiter.getName()));
        }
    }

    /**
     * Compares the summed amounts of an item's modifier lines with each choice binding of its
     * product. For example, a binding with minimum 1 and maximum 3, matched by two modifier lines
     * of amount 2 each, totals 4, which is above 3, so one maximum error is added.
     */
    private static void checkChoiceBindings(StringBuilder userMessage, StringBuilder systemMessage, DeliveryOrderItemDto item, Product product) {
        // Если товар составной и агрегационный
        // Проверим, что оставшийся набор модификаторов позволяет применить данный товар (требуемые и min/max)
        //  Для этого учитываем сумму всех применённых модификаторов - а не каждый отдельно
        //  Если в остатке не хватает требуемого по минимуму - ошибку
        //  Если больше максимального - ошибку
        final List<ChoiceBinding> modifiers;
        // Compound pieces are validated against the modifier schema. The main piece is checked
        // against every binding and any other piece only against the splittable ones, so
        // non-splittable bindings are enforced on the main piece alone. All other items use the
        // product's own modifier list.
        if (product.getModifierSchema() != null && item.getOrderItemsAggregationId() != null) {
            modifiers = item.isMainPiece()
                    ? product.getModifierSchema().getModifiers()
                    : product.getModifierSchema().getModifiers()
                    .stream()
                    .filter(ChoiceBinding::isSplittable)
                    .collect(Collectors.toList());
        } else {
            modifiers = product.getModifiers();
        }
        for (ChoiceBinding choiceBinding : modifiers) {

            // Several modifier lines can match one binding, and their amounts are added up: two
            // lines of 1 count as 2 against the minimum and maximum.
            final Collection<DeliveryOrderItemModifierDto> itemModifiers = item.findModifiersFor(choiceBinding.getModifier());
            BigDecimal modifiersAmountTotal = BigDecimal.ZERO;
            for (final DeliveryOrderItemModifierDto modifierDto : itemModifiers) {
                modifiersAmountTotal = modifiersAmountTotal.add(modifierDto.getAmount());
            }
            checkModifierAmount(userMessage, systemMessage, modifiersAmountTotal, item, choiceBinding);
        }
    }

    /**
     * Validates one modifier line in the context of its parent item: its own deletion reason,
     * size, product and group come first, then whether the parent product accepts it.
     */
    private void checkModifier(StringBuilder userMessage, StringBuilder systemMessage,
                               DeliveryOrderItemDto item, DeliveryOrderItemModifierDto modifier,
                               Date deliveryDate, @Nullable ClientPriceCategory priceCategory) {
        checkRemovalType(userMessage, systemMessage, modifier.getDeletionMethod());
        checkProductSize(userMessage, systemMessage, modifier.getSize());
        checkProduct(userMessage, systemMessage, modifier.getProduct(), modifier.getSize(), deliveryDate, priceCategory);
        checkModifierGroup(userMessage, systemMessage, modifier);

        // Both products must exist for the compatibility check. A missing parent was already
        // reported for the item, and a missing modifier product by the checkProduct call above.
        final Product parentItemProduct = entityManager.get(Product.class, item.getProduct().getProductId());
        final Product modifierProduct = entityManager.get(Product.class, modifier.getProduct().getProductId());
        if (parentItemProduct != null && modifierProduct != null) {
            // Without a modifier group, the modifier product must be bound directly on the parent.
            // With a group, the group must be bound on the parent, and the product must be one of
            // the group's children.
            if (modifier.getModifierGroup() == null) {
                final ChoiceBinding choiceBinding = parentItemProduct.findModifier(modifierProduct);

                if (choiceBinding == null) {
                    addIncorrectModifierError(userMessage, systemMessage, modifier, item);
                } else {
                    checkChoiceBindingValidForModifier(userMessage, systemMessage, modifier, parentItemProduct.getModifierSchema() != null, choiceBinding.isSplittable());
                }
            } else {
                final ProductGroup productGroup = entityManager.get(ProductGroup.class, modifier.getModifierGroup().getProductGroupId());

                // A missing group was already reported by checkModifierGroup just above, so this
                // returns without adding a second error.
                if (productGroup == null) {
                    return;
                }
                final ChoiceBinding groupChoiceBinding = parentItemProduct.findModifier(productGroup);
                if (groupChoiceBinding == null) {
                    addIncorrectModifierError(userMessage, systemMessage, modifier, item);
                    return;
                }

                // Membership is tested with equals against each child product; the first match is
                // enough.
                final Product productInGroup = productGroup
                        .getChildProducts()
                        .stream()
                        .filter(p -> p.equals(modifierProduct))
                        .findFirst()
                        .orElse(null);

                if (productInGroup == null) {
                    addIncorrectModifierError(userMessage, systemMessage, modifier, item);
                }

                // The splittable flag comes from the group's binding, because no binding for the
                // single product is looked up on this path.
                checkChoiceBindingValidForModifier(userMessage, systemMessage, modifier, parentItemProduct.getModifierSchema() != null, groupChoiceBinding.isSplittable());
            }
        }
    }

    /**
     * Applies only when the parent product has a modifier schema. A splittable binding requires a
     * modifier that is not common, and a non-splittable binding requires a common one. For
     * example, splittable with common fails, splittable with not common passes, and not splittable
     * with not common fails.
     */
    private static void checkChoiceBindingValidForModifier(
            StringBuilder userMessage,
            StringBuilder systemMessage,
            DeliveryOrderItemModifierDto modifier,
            boolean isParentCompound,
            boolean isSplittable) {
        if (!isParentCompound) {
            return;
        }
        if (isSplittable && modifier.isCommon()) {
            appendLine(systemMessage, String.format("Modifier with id %s is common, but choiceBinding is splittable.", modifier.getId()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.ModifierIsCommonButChoiceBindingIsSplittable), modifier.getProduct().getName()));
        } else if (!isSplittable && !modifier.isCommon()) {
            appendLine(systemMessage, String.format("Modifier with id %s is not common, but choiceBinding is not splittable.", modifier.getId()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.ModifierIsNotCommonButChoiceBindingIsNotSplittable), modifier.getProduct().getName()));
        }
    }

    /**
     * Shared error for a modifier the parent product does not accept; the modifier and parent
     * names are passed as message arguments.
     */
    private static void addIncorrectModifierError(StringBuilder userMessage, StringBuilder systemMessage,
                                                  DeliveryOrderItemModifierDto modifier, DeliveryOrderItemDto parentItem) {
        appendLine(systemMessage, String.format("DeliveryOrderItemModifier: modifier cannot use with parent item product. Modifier product id %s, name %s. Parent item product %s, id %s",
                modifier.getProduct().getProductId(), modifier.getProduct().getName(), parentItem.getProduct().getProductId(), parentItem.getProduct().getName()));
        appendLine(userMessage, getMessage(ModifierCanNotBeSoldWithDish, new Object[]{modifier.getProduct().getName(), parentItem.getProduct().getName()}));
    }

    /**
     * The required check and the range check are independent, so a required binding with minimum 1
     * and a total of 0 adds two errors. The range check is either-or: once the total is below the
     * minimum, the maximum is not examined. With minimum 1 and maximum 3, a total of 0 is too low,
     * 2 passes and 4 is too high.
     */
    private static void checkModifierAmount(StringBuilder userMessage, StringBuilder systemMessage,
                                            BigDecimal modifierAmount, DeliveryOrderItemDto parentItem,
                                            ChoiceBinding choiceBinding) {
        // compareTo is used rather than equals, so a total of 0 and one of 0.00 both count as no
        // modifier chosen.
        if (choiceBinding.isRequired() && modifierAmount.compareTo(BigDecimal.ZERO) == 0) {
            appendLine(systemMessage, String.format("DeliveryOrderItemModifier: modifier is required for product %s. Modifier product id %s, name %s",
                    parentItem.getProduct().getName(), choiceBinding.getModifier().getId(), choiceBinding.getModifier().getName()));
            appendLine(userMessage, getMessage(ByDishesAreNotAppliedInAllRequiredModifiers, new Object[]{parentItem.getProduct().getName(), choiceBinding.getModifier().getName()}));
        }

        if (modifierAmount.compareTo(new BigDecimal(choiceBinding.getMinimumAmount())) < 0) {
            appendLine(systemMessage, String.format("DeliveryOrderItemModifier: amount is less then minimum. Modifier product id %s, name %s. Parent product id %s, name %s",
                    choiceBinding.getModifier().getId(), choiceBinding.getModifier().getName(), parentItem.getProduct().getProductId(), parentItem.getProduct().getName()));
            appendLine(userMessage, getMessage(NumberOfModifierSettingsDoNotMatchMinimum, new Object[]{choiceBinding.getModifier().getName(), choiceBinding.getMinimumAmount(), parentItem.getProduct().getName()}));
        } else if (modifierAmount.compareTo(new BigDecimal(choiceBinding.getMaximumAmount())) > 0) {
            appendLine(systemMessage, String.format("DeliveryOrderItemModifier: amount is greater than maximum. Modifier product id %s, name %s. Parent product id %s, name %s",
                    choiceBinding.getModifier().getId(), choiceBinding.getModifier().getName(), parentItem.getProduct().getProductId(), parentItem.getProduct().getName()));
            appendLine(userMessage, getMessage(NumberOfModifierSettingsDoNotMatchMaximum, new Object[]{choiceBinding.getModifier().getName(), choiceBinding.getMaximumAmount(), parentItem.getProduct().getName()}));
        }
    }

    /**
     * Only checks that a referenced modifier group exists; whether the parent product accepts that
     * group is decided in checkModifier.
     */
    private void checkModifierGroup(StringBuilder userMessage, StringBuilder systemMessage, DeliveryOrderItemModifierDto modifier) {
        if (modifier.getModifierGroup() != null) {
            final ProductGroup modifierGroup = entityManager.get(ProductGroup.class, modifier.getModifierGroup().getProductGroupId());
            if (modifierGroup == null) {
                appendLine(systemMessage, String.format("DeliveryOrderItemModifier: cannot get ProductGroup with id %s, name %s",
                        modifier.getModifierGroup().getProductGroupId(), modifier.getModifierGroup().getName()));
                appendLine(userMessage, String.format(getMessage(NoGroupProduct), modifier.getModifierGroup().getName()));
            }
        }
    }

    /**
     * The payment type id of every payment item must resolve to a stored PaymentType.
     */
    private void checkPaymentType(StringBuilder userMessage, StringBuilder systemMessage,
                                  PaymentTypeDto paymentType) {
        final PaymentType existingPaymentType = entityManager.get(PaymentType.class, paymentType.getId());
        if (existingPaymentType == null) {
            appendLine(systemMessage, String.format("DeliveryOrder: cannot get PaymentType with id %s, name %s", paymentType.getId(), paymentType.getName()));
            appendLine(userMessage, String.format(getMessage(ThereIsNoTypeOfPayment), paymentType.getName()));
        }
    }

    /**
     * Only credit payment items carry a counteragent, and it must resolve to an existing User;
     * other payment item kinds add nothing here.
     */
    private void checkPaymentItem(StringBuilder userMessage, StringBuilder systemMessage,
                                  DeliveryPaymentItemDto paymentItem) {
        if (paymentItem instanceof CreditDeliveryPaymentItemDto) {
            final CreditDeliveryPaymentItemDto creditDeliveryPaymentItemDto = (CreditDeliveryPaymentItemDto) paymentItem;
            final User counteragent = entityManager.get(User.class, creditDeliveryPaymentItemDto.getCounteragent().getId());
            if (counteragent == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get counteragent with id %s, name %s", creditDeliveryPaymentItemDto.getCounteragent().getId(), creditDeliveryPaymentItemDto.getCounteragent().getName()));
                appendLine(userMessage, String.format(getMessage(NoCounterparty), creditDeliveryPaymentItemDto.getCounteragent().getName()));
            }
        }
    }

    /**
     * Existence is checked first, and the price-list check runs only for products that exist, so a
     * product gets at most one of the two errors. A missing size is passed to the price-list check
     * as a null size id.
     */
    private void checkProduct(StringBuilder userMessage, StringBuilder systemMessage,
                              ProductDto product, @Nullable ProductSizeDto productSize,
                              Date deliveryDate, @Nullable ClientPriceCategory priceCategory) {
        final Product existingProduct = entityManager.get(Product.class, product.getProductId());
        if (existingProduct == null) {
            appendLine(systemMessage, String.format("DeliveryOrderItem: cannot get Product with id %s, name %s", product.getProductId(), product.getName()));
            appendLine(userMessage, String.format(getMessage(NoElementOfRange), product.getName()));
        } else if (!terminalPricesChecker.checkProduct(product.getProductId(), productSize == null ? null : productSize.getId(), deliveryDate, priceCategory)) {
            appendLine(systemMessage, String.format("Product: Product with id %s, name %s was excluded from price list", product.getProductId(), product.getName()));
            appendLine(userMessage, String.format(getMessage(ProductIsBannedForSale), product.getName()));
        }
    }

    private void checkComboItem(
            StringBuilder userMessage,
            StringBuilder systemMessage,
            DeliveryOrderDto deliveryOrder,
            DeliveryOrderItemDto item) {
        final Product itemProduct = entityManager.get(Product.class, item.getProduct().getProductId());
        if (itemProduct != null) {
            if (item.getComboId() != null) {
                final Optional<DeliveryOrderComboDto> combo = deliveryOrder.getDeliveryComboItems().stream().filter(c -> c.getId().equals(item.getComboId())).findFirst();
                if (!combo.isPresent()) {
                    appendLine(systemMessage, String.format("Order item: Order item with id %s set as a part of a combo, but combo with such Id was not found.", item.getId()));
                    appendLine(userMessage, String.format(getMessage(RestoServerErrors.OrderItemIsInNotExistingCombo), itemProduct.getName()));
                    return;
                }

                final Guid comboGuestId = combo.get().getGuestId();
                if (!item.getGuestId().equals(comboGuestId)) {
                    appendLine(systemMessage, String.format("Combo '%s' is splitted between several persons. Problem item is %s", combo.get().getId(), item.getId()));
                    appendLine(userMessage, String.format(getMessage(RestoServerErrors.ComboItemsSplittedBetweenDifferentPersons), combo.get().getName(), item.getId()));
                }
            }
        }
    }

    /**
     * Checks that an item's compound marking matches its product. An item with an aggregation id
     * needs a product with a modifier schema, and an item without one needs a product without a
     * schema.
     */
    private void checkCompoundItem(
            StringBuilder userMessage,
            StringBuilder systemMessage,
            DeliveryOrderDto deliveryOrder,
            DeliveryOrderItemDto item) {
        final Product parentItemProduct = entityManager.get(Product.class, item.getProduct().getProductId());
        if (parentItemProduct == null) {
            // Проверка существования продукта уже проводится в другом методе.
            return;
        }

        if (item.getOrderItemsAggregationId() != null) {
            if (parentItemProduct.getModifierSchema() == null) {
                appendLine(systemMessage, String.format("Order item: Order item with id %s set as compound, but item product without modifier schema.", item.getId()));
                appendLine(userMessage, String.format(getMessage(RestoServerErrors.OrderItemSetAsCompoundItemButWithoutModifierSchema), parentItemProduct.getName()));
            }
        } else {
            if (parentItemProduct.getModifierSchema() != null) {
                appendLine(systemMessage, String.format("Order item: Order item with id %s set as simple product, but item product contains modifier schema.", item.getId()));
                appendLine(userMessage, String.format(getMessage(RestoServerErrors.OrderItemSetAsSimpleProductItemButWithModifierSchema), parentItemProduct.getName()));
            }
        }

        // All items sharing this aggregation id, this one included, form one compound item and
        // must hold exactly one main piece. Every component runs this check, so a group of three
        // pieces with no main piece adds the line three times.
        if (item.getOrderItemsAggregationId() != null) {
            final List<DeliveryOrderItemDto> compoundComponents =
                    deliveryOrder.getDeliveryOrderItems().stream().filter(i -> item.getOrderItemsAggregationId().equals(i.getOrderItemsAggregationId())).collect(Collectors.toList());
            if (compoundComponents.stream().filter(DeliveryOrderItemDto::isMainPiece).count() != 1) {
                appendLine(systemMessage, String.format("Order item: Not valid compound component with id '%s'. Compound item must contains single main piece.", item.getOrderItemsAggregationId()));
                appendLine(userMessage, String.format(getMessage(RestoServerErrors.CompoundOrderItemMustContainsSingleMainPiece), parentItemProduct.getName()));
            }
        }
    }

    /**
     * A null deletion method passes; otherwise the removal type id inside it must resolve to a
     * stored RemovalType.
     */
    private void checkRemovalType(StringBuilder userMessage, StringBuilder systemMessage,
                                  DeletionMethodDto deletionMethod) {
        if (deletionMethod != null && entityManager.get(RemovalType.class, deletionMethod.getRemovalType().getId()) == null) {
            appendLine(systemMessage, String.format("DeletionMethod: cannot get RemovalType with id %s", deletionMethod.getRemovalType().getId()));
            appendLine(userMessage, String.format(getMessage(NoReasonToRemoveDishes), deletionMethod.getRemovalType().getName()));
        }
    }

    /**
     * A size is optional; when one is given, its id must resolve to a stored ProductSize.
     */
    private void checkProductSize(StringBuilder userMessage, StringBuilder systemMessage,
                                  @Nullable ProductSizeDto productSize) {
        if (productSize != null) {
            final ProductSize existingProductSize = entityManager.get(ProductSize.class, productSize.getId());
            if (existingProductSize == null) {
                appendLine(systemMessage, String.format("ProductSize: cannot get ProductSize with id %s", productSize.getId()));
                appendLine(userMessage, String.format(getMessage(CanNotCreateAnOrderThereIsNoProductSize), productSize.getName()));
            }
        }
    }

    /**
     * Applies a fixed length limit to each free-text field of the order. Address fields are
     * checked only when an address is present, and every guest name is checked on its own.
     */
    private static void checkDeliveryFieldsLength(@NotNull StringBuilder userMessage, @NotNull StringBuilder systemMessage, @NotNull DeliveryOrderDto delivery) {
        checkStringLength(userMessage, systemMessage, "comment", delivery.getComment(), 500);
        checkStringLength(userMessage, systemMessage, "deliveryNumber", delivery.getDeliveryNumber(), 255);
        checkStringLength(userMessage, systemMessage, "emailAddress", delivery.getEmailAddress(), 60);
        checkStringLength(userMessage, systemMessage, "customerName", delivery.getCustomerName(), 60);
        checkStringLength(userMessage, systemMessage, "phoneNumber", delivery.getPhoneNumber(), 40);
        checkStringLength(userMessage, systemMessage, "opinionComment", delivery.getOpinionComment(), 1000);
        // With the UAE addressing feature licensed, flat and house accept longer values: up to 100
        // instead of 10 for the flat and up to 500 instead of 10 for the house. A house value of
        // length 40 therefore passes only when the feature is enabled.
        int maxFlatLength = (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM)) ?
                100 : 10;
        int maxHouseLength = (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM)) ?
                500 : 10;

        if (delivery.getAddress() != null) {
            checkStringLength(userMessage, systemMessage, "address_line1", delivery.getAddress().getLine1(), 500);
            checkStringLength(userMessage, systemMessage, "address_line2", delivery.getAddress().getLine2(), 500);
            checkStringLength(userMessage, systemMessage, "address_additionalInfo", delivery.getAddress().getAdditionalInfo(), 500);
            checkStringLength(userMessage, systemMessage, "building", delivery.getAddress().getBuilding(), 10);
            checkStringLength(userMessage, systemMessage, "flat", delivery.getAddress().getFlat(), maxFlatLength);
            checkStringLength(userMessage, systemMessage, "entrance", delivery.getAddress().getEntrance(), 10);
            checkStringLength(userMessage, systemMessage, "floor", delivery.getAddress().getFloor(), 10);
            checkStringLength(userMessage, systemMessage, "doorphone", delivery.getAddress().getDoorphone(), 10);
            checkStringLength(userMessage, systemMessage, "house", delivery.getAddress().getHouse(), maxHouseLength);
        }

        // Each guest's name is checked separately against the same limit, so two long names add
        // two lines.
        for (final DeliveryOrderGuestDto guestDto : delivery.getDeliveryGuestItems()) {
            checkStringLength(userMessage, systemMessage, "guest_Name", guestDto.getName(), 255);
        }
    }
}
