/*
 * Selects which stored payment types are exported and converts them to PaymentType DTOs.
 * getPaymentTypes skips deleted entries, asks isAvailableForIikoBiz whether the type's kind
 * qualifies, and then requires the isCanBeCreatedExternallyFromBiz flag. Qualifying
 * IikoCard51PaymentType instances also receive their applicable marketing campaign ids, read from
 * the single IikoCard51Settings record. Configurable types are judged by their base type and
 * preset types by their own class, so the order of the instanceof checks decides the outcome.
 */
package resto.iikonet.rmsSettings.paymentTypes;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.dbsetup.DbSetupImpl;
import resto.front.card_processing.iikoCard51.IikoCard51MarketingCampaign;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.payment.CashPaymentType;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.IikoCard51PaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.VoucherPaymentType;

public class PaymentsTypesService {
    @NotNull
    private EntityManager entityManager;

    public PaymentsTypesService(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public PaymentTypesResponse getPaymentTypes() {
        // getAll includes deleted entries, so the loop filters them itself.
        Collection<resto.front.payment.PaymentType> allPaymentTypes = entityManager.getAll(resto.front.payment.PaymentType.class);
        List<PaymentType> paymentTypes = Lists.newArrayList();

        for (resto.front.payment.PaymentType paymentType : allPaymentTypes) {
            if (paymentType.isDeleted()) {
                continue;
            }
            // The kind check runs before the flag check, and both must pass for a type to be
            // exported.
            if (isAvailableForIikoBiz(paymentType)) {
                //Если тип платежа не помечен флагом, то не показывать его в iikoBiz
                if (!paymentType.isCanBeCreatedExternallyFromBiz()) {
                    continue;
                }
                PaymentType paymentTypeDto = new PaymentType(paymentType);

                // Campaign ids are looked up only for IikoCard51PaymentType instances; other
                // exported types keep a null campaign array.
                if (paymentType instanceof IikoCard51PaymentType) {
                    paymentTypeDto.setApplicableMarketingCampaigns(getApplicableMarketingCampaigns((IikoCard51PaymentType) paymentType));
                }

                paymentTypes.add(paymentTypeDto);
            }
        }

        // DTOs go into the response in the order getAll produced them.
        PaymentTypesResponse result = new PaymentTypesResponse();
        result.getPaymentTypes().addAll(paymentTypes);
        return result;
    }

    /**
     * The ConfigurablePaymentType branch comes first and always returns, so a configurable type is
     * never judged by the preset rules below. A configurable type passes only with a cash base, or
     * with a card non-cash base that has no payment system.
     */
    private boolean isAvailableForIikoBiz(@NotNull resto.front.payment.PaymentType paymentType) {
        // Настраиваемые типы оплаты
        if (paymentType instanceof ConfigurablePaymentType) {
            resto.front.payment.PaymentType basePaymentType = ((ConfigurablePaymentType) paymentType).getBasePaymentType();
            //настроечный тип оплаты на основе наличных
            if (basePaymentType instanceof CashPaymentType) {
                return true;
            }
            //настроечный тип оплаты на основе ваучеров
            if (basePaymentType instanceof VoucherPaymentType) {
                return false;
            }
            //настроечный тип оплаты на основе iikoCard5
            if (basePaymentType instanceof IikoCard51PaymentType) {
                return false;
            }
            //настроечный тип оплаты на основе внешних систем
            if (basePaymentType instanceof ExternalApiPaymentType) {
                return false;
            }

            //настроечный тип оплаты на основе безналичного: только карта без платёжной системы
            if (basePaymentType instanceof NonCashPaymentType) {
                return isCardNonCashWithoutPaymentSystem((NonCashPaymentType) basePaymentType);
            }
            // Any other base type is rejected.
            return false;
        }

        //предустановленные типы платежей

        //наличные
        if (paymentType instanceof CashPaymentType) {
            return true;
        }

        //ваучеры
        if (paymentType instanceof VoucherPaymentType) {
            return false;
        }

        //предустановленный тип платежа на основе iikoCard5
        if (paymentType instanceof IikoCard51PaymentType) {
            return true;
        }

        //внешний тип оплаты, доступен только с платёжной системой iikoCard5
        if (paymentType instanceof ExternalApiPaymentType) {
            // Objects.equal compares null-safely, so a missing payment system does not throw here.
            return Objects.equal(
                    ((ExternalApiPaymentType) paymentType).getPaymentSystem(),
                    DbSetupImpl.getIikoCard5PaymentSystem());
        }

        //предустановленный безналичный тип платежа
        if (paymentType instanceof NonCashPaymentType) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
            // Accepted either as a card type with no payment system, or when its payment system
            // reports isIikoNet. A card type with some other payment system, or a non-card type
            // without one, is rejected.
            return isCardNonCashWithoutPaymentSystem(nonCashPaymentType) ||
                    (nonCashPaymentType.getPaymentSystem() != null && nonCashPaymentType.getPaymentSystem().isIikoNet());
        }

        return false;
    }

    private boolean isCardNonCashWithoutPaymentSystem(@NotNull NonCashPaymentType paymentType) {
        // Both conditions must hold: group CARD with a null payment system passes, while CARD with
        // any payment system set fails.
        return paymentType.getPaymentGroup() == PaymentGroup.CARD && paymentType.getPaymentSystem() == null;
    }

    private UUID[] getApplicableMarketingCampaigns(@NotNull IikoCard51PaymentType paymentType) {
        // getOnlyElement throws unless exactly one non-deleted IikoCard51Settings exists, so this
        // lookup needs a single settings record.
        IikoCard51Settings settings = Iterables.getOnlyElement(entityManager.getAllNotDeletedCopy(IikoCard51Settings.class));
        // Campaigns are looked up by the payment type's id.
        Collection<IikoCard51MarketingCampaign> marketingCampaigns = settings.getMarketingCampaigns().get(paymentType.getId());

        // Keeps only campaigns whose isApplicable is true and converts their Guid ids to UUID; if
        // none qualify, the result is an empty array.
        return marketingCampaigns.stream()
               .filter(IikoCard51MarketingCampaign::isApplicable)
               .map(mc -> mc.getId().toUUID())
               .toArray(UUID[]::new);
    }
}
