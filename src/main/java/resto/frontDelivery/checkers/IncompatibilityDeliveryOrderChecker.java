/*
 * Decides whether a delivery order may be handed to a given delivery terminal by running a fixed
 * sequence of private checks, each comparing one order feature with a protocol flag reported by
 * the terminal. Every check shares two StringBuilders passed down from canProceedDelivery,
 * appending an English diagnostic line to one and a localized user-facing line to the other
 * whenever it finds an unsupported feature. After all checks run, the collected text becomes at
 * most one problem in the returned CheckerResult and is logged as a warning. The checks never stop
 * early, so one order can collect several reasons at once.
 */
package resto.frontDelivery.checkers;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.dbsetup.DbSetupImpl;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.paymentitem.CashDeliveryPaymentItem;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.paymentitem.credit.CreditDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.CardDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.ExternalApiDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.PlastekDeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoCard51.IikoCard51DeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItem;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.delivery.DeliveryStatus;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * Checks whether a delivery order is compatible with a specific delivery terminal.
 * Every feature of the order that the terminal's protocol doesn't support is reported
 * as a problem in the returned {@link CheckerResult}.
 */
public class IncompatibilityDeliveryOrderChecker {

    /**
     * Used only to log the combined diagnostic text when the order is rejected.
     */
    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Only static methods exist, so instantiation is blocked.
     */
    private IncompatibilityDeliveryOrderChecker() {
    }

    /**
     * Every check runs, in the order written, whether or not an earlier one already found a
     * problem, so the line order in both messages follows this call order. An order with no issues
     * yields a CheckerResult with no problems added.
     */
    @NotNull
    public static CheckerResult canProceedDelivery(@NotNull final DeliveryOrder deliveryOrder, @NotNull final DeliveryTerminal deliveryTerminal) {
        final StringBuilder userError = new StringBuilder();
        final StringBuilder systemError = new StringBuilder();
        final CheckerResult checkerResult = new CheckerResult();
        checkSelfServiceSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkPaymentTypesSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkDeliveryOrderGuestsSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkConfirmationSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkMultipleCashRegistersSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkIikoNetSimpleAuthSupported(deliveryTerminal, userError, systemError);
        checkIikoCard5Supported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkDeliveryOrderCombosSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkIikoCard51Supported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkMultiDiscountSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkDeliveryWithoutCustomerSupported(deliveryOrder, deliveryTerminal, userError, systemError);
        checkDeliveryLongAddressDetailsSupported(deliveryOrder, deliveryTerminal, userError, systemError);

        // Each check appends to both builders together, so a non-empty user text implies a
        // non-empty system text. All reasons are folded into a single problem rather than one
        // problem per check.
        if (userError.length() > 0) {
            LOG.warn(systemError.toString());
            checkerResult.addProblem(systemError.toString(), userError.toString());
        }
        return checkerResult;
    }

    /**
     * Runs only when the terminal lacks DELIVERY_ORDER_GUESTS. The two conditions below are
     * independent and can both add lines for the same order.
     */
    private static void checkDeliveryOrderGuestsSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELIVERY_ORDER_GUESTS)) {
            if (deliveryOrder.isSplitBetweenPersons()) {
                CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support splitting between persons, order %s rejected.",
                        deliveryTerminal.getId(), deliveryOrder.getId()));
                CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(
                        RestoServerResources.DeliveryIncompatibleReasonSplitBetweenPersonsNotSupported));
            }
            // Either count alone triggers rejection: one guest entry with a persons count of 3 is
            // rejected just like three guest entries.
            if (deliveryOrder.getGuests().size() > 1 || deliveryOrder.getPersonsCount() > 1) {
                CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support more than one guests in delivery, order %s rejected.",
                        deliveryTerminal.getId(), deliveryOrder.getId()));
                CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(
                        RestoServerResources.DeliveryIncompatibleReasonDeliveryOrderGuestsNotSupported));
            }
        }
    }

    /**
     * Combos are gated by the IIKO_CARD_51 protocol flag, the same flag used by
     * checkIikoCard51Supported. A terminal lacking it rejects any order with at least one combo.
     */
    private static void checkDeliveryOrderCombosSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.IIKO_CARD_51)) {
            if (!deliveryOrder.getCombos().isEmpty()) {
                CheckerUtils.appendLine(systemError,
                        String.format("DeliveryOrder: terminal with id %s doesn't support combo, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
                CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(
                        RestoServerResources.DeliveryIncompatibleReasonComboNotSupported));
            }
        }
    }


    /**
     * Orders that are not self-service pass regardless of the terminal's SELF_SERVICE flag.
     */
    private static void checkSelfServiceSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (deliveryOrder.isSelfService() && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.SELF_SERVICE)) {
            CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support SelfService mode, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
            CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonSelfServiceNotSupported));
        }
    }

    /**
     * A missing customer is detected only by a null getCustomer(); a non-null customer always
     * passes this check.
     */
    private static void checkDeliveryWithoutCustomerSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (deliveryOrder.getCustomer() == null && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.NULLABLE_CUSTOMER)) {
            CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support delivery without customer, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
            CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonDeliveryWithoutCustomerNotSupported));
        }
    }

    /**
     * Applies only when the address and its house field are both non-null and the house text is
     * longer than 100 characters. A house of exactly 100 characters passes.
     */
    private static void checkDeliveryLongAddressDetailsSupported(DeliveryOrder deliveryOrder, DeliveryTerminal deliveryTerminal, StringBuilder userError, StringBuilder systemError) {
        if (deliveryOrder.getAddress() != null && deliveryOrder.getAddress().getHouse() != null && deliveryOrder.getAddress().getHouse().length() > 100) {
            // Long house text needs both the terminal protocol flag and the regional license
            // feature. For example, a 101-character house on a terminal that supports the protocol
            // is still rejected when the regional feature is disabled.
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.UAE_ADDRESSING_SYSTEM_INCREASE_DETAILS_LENGTH)
                    || !LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM)) {
                CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support house length more than 100, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
                CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonDeliveryLongAddressDetailsNotSupported));
            }
        }
    }

    private static void checkConfirmationSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        // Only the UNCONFIRMED status is checked; orders in any other status pass even without the
        // confirmation protocol.
        if (deliveryOrder.getDeliveryStatus() == DeliveryStatus.UNCONFIRMED && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.STATUSES_CONFIRMATION_AND_DELIVERED_WITH_CLOSED_SPLIT)) {
            CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support unconfirmed deliveries, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
            CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonNotConfirmedNotSupported));
        }
    }

    private static void checkMultipleCashRegistersSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        // A non-null source id is treated as the order being split by cash register, which needs
        // the MULTIPLE_CASH_REGISTERS protocol.
        if ((deliveryOrder.getSourceId() != null) && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MULTIPLE_CASH_REGISTERS)) {
            CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support deliveries split by cash registers, order %s rejected.", deliveryTerminal.getId(), deliveryOrder.getId()));
            CheckerUtils.appendLine(userError, LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonSplitByCashRegistersNotSupported));
        }
    }

    /**
     * Unlike the other checks, this one ignores the order's own payments. If the terminal lacks
     * the protocol, the mere existence of any matching payment type in the database rejects every
     * order sent to it.
     */
    private static void checkIikoNetSimpleAuthSupported(final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.IIKONET_SIMPLE_AUTHORIZATION_AND_MARKETING_CAMPAIGNS)) {
            // The EntityManager comes from the service locator, so this check needs that service
            // registered and reads every stored PaymentType on each call.
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final Collection<PaymentType> paymentTypes =
                    entityManager.getAll(PaymentType.class).stream()
                            .filter(paymentType -> {
                                // Keeps only non-deleted non-cash types whose payment system is
                                // non-null and reports isIikoNet(); all other payment types are
                                // dropped by returning false.
                                if (paymentType instanceof NonCashPaymentType) {
                                    final NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
                                    return nonCashPaymentType.getPaymentSystem() != null
                                            && nonCashPaymentType.getPaymentSystem().isIikoNet() && !nonCashPaymentType.isDeleted();
                                }
                                return false;
                            }).collect(Collectors.toList());
            if (!paymentTypes.isEmpty()) {
                // The system line prints the collection's own string form, while the user line
                // gets the names joined by ", ".
                String paymentTypesName = paymentTypes.stream().map(LocalizableNamePersistedEntity::getName).collect(Collectors.joining(", "));
                CheckerUtils.appendLine(systemError, String.format("Starting 4.2.2 CallCenter does not support old delivery plugins (3.9 or less) with active Platius/iiko.biz payment types: %s", paymentTypes));
                // The localized template is first filled with the brand constants and then used as
                // a format string again, so it must contain one more placeholder for the joined
                // names.
                CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonDeliveryWithOrderIdNotSupported, BrandInfo.PLAZIUS, BrandInfo.CLOUD_API_LEGACY), paymentTypesName));
            }
        }
    }

    /**
     * Only payment items of the ExternalApiDeliveryPaymentItem type are inspected, and their
     * payment type must be an ExternalApiPaymentType or the cast below throws.
     */
    private static void checkIikoCard5Supported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.IIKO_CARD_5)) {
            // The reference payment system is fetched once per call and compared against each
            // item's payment system.
            final PaymentSystem iikoCard5PaymentSystem = DbSetupImpl.getIikoCard5PaymentSystem();
            final Collection<PaymentType> paymentTypes =
                    deliveryOrder.getPaymentItems().stream()
                            .filter(paymentItem -> {
                                if (paymentItem instanceof ExternalApiDeliveryPaymentItem) {
                                    final ExternalApiPaymentType externalApiPaymentType = (ExternalApiPaymentType) paymentItem.getPaymentType();
                                    // Objects.equal treats two nulls as equal, so an item whose
                                    // payment system is null matches when the fetched reference is
                                    // also null.
                                    return Objects.equal(externalApiPaymentType.getPaymentSystem(), iikoCard5PaymentSystem);
                                }
                                return false;
                            })
                            .map(DeliveryPaymentItem::getPaymentType).collect(Collectors.toList());
            if (!paymentTypes.isEmpty()) {
                String paymentTypesName = paymentTypes.stream().map(LocalizableNamePersistedEntity::getName).collect(Collectors.joining(", "));
                CheckerUtils.appendLine(systemError, String.format("DeliveryTerminal (id %s) doesn't support iikoCard5 payment types: %s.", deliveryTerminal.getId(), paymentTypes));
                CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(
                        RestoServerResources.DeliveryIncompatibleReasonDeliveryWithIikoCard5PaymentsNotSupported, BrandInfo.LOYALTY_APP), paymentTypesName));
            }
        }
    }

    /**
     * Any IikoCard51DeliveryPaymentItem in the order rejects it on a terminal without
     * IIKO_CARD_51, whatever its payment system.
     */
    private static void checkIikoCard51Supported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.IIKO_CARD_51)) {
            final Collection<PaymentType> paymentTypes =
                    deliveryOrder.getPaymentItems().stream()
                            .filter(paymentItem -> {
                                return paymentItem instanceof IikoCard51DeliveryPaymentItem;
                            })
                            .map(DeliveryPaymentItem::getPaymentType).collect(Collectors.toList());
            if (!paymentTypes.isEmpty()) {
                // Names are joined for the user line the same way as in checkIikoCard5Supported,
                // with a second format pass over the localized template.
                String paymentTypesName = paymentTypes.stream().map(LocalizableNamePersistedEntity::getName).collect(Collectors.joining(", "));
                CheckerUtils.appendLine(systemError, String.format("DeliveryTerminal (id %s) doesn't support iikoCard51 payment types: %s.", deliveryTerminal.getId(), paymentTypes));
                CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(
                        RestoServerResources.DeliveryIncompatibleReasonDeliveryWithIikoCard51PaymentsNotSupported, BrandInfo.LOYALTY_APP), paymentTypesName));
            }
        }
    }

    /**
     * Payment support is tiered. Without BASIC, only cash, IikoNet and Plastek items are allowed.
     * With BASIC but without EXTERNAL_PAYMENT_SYSTEMS_WRITEOFF_AND_VOUCHER_SUPPORT, card and
     * credit items are allowed too. With both flags, no payment item is restricted here.
     */
    private static void checkPaymentTypesSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.BASIC)) {
            // Every invalid item adds its own pair of lines, so an order with two card items on a
            // terminal lacking BASIC gets two identical-looking reasons.
            for (final DeliveryPaymentItem paymentItem : deliveryOrder.getPaymentItems()) {
                final boolean paymentItemValid = paymentItem instanceof CashDeliveryPaymentItem || paymentItem instanceof IikoNetDeliveryPaymentItem
                        || paymentItem instanceof PlastekDeliveryPaymentItem;
                if (!paymentItemValid) {
                    CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support payment type %s, order %s rejected", deliveryTerminal.getId(), paymentItem.getPaymentType().getId(), deliveryOrder.getId()));
                    CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonPaymentTypesNotSupported), paymentItem.getPaymentType().getName()));
                }
            }
        } else if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.EXTERNAL_PAYMENT_SYSTEMS_WRITEOFF_AND_VOUCHER_SUPPORT)) {
            for (final DeliveryPaymentItem paymentItem : deliveryOrder.getPaymentItems()) {
                final boolean paymentItemValid = paymentItem instanceof CashDeliveryPaymentItem
                        || paymentItem instanceof IikoNetDeliveryPaymentItem
                        || paymentItem instanceof PlastekDeliveryPaymentItem
                        || paymentItem instanceof CardDeliveryPaymentItem
                        || paymentItem instanceof CreditDeliveryPaymentItem;
                if (!paymentItemValid) {
                    CheckerUtils.appendLine(systemError, String.format("DeliveryOrder: terminal with id %s doesn't support payment type %s, order %s rejected.", deliveryTerminal.getId(), paymentItem.getPaymentType().getId(), deliveryOrder.getId()));
                    CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(RestoServerResources.DeliveryIncompatibleReasonPaymentTypesNotSupported), paymentItem.getPaymentType().getName()));
                }
            }
        }
    }

    /**
     * Rejection needs at least two discounts; a single discount passes even without
     * MULTI_DISCOUNTS.
     */
    private static void checkMultiDiscountSupported(final DeliveryOrder deliveryOrder, final DeliveryTerminal deliveryTerminal, final StringBuilder userError, final StringBuilder systemError) {
        if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MULTI_DISCOUNTS) && deliveryOrder.getDiscounts().size() > 1) {
            // Each discount's name is taken from its discount card type, so every discount must
            // have a card type for this line to succeed.
            final String discountsName = deliveryOrder.getDiscounts().stream().map(discount -> discount.getDiscountCardType().getName()).collect(Collectors.joining(", "));
            CheckerUtils.appendLine(systemError, String.format("DeliveryTerminal (id %s) doesn't support more one discounts: %s.", deliveryTerminal.getId(), discountsName));
            CheckerUtils.appendLine(userError, String.format(LocalizationUtil.getMessage(
                    RestoServerResources.DeliveryIncompatibleReasonDeliveryWithMultiDiscountNotSupported), discountsName));
        }
    }
}
