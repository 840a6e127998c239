/*
 * Converts PointOfSale records across the isMainCash model change. Upgrading drops the stored
 * isMainCash flag. Downgrading works the flag out from the live Group entities and writes it into
 * the record.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetPointOfSaleMainCashAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASS = Sets.newHashSet("PointOfSale");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The flag is derived data, so upgrading simply deletes it and reports a change only when
        // it was present.
        if (entity.hasProperty("isMainCash")) {
            entity.deleteProperty("isMainCash");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // A flag that is already present is kept as it is, which makes repeated downgrades
        // harmless.
        if (entity.hasProperty("isMainCash")) {
            return false;
        }
        // The main cash is the first sorted point of sale whose cash register belongs to the group's main terminal.
        boolean isMain = false;
        // Every downgraded record reloads all groups from the EntityManager, so the cost grows
        // with the number of groups.
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (group.getMainTerminal() == null) {
                continue;
            }
            // Deleted points of sale and those without a cash register or agent id are skipped
            // before the match on the main terminal's agent id.
            List<PointOfSale> sortedList = group.getPointsOfSale().stream()
                    .filter(pos -> !pos.isDeleted())
                    .filter(pos -> pos.getCashRegister() != null && pos.getCashRegister().getAgentId() != null)
                    .filter(pos -> pos.getCashRegister().getAgentId().equals(group.getMainTerminal().getAgentId()))
                    .sorted(PointOfSale.POINT_OF_SALE_COMPARATOR)
                    .collect(Collectors.toList());
            if (sortedList.isEmpty()) {
                continue;
            }
            PointOfSale firstPOS = sortedList.iterator().next();
            // Only the first point of sale after sorting can be the main cash. A group with two
            // matching points of sale marks just the one that sorts first.
            if (Objects.equals(firstPOS.getId(), entity.getId())) {
                isMain = true;
                break;
            }
        }
        // When no group matches, the property is still created with the value false, so this path
        // always reports a change.
        entity.createProperty("isMainCash").setBooleanValue(isMain);
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SetPointOfSaleMainCashAdapter";
    }
}
