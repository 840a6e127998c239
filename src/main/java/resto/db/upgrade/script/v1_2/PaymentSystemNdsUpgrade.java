/*
 * After entities are loaded, gives every not-deleted payment system with a null NDS percent the
 * fixed value 18. Any existing value, zero included, is left unchanged.
 */
package resto.db.upgrade.script.v1_2;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.payment.PaymentSystem;

/**
 * Записывает значение процента НДС по-умолчанию для систем оплаты, в которых оно не было заполнено
 */
public class PaymentSystemNdsUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        for (PaymentSystem paymentSystem : entityManager.getAllNotDeletedCopy(PaymentSystem.class)) {
            if (paymentSystem.getNdsPercent() == null) {
                // updating() precedes the setter and update() follows it; systems that already
                // have a percent never go through this pair.
                paymentSystem.updating();
                paymentSystem.setNdsPercent(new BigDecimal(18));
                paymentSystem.update();
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "PaymentSystemNdsUpgrade";
    }
}
