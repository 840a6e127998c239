/*
 * Since 3.0 a group may have several points of sale. The fiscal group override of a group (cooking
 * place type -> point of sale) becomes cooking place type -> list of points of sale: every map value
 * holding a single point of sale id becomes a one-item collection, an empty value an empty
 * collection; values that are already collections stay as they are. The old single point of sale of
 * the group (pointOfSaleId) becomes the only member of its pointsOfSale set, unless that set is
 * already there. convertToList also upgrades Group data replicated from older servers.
 */
package resto.db.upgrade.script.v3_0;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpgradePointOfSalesFromSingleToCollection extends UpgradeScript {

    private static final String FISCAL_GROUP_OVERRIDE = "fiscalGroupOverride";
    private static final String OLD_POINT_OF_SALE = "pointOfSaleId";
    private static final String POINTS_OF_SALE = "pointsOfSale";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity group : dao.loadAll("Group")) {
            boolean changed = convertToList(group);
            changed |= convertPointOfSale(group);
            if (changed) {
                dao.update(group);
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "UpgradePointOfSalesFromSingleToCollection";
    }

    /**
     * Turns every single point of sale value of the group's fiscal group override into a
     * collection.
     *
     * @return true if the group was changed
     */
    public static boolean convertToList(@NotNull XMLValue group) {
        XMLValue override = group.tryGetProperty(FISCAL_GROUP_OVERRIDE);
        if (override == null || override.isNull()) {
            return false;
        }
        boolean changed = false;
        for (Map.Entry<XMLValue, XMLValue> entry : override.getMapValue().entrySet()) {
            XMLValue value = entry.getValue();
            if (value == null || value.isNull() || !value.getElement().elements().isEmpty()) {
                continue;
            }
            String id = value.getText().trim();
            if (id.isEmpty()) {
                continue; // empty element: already an empty collection
            }
            value.setCollectionValue(Collections.singletonList(
                    XMLValue.newStringValue(XMLValue.COLLECTION_ITEM_TAG, id)));
            changed = true;
        }
        return changed;
    }

    private static boolean convertPointOfSale(@NotNull XMLValue group) {
        XMLValue oldPointOfSale = group.tryGetProperty(OLD_POINT_OF_SALE);
        if (oldPointOfSale == null) {
            return false;
        }
        XMLValue pointsOfSale = group.tryGetProperty(POINTS_OF_SALE);
        if (pointsOfSale == null && !oldPointOfSale.isNull() && !oldPointOfSale.getText().trim().isEmpty()) {
            group.createProperty(POINTS_OF_SALE).setCollectionValue(Collections.singletonList(
                    XMLValue.newStringValue(XMLValue.COLLECTION_ITEM_TAG, oldPointOfSale.getText().trim())));
        }
        oldPointOfSale.deleteFromParent();
        return true;
    }
}
