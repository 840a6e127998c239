/*
 * Moves card-processing terminal settings that are keyed by group so that they are keyed by point
 * of sale instead. A group-to-POS lookup is built once from the PointOfSale and Group entities.
 * Then, for each of five mapping entity classes, two map properties are rewritten: groupToDevice
 * becomes pointToDevice and groupToSettings becomes pointToSettings. Entries whose group has no
 * point of sale are logged as errors and are not carried over, and each changed mapping is saved
 * through the DAO.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class CardProcessingMappingsUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        // The lookup is computed once and shared by every class and property pass, since it
        // depends only on the PointOfSale and Group entities.
        Map<Guid, Guid> groupToPos = getGroupIdToPosIdMap(dao);
        upgradeForClass(dao, groupToPos, "PlastekMapping");
        upgradeForClass(dao, groupToPos, "HoistMapping");
        upgradeForClass(dao, groupToPos, "EpitomeMapping");
        upgradeForClass(dao, groupToPos, "EdelweissMapping");
        upgradeForClass(dao, groupToPos, "PulsarMapping");
    }

    private static void upgradeForClass(XMLEntityDao dao, Map<Guid, Guid> groupToPos, String className) {
        // Each pass reloads the mappings from the DAO, so the second pass works on entities that
        // already hold the first pass's saved changes.
        updateGroupSettings(dao, groupToPos, className, "groupToDevice", "pointToDevice");
        updateGroupSettings(dao, groupToPos, className, "groupToSettings", "pointToSettings");
    }

    /**
     * Конвертирует настройки терминала, привязанные к группе, в настройки для точки продаж этой группы.
     *
     * @param dao           the dao
     * @param groupToPos    конечная точка продаж, с которой связана группа
     * @param className     the class name
     * @param oldPropertyName property name where old values should be found
     * @param newPropertyName name of the property where upgraded data should be written
     */
    private static void updateGroupSettings(XMLEntityDao dao, Map<Guid, Guid> groupToPos, String className, String oldPropertyName, String newPropertyName) {
        for (XMLEntity mapping : dao.loadAll(className)) {
            boolean updated = false;
            // Collects the converted entries, keyed by POS guid, for this one mapping entity.
            Map<XMLValue, XMLValue> pointToDevice = Maps.newHashMap();
            final XMLValue groupToDevice = mapping.tryGetProperty(oldPropertyName);
            if (groupToDevice != null) {
                Map<XMLValue, XMLValue> groupToDeviceMap = groupToDevice.getMapValue();

                for (Map.Entry<XMLValue, XMLValue> entry : groupToDeviceMap.entrySet()) {
                    Guid groupId = entry.getKey().getGuidValue();
                    // A group absent from the lookup (for example, one with no points of sale) has
                    // its entry skipped after the error is logged.
                    if (groupToPos.containsKey(groupId)) {
                        // Each new map key is a fresh value named "k" that holds the POS guid. The
                        // original settings value is reused as the map value.
                        final XMLValue posIdValue = XMLValue.newEmptyValue("k");
                        posIdValue.setGuidValue(groupToPos.get(groupId));
                        final XMLValue value = entry.getValue();
                        pointToDevice.put(posIdValue, value);
                    } else {
                        LOG.error.format("Cannot upgrade %s from %s with id %s. Appropriate pos is not found for group %s", oldPropertyName, className, mapping.getId(), groupId);
                    }
                }
                // The old property is removed whenever it was present, even when none of its
                // entries could be converted.
                mapping.tryDeleteProperty(oldPropertyName);
                updated = true;
            }
            // The new property is written only when at least one entry converted, so a mapping
            // whose groups all failed ends up with neither property.
            if (!pointToDevice.isEmpty()) {
                mapping.createProperty(newPropertyName).setMapValue(pointToDevice);
                updated = true;
            }
            // Entities that had neither the old property nor converted entries are not written
            // back.
            if (updated) {
                dao.update(mapping);
            }
        }
    }

    // Each group maps to its main cash point of sale if it has one, otherwise to its first point of sale.
    private static Map<Guid, Guid> getGroupIdToPosIdMap(@NotNull final XMLEntityDao dao) {
        final Map<Guid, Guid> groupToPos = Maps.newHashMap();
        // Main-cash POS ids are gathered first, so the group loop can prefer them with a set
        // lookup.
        final Set<Guid> mainCashIds = Sets.newHashSet();
        for (final XMLEntity pos : dao.loadAll("PointOfSale")) {
            final XMLValue mainCashProp = pos.tryGetProperty("isMainCash");
            // A missing isMainCash property counts as false.
            if (mainCashProp != null && mainCashProp.getBooleanValue()) {
                mainCashIds.add(pos.getId());
            }
        }
        for (final XMLEntity group : dao.loadAll("Group")) {
            final XMLValue pointsOfSale = group.tryGetProperty("pointsOfSale");
            if (pointsOfSale != null) {
                Guid relatedPosId = null;
                // The first POS is kept as a fallback and is replaced by the first main-cash POS
                // found. For example, with pointsOfSale [A, B, C] where only B is main cash, A is
                // taken first, then B matches and the loop stops with B. With no main cash, A is
                // the result.
                for (final XMLValue posId : pointsOfSale.getCollectionValue()) {
                    final Guid guid = posId.getGuidValue();
                    if (relatedPosId == null) {
                        relatedPosId = guid;
                    }
                    if (mainCashIds.contains(guid)) {
                        relatedPosId = guid;
                        break;
                    }
                }
                // A group whose collection is empty adds no entry, so its settings are later
                // reported as having no appropriate POS.
                if (relatedPosId != null) {
                    groupToPos.put(group.getId(), relatedPosId);
                }
            }
        }
        return groupToPos;
    }
}
