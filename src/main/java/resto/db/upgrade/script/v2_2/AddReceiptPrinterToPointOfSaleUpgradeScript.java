/*
 * Fills the receiptPrinter reference of every point of sale listed in a non-deleted group. A
 * terminal-to-bill-printer map is built from CafeSetup bindings first. Then each point of sale is
 * linked to a terminal through its cash register's agentId, and the terminal to the restaurant
 * section listing it. The printer is chosen in this order: section report printer, group default
 * printer, then the terminal's bill printer, which is its binding when one exists and otherwise
 * the section bill printer. Each point of sale with a terminal is saved, even when the result is
 * null.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddReceiptPrinterToPointOfSaleUpgradeScript extends UpgradeScript {

    /**
     * Entity type names passed to the DAO loaders.
     */
    private static final String CAFE_SETUP_NAME = "CafeSetup";
    private static final String GROUP_NAME = "Group";
    private static final String RESTAURANT_SECTION_NAME = "RestaurantSection";
    private static final String POINT_OF_SALE = "PointOfSale";
    private static final String TERMINAL_NAME = "Terminal";

    /**
     * Property names read from groups, setups and sections.
     */
    private static final String POINTS_OF_SALE_NAME = "pointsOfSale";
    private static final String DEFAULT_PRINTER_NAME = "defaultPrinter";
    private static final String TERMINALS_SETTINGS_NAME = "terminalsSettings";
    private static final String BILL_PRINTERS_BINDINGS_NAME = "billPrintersBindings";

    private static final String BILL_PRINTER_NAME = "billPrinter";
    private static final String REPORT_PRINTER_NAME = "reportPrinter";
    private static final String RECEIPT_PRINTER_NAME = "receiptPrinter";
    private static final String CASH_REGISTER_NAME = "cashRegister";
    private static final String AGENT_ID_NAME = "agentId";
    private static final String TERMINALS_NAME = "terminals";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        // Built once, before the loop, because the bindings do not depend on the group being
        // processed.
        final HashMap<Guid, Guid> terminalBillPrinterOverride = getTerminalToBillPrinter(dao);
        final List<XMLEntity> groups = dao.loadAllNotDeleted(GROUP_NAME);

        for (XMLEntity group : groups) {
            if (!group.hasProperty(POINTS_OF_SALE_NAME) || group.isPropertyNull(POINTS_OF_SALE_NAME)) {
                continue;
            }

            // The set drops duplicate references, so a point of sale listed twice in one group is
            // handled once. One listed in several groups is rewritten per group, and the last
            // group processed decides, since the group default printer can differ.
            final HashSet<XMLValue> pointsOfSaleHashSet = new HashSet<>(group.getProperty(POINTS_OF_SALE_NAME).getCollectionValue());
            for (XMLValue val : pointsOfSaleHashSet) {
                final Guid pointsOfSaleId = val.getGuidValue();
                if (pointsOfSaleId == null) {
                    continue;
                }

                XMLEntity pointOfSale = dao.load(POINT_OF_SALE, pointsOfSaleId);
                // A point of sale with no matching terminal is left unchanged and not saved.
                final Guid terminalId = getTerminalIdByPointOfSale(dao, pointOfSale);
                if (terminalId == null) {
                    continue;
                }

                // The section may be null; getPrinter then returns null for both section printers.
                final XMLEntity restaurantSection = getRestaurantSectionByTerminalId(dao, terminalId);
                final XMLEntity sectionBillPrinter = getPrinter(dao, restaurantSection, BILL_PRINTER_NAME);
                final XMLEntity sectionReportPrinter = getPrinter(dao, restaurantSection, REPORT_PRINTER_NAME);
                final XMLEntity groupDefaultPrinter = dao.tryGetXMLEntityProperty(group, DEFAULT_PRINTER_NAME);

                // A binding replaces the section bill printer even when tryLoad of the bound id
                // yields null, in which case no bill printer remains.
                final XMLEntity terminalBillPrinter = terminalBillPrinterOverride.containsKey(terminalId) ? dao.tryLoad(terminalBillPrinterOverride.get(terminalId)) : sectionBillPrinter;
                final XMLEntity terminalReportPrinter = sectionReportPrinter != null ? sectionReportPrinter : groupDefaultPrinter;

                // Example: the section has no report printer, the group default is P1 and the
                // terminal is bound to P2, so the receipt printer is P1. Without a group default
                // it would be P2.
                final XMLEntity receiptPrinter = terminalReportPrinter != null ? terminalReportPrinter : terminalBillPrinter;

                // The property is created on points of sale that do not yet have it, so the save
                // below always writes the field.
                XMLValue receiptPrinterProperty = pointOfSale.hasProperty(RECEIPT_PRINTER_NAME) ? pointOfSale.getProperty(RECEIPT_PRINTER_NAME) : pointOfSale.createProperty(RECEIPT_PRINTER_NAME);
                if (receiptPrinter == null || receiptPrinter.isNull()) {
                    receiptPrinterProperty.makeNull();
                } else {
                    receiptPrinterProperty.setReferenceValue(receiptPrinter);
                }
                dao.saveOrUpdate(pointOfSale);
            }
        }
    }

    /**
     * Matches the cash register's agentId against each terminal's agentId and returns the first
     * match. It returns null when there is no cash register, no agentId or no match. All terminals
     * are reloaded on every call.
     */
    @Nullable
    private static Guid getTerminalIdByPointOfSale(@NotNull XMLEntityDao dao, @NotNull XMLEntity pointOfSale) {
        final XMLEntity cashRegister = dao.tryGetXMLEntityProperty(pointOfSale, CASH_REGISTER_NAME);

        if (cashRegister != null) {
            final XMLValue agentVal = cashRegister.tryGetProperty(AGENT_ID_NAME);

            if (agentVal == null || agentVal.isNull()) {
                return null;
            }

            final Guid agentId = agentVal.getGuidValue();
            final List<XMLEntity> terminals = dao.loadAll(TERMINAL_NAME);

            for (XMLEntity terminal : terminals) {
                if (!terminal.hasProperty(AGENT_ID_NAME) || terminal.getProperty(AGENT_ID_NAME).isNull()) {
                    continue;
                }

                Guid terminalAgentId = terminal.getProperty(AGENT_ID_NAME).getGuidValue();

                if (terminalAgentId != null && terminalAgentId.equals(agentId)) {
                    return terminal.getId();
                }
            }
        }

        return null;
    }

    /**
     * Returns the first restaurant section whose terminals collection holds the id, or null.
     * Sections with a null collection and null elements are skipped.
     */
    @Nullable
    private static XMLEntity getRestaurantSectionByTerminalId(@NotNull XMLEntityDao dao, @NotNull Guid terminalId) {
        for (XMLEntity restaurantSection : dao.loadAll(RESTAURANT_SECTION_NAME)) {
            if (restaurantSection.isPropertyNull(TERMINALS_NAME)) {
                continue;
            }

            final List<XMLValue> terminals = restaurantSection.getProperty(TERMINALS_NAME).getCollectionValue();
            for (XMLValue terminal : terminals) {
                final Guid sectionTerminalId = terminal.getGuidValue();
                if (sectionTerminalId == null) {
                    continue;
                }

                if (sectionTerminalId.equals(terminalId)) {
                    return restaurantSection;
                }
            }
        }

        return null;
    }

    /**
     * Returning null for an absent or null section lets the caller fall through to the next
     * printer choice without its own checks.
     */
    @Nullable
    private static XMLEntity getPrinter(@NotNull XMLEntityDao dao, @Nullable XMLEntity restaurantSection, @NotNull String printerFieldName) {
        if (restaurantSection == null || restaurantSection.isNull()) {
            return null;
        }

        return dao.tryGetXMLEntityProperty(restaurantSection, printerFieldName);
    }

    /**
     * Maps terminal id to printer id from each non-deleted CafeSetup's
     * terminalsSettings.billPrintersBindings. Null bindings are skipped. When several setups bind
     * the same terminal, the first setup iterated keeps its printer.
     */
    @NotNull
    private static HashMap<Guid, Guid> getTerminalToBillPrinter(@NotNull XMLEntityDao dao) {
        final List<XMLEntity> cafeSetups = dao.loadAllNotDeleted(CAFE_SETUP_NAME);
        final HashMap<Guid, Guid> result = Maps.newHashMap();

        for (XMLValue cafeSetupValue : cafeSetups) {
            if (!cafeSetupValue.hasProperty(TERMINALS_SETTINGS_NAME)) {
                continue;
            }
            final XMLValue terminalsSettingsValue = cafeSetupValue.getProperty(TERMINALS_SETTINGS_NAME);
            if (terminalsSettingsValue.isNull()) {
                continue;
            }
            final XMLValue billPrintersBindingsValue = terminalsSettingsValue.getProperty(BILL_PRINTERS_BINDINGS_NAME);
            if (billPrintersBindingsValue.isNull()){
                continue;
            }

            // The bindings are copied into a new map before iterating.
            Map<XMLValue, XMLValue> billPrintersBindingsHashMap = Maps.newHashMap(billPrintersBindingsValue.getMapValue());
            for (Map.Entry<XMLValue, XMLValue> entry : billPrintersBindingsHashMap.entrySet()){
                if (entry.getValue() == null || entry.getValue().isNull()){
                    continue;
                }
                Guid id = entry.getKey().getGuidValue();
                if (!result.containsKey(id)){
                    result.put(id, entry.getValue().getGuidValue());
                }
            }
        }

        return result;
    }
}
