/*
 * Converts one order payment between its exchange form and the server's accounting transactions.
 * toInternal picks a transaction class from the base payment type: cash, credit, voucher or other
 * non-cash. It rounds the sum first and records the concrete payment type on the transaction when
 * that type differs from the base. Write-off types yield no transaction, and any other type raises
 * a displayable error. toExternal and createWriteoff go the other way: they map entities to
 * external keys through an ExportContext and fill in a numeric payment group plus card,
 * counterpart, reason and voucher details. Instances are mutable, and toInternal rewrites sum and
 * may fill counterpartId on the object it runs on.
 */
package resto.transfer;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CashOrderTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.VoucherOrderTransaction;
import resto.back.sales.OrderPaymentEvent;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.payment.CashPaymentType;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.VoucherPaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.employees.ExternalUser;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.PaymentTypeMappingElementIdentifier;
import resto.transfer.mappings.UserCodeIdentifier;
import resto.transfer.menu.ExternalMenu;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Внешняя платёжная транзакция "заказ-платёж"
 */
@DataClass
public class ExternalOrderPayment 
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * External key of the payment type; getPaymentType resolves it both as a local id and as a
     * payment-type mapping key.
     */
    private int paymentTypeId;
    /**
     * Payment amount; toInternal rounds it in place before building any transaction, so callers
     * reading it afterwards see the rounded value.
     */
    private BigDecimal sum;
    /**
     * Stays 0 when toExternal matches none of its checks, and later checks there overwrite values
     * set by earlier ones.
     */
    private int paymentGroupId; //1 наличные, 2 карты, 3 списание, 4 кредит 5 - plastek 7- iiko.net
    private Boolean isRefund;

    @DefaultNull
    private String creditCardName;
    @DefaultNull
    private String counterpartId;
    @DefaultNull
    private String reason;
    @DefaultNull
    private ExternalUser counterpart;
    @DefaultNull
    private Integer vouchersNum;
    @DefaultNull
    private BigDecimal nominal;

    /**
     * Set by toExternal from isPrintCheque of the base payment type; null on instances filled any
     * other way.
     */
    private Boolean fiscal;

    public ExternalOrderPayment() {
    }

    public ExternalOrderPayment(int paymentTypeId, BigDecimal sum) {
        this.paymentTypeId = paymentTypeId;
        this.sum = sum;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public TransactionType getTransactionType() {
        return TransactionType.CASH;
    }

    /**
     * Looks the type up through the strategy using paymentTypeId both as a local id and as a
     * payment-type mapping key; the result may be null.
     */
    @Nullable
    public PaymentType getPaymentType(EntityResolvingStrategy resolvingStrategy) {
        return resolvingStrategy.getById(PaymentType.class, "Sales.Payment.PaymentType",
                MappingArgs.create(LocalIdIdentifier.add(paymentTypeId))
                        .add(PaymentTypeMappingElementIdentifier.add(paymentTypeId)));
    }

    /**
     * Replaces sum with its value rounded by the money strategy; toInternal calls it first so
     * every transaction it builds carries the rounded amount.
     */
    public void fixScales() {
        sum = DecimalUtils.MATH_MONEY_STRATEGY.round(sum);
    }

    /**
     * basePaymentType decides which transaction class is built, while paymentType is the one
     * recorded on it. The instanceof branches are tried in order and the first match wins. Returns
     * null for write-off types and throws DisplayableException for any other unhandled type.
     */
    @SuppressWarnings("ConstantConditions")
    public @Nullable OrderPaymentTransaction toInternal(
            PaymentType paymentType,
            PaymentType basePaymentType,
            OrderPaymentEvent paymentEvent,
            EntityResolvingStrategy strategy,
            boolean isTaxCategoryFromPriceListLicensed)
    {
        fixScales();
        if (basePaymentType instanceof CashPaymentType) {
            // Cash payments post to the cash-assets account of the current cafe from CafeSetup.
            CashOrderTransaction cashTransaction = new CashOrderTransaction((CashPaymentType) basePaymentType, sum,
                    paymentEvent, CafeSetup.getCafe().getAccounts().getCashAssets());

            // если исходный тип оплаты отличается, то нужно переписать
            if(!basePaymentType.equals(paymentType)) {
                cashTransaction.setPaymentType(paymentType);
            }

            // The cash flow category always comes from the base type, even when the recorded
            // payment type differs; every branch follows this rule.
            cashTransaction.setCashFlowCategory(basePaymentType.getCashFlowCategory());
            return cashTransaction;
        } else if (basePaymentType instanceof CreditPaymentType) {
            // This write stays on the instance, so a second call sees the filled counterpartId.
            if ((counterpartId == null) && (this instanceof ExternalCreditOrderPayment)) {
                counterpartId = String.valueOf(((ExternalCreditOrderPayment) this).getCounteragentId());
            }

            // Получим код контрагента
            String counterpartCode = counterpartId;
            // Example: counterpartId "15" with a counterpart whose code is "C-7" searches by local
            // id 15 and code "C-7"; if counterpart has no code, the code searched is "15".
            if (counterpart != null) {
                String code = counterpart.getCode();
                if (code != null) {
                    counterpartCode = code;
                }
            }

            User counteragent = null;
            // The lookup needs an id; a counterpart code alone is not enough, and without the
            // lookup the administrator fallback below applies.
            if (counterpartId != null && counterpartCode != null) {
                // поиск контрагента, при отсутствии - создание нового
                counteragent = strategy.getById(User.class, "Sales.Payment.Counterpart", MappingArgs.create(LocalIdIdentifier.add(counterpartId))
                        .add(UserCodeIdentifier.add(counterpartCode, () -> {
                            // Factory attached to the code identifier: only when counterpart
                            // details exist is a new User created, filled from them and saved;
                            // otherwise it yields null.
                            if (counterpart == null) {
                                return null;
                            }
                            User newUser = new User(Guid.next());
                            ExternalUser.fillUserAttributes(counterpart, newUser);
                            newUser.setRoleExternal(null);

                            newUser.save();
                            return newUser;
                        })));
            }

            // If nothing was found or created, the cafe administrator becomes the counteragent, so
            // the credit transaction always has one.
            if (counteragent == null)
                counteragent = CafeSetup.getCafe().getAdministrator();

            CreditOrderTransaction creditTransaction = new CreditOrderTransaction(sum, counteragent, paymentEvent, (CreditPaymentType)basePaymentType);

            // если исходный тип оплаты отличается, то нужно переписать
            if(!basePaymentType.equals(paymentType)) {
                creditTransaction.setPaymentType(paymentType);
            }

            creditTransaction.setCashFlowCategory(basePaymentType.getCashFlowCategory());
            return creditTransaction;
        } else if (basePaymentType instanceof WriteoffPaymentType) {
            // Write-offs produce no payment transaction, so callers must handle a null result.
            return null;
        } else if (basePaymentType instanceof VoucherPaymentType) {
            // The voucher transaction is held as a CardOrderTransaction, so the card-name and
            // category setters below apply to it as well.
            CardOrderTransaction cardTransaction = new VoucherOrderTransaction((VoucherPaymentType) basePaymentType, sum, null,
                    paymentEvent, vouchersNum != null ? vouchersNum : 1);

            // если исходный тип оплаты отличается, то нужно переписать
            if(!basePaymentType.equals(paymentType)) {
                cardTransaction.setPaymentType(paymentType);
            }

            cardTransaction.setCardTypeName(creditCardName);
            cardTransaction.setCashFlowCategory(basePaymentType.getCashFlowCategory());
            return cardTransaction;
        } else if (basePaymentType instanceof NonCashPaymentType) {
            CardOrderTransaction cardTransaction = new CardOrderTransaction((NonCashPaymentType) basePaymentType, sum, null,
                    paymentEvent);

            // если исходный тип оплаты отличается, то нужно переписать
            if(!basePaymentType.equals(paymentType)) {
                cardTransaction.setPaymentType(paymentType);
            }

            cardTransaction.setCardTypeName(creditCardName);

            // For this subclass, the card type name set from creditCardName above is overwritten
            // by the subclass's own value, and card number and approval code are added.
            if (this instanceof ExternalNonCashOrderPayment) {
                ExternalNonCashOrderPayment ext = (ExternalNonCashOrderPayment) this;
                cardTransaction.setCardTypeName(ext.getCardTypeName());
                cardTransaction.setCardNumber(ext.getCardNumber());
                cardTransaction.setApprovalCode(ext.getApprovalCode());
            }

            cardTransaction.setCashFlowCategory(basePaymentType.getCashFlowCategory());
            return cardTransaction;
        } else  {
            // Any other base type is logged with its id and class, then rejected with a localized
            // message that names the type.
            LOG.error.format("Faied PaymentType: %s, type: %s", basePaymentType.getId(), basePaymentType.getClassName());
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.WhenYouImportSalesCouldNotBeLoaded), basePaymentType.getName()));
        }
    }

    public void setRefund(Boolean refund) {
        isRefund = refund;
    }

    /**
     * Builds the exchange form of an accounting payment transaction. The payment group is decided
     * by a sequence of checks, each of which may overwrite the previous one, and group-specific
     * details are filled along the way.
     */
    public static ExternalOrderPayment toExternal(OrderPaymentTransaction payment, ExportContext mapping) {
        ExternalOrderPayment extPayment = new ExternalOrderPayment();
        // Throws when the payment type has no external key, so an unmapped type stops the export.
        extPayment.paymentTypeId = mapping.getIntegerExternalKey(payment.getPaymentType(),
                ExportNotFoundBehavior.THROW_EXCEPTION);
        extPayment.sum = payment.getSum();


        // Устанавливаем базовый тип платежа.
        PaymentType paymentType = payment.getPaymentType();
        // After unwrapping, fiscal and the write-off and non-cash checks below look at the base
        // type, while paymentTypeId above keeps the concrete type's key.
        if (paymentType instanceof ConfigurablePaymentType) {
            paymentType = ((ConfigurablePaymentType) paymentType).getBasePaymentType();
        }

        extPayment.fiscal = paymentType.isPrintCheque();

        // Check order matters: a credit transaction always ends in group 4, and a write-off base
        // type sets 3 even after a card match.
        if (payment instanceof CashOrderTransaction) {
            extPayment.paymentGroupId = 1;
        }

        if (payment instanceof CardOrderTransaction) {
            extPayment.paymentGroupId = 2;
            CardOrderTransaction cardTransaction = (CardOrderTransaction) payment;
            extPayment.creditCardName = cardTransaction.getCardTypeName();
            // A fixed card-type name forces group 5; the payment-system checks below can also set
            // 5 or 7 when the base type is non-cash.
            if ("Plastek".equals(extPayment.creditCardName)) {
                extPayment.paymentGroupId = 5;
            }
            if (paymentType instanceof NonCashPaymentType) {
                NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
                if (Objects.equal(nonCashPaymentType.getPaymentSystem(), ExternalMenu.getPlastekPaymentSystem())) {
                    extPayment.paymentGroupId = 5;
                } else if (nonCashPaymentType.getPaymentSystem() != null && nonCashPaymentType.getPaymentSystem().isIikoNet()) {
                    extPayment.paymentGroupId = 7;
                }
            }
        }
        
        if (paymentType instanceof WriteoffPaymentType) {
            extPayment.paymentGroupId = 3;
            WriteoffPaymentType writeoffPaymentType = (WriteoffPaymentType) paymentType;
            extPayment.reason = writeoffPaymentType.getReason();
        }

        if (payment instanceof CreditOrderTransaction) {
            extPayment.paymentGroupId = 4;
            CreditOrderTransaction creditTransaction = (CreditOrderTransaction) payment;
            // RETURN_DEFAULT lets the export continue when the counteragent has no mapped key; the
            // exact default depends on the ExportContext in use.
            extPayment.counterpartId = mapping.getExternalKey(creditTransaction.getCounteragent(),
                    ExportNotFoundBehavior.RETURN_DEFAULT);
            if(creditTransaction.getCounteragent() != null) {
                //Дублируем информацию о пользователе из CreditTransaction
                extPayment.counterpart = ExternalUser.toExternal(creditTransaction.getCounteragent(), mapping);

                //Если задана карта контрагента, то выведем её тут
                if(creditTransaction.getCounteragent().getAuthCard() != null) {
                    // The slip of the counteragent's auth card replaces any card name set earlier.
                    extPayment.creditCardName = creditTransaction.getCounteragent().getAuthCard().getSlip();
                }
            }
        }

        // в случае оплаты с помощью ваучеров
        if (payment instanceof VoucherOrderTransaction) {
            // Voucher transactions are also card transactions, so the group set by the card branch
            // stays, and only nominal and voucher count are added here.
            VoucherOrderTransaction vouchersOrderTransaction = (VoucherOrderTransaction) payment;
            extPayment.setNominal(vouchersOrderTransaction.getNominal());
            extPayment.setVouchersNum(vouchersOrderTransaction.getVouchersNum());
        }
        return extPayment;
    }

    /**
     * Builds a group-3 payment over the whole order sum for an order written off as a whole.
     * Returns null when the event has no write-off type. It uses the one-argument key lookup,
     * unlike toExternal.
     */
    @Nullable
    public static ExternalOrderPayment createWriteoff(@NotNull OrderPaymentEvent payment, @NotNull ExportContext mapping) {
        if (payment.getWriteoffPaymentType() == null) {
            return null;
        }

        ExternalOrderPayment extPayment = new ExternalOrderPayment();
        extPayment.paymentTypeId = mapping.getIntegerExternalKey(payment.getWriteoffPaymentType());
        extPayment.sum = payment.getOrderSum();
        extPayment.reason = payment.getWriteoffReason();
        extPayment.paymentGroupId = 3;
        return extPayment;
    }

    public int getPaymentGroupId() {
        return paymentGroupId;
    }

    public void setPaymentGroupId(int paymentGroupId) {
        this.paymentGroupId = paymentGroupId;
    }

    public String getCreditCardName() {
        return creditCardName;
    }

    public void setCreditCardName(String creditCardName) {
        this.creditCardName = creditCardName;
    }

    public String getCounterpartId() {
        return counterpartId;
    }

    public void setCounterpartId(String counterpartId) {
        this.counterpartId = counterpartId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Boolean getRefund() {
        return isRefund;
    }

    public Integer getVouchersNum() {
        return vouchersNum;
    }

    public void setVouchersNum(Integer vouchersNum) {
        this.vouchersNum = vouchersNum;
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        this.nominal = nominal;
    }

    public Boolean isFiscal() {
        return fiscal;
    }

    public void setFiscal(Boolean fiscal) {
        this.fiscal = fiscal;
    }
}
