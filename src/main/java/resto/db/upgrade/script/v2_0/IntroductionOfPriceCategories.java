/*
 * Besides the forced replication of discount cards and users, deletes any ForcedReplicationClass
 * rows for menu change items and payment events.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Во время апгрейда на нововведения Категорий Цен (в частности Прайс-Листов)
 * принудительно реплицируются дисконтные карты и пользователи.
 */
public class IntroductionOfPriceCategories extends UpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "IntroductionOfPriceCategoriesFixed";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        addForcedReplicationClass("DiscountCard");
        addForcedReplicationClass("User");

        // The parameter array is empty because both class names are written into the SQL text.
        new QueryBuilder("delete from ForcedReplicationClass where className in ('TreeMenuChangeDocumentItem', 'OrderPaymentEvent')",
                new Object[]{}).execute(getConnection());
    }
}
