/*
 * Rebinds sale events to the dish they were sold with. It first gathers the ids of products whose
 * XML marks them as modifiers. Then one update sets each ItemSaleEvent's soldWithDish and
 * soldWithItem to the first event of the same order and cooking place whose dishInfo is not a
 * modifier.
 */
package resto.db.upgrade.script.v1_2;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.MatchMode;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateUtil;
import resto.db.upgrade.OldUpgradeScript;

public class FixItemSaleEventsModifiersBindings extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        log().info("Updating soldWithDish and soldWithItem in ItemSaleEvent");

        // Selects the ids of EntityRecord rows of type Product whose XML contains the MODIFIER
        // type tag anywhere.
        List<Guid> modifiers = HibernateUtil.fetchAll(EntityRecord.class,
                HibernateUtil.and(
                        EntityRecord.TYPE.isEqualTo("Product"),
                        EntityRecord.XML.like("<type>MODIFIER</type>", MatchMode.ANYWHERE)
                ),
                EntityRecord.ID.typedValue());
        log().info("Found " + modifiers.size() + " modifiers");
        if (modifiers.isEmpty()) { //иначе в запросе получится пустой список "not in ()"
            // A freshly generated Guid matches no dishInfo, so the list stays valid without
            // excluding any row. The list is copied into a new ArrayList before the Guid is added.
            modifiers = new ArrayList<Guid>(modifiers);
            modifiers.add(Guid.next());
        }
        // The same list is bound twice, once for each subquery. Only rows whose current
        // soldWithItem points at an event of a different order are updated. A null soldWithItem
        // makes the comparison unknown, so that row is skipped. Without an ORDER BY, top 1 picks
        // any one of several matches.
        int res = executeUpdate(new QueryBuilder(
                "update ItemSaleEvent set soldWithDish = (select top 1 dishInfo from ItemSaleEvent e where ItemSaleEvent.cookingPlace=e.cookingPlace and ItemSaleEvent.orderId=e.orderId and e.dishInfo not in ?),\n" +
                "soldWithItem = (select top 1 id from ItemSaleEvent e where ItemSaleEvent.cookingPlace=e.cookingPlace and ItemSaleEvent.orderId=e.orderId and e.dishInfo not in ?)" +
                "where ItemSaleEvent.orderId <> (select e.orderId from ItemSaleEvent e where e.id=ItemSaleEvent.soldWithItem)", modifiers, modifiers));
        log().info("Updated " + res + " ItemSaleEvent's");
    }

    @NotNull
    @Override
    public String getId() {
        return "FixItemSaleEventsModifiersBindings";
    }
}
