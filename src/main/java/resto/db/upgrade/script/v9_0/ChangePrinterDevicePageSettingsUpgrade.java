/*
 * Walks every stored PrinterDevice entity and, for drivers in the PortWriterDriver family, makes
 * sure the device has a settings value and a nested pageSettings value. It then moves page-layout
 * properties off the driver and off the device settings into pageSettings. Two rule lists name the
 * properties per base class. CLASS_HIERARCHY is the one-level map that isDerivedFrom uses to
 * decide which rules fit a concrete class. DRIVER_SETTINGS_TYPES picks the settings class to
 * create when a device has none. A device is written back through the DAO only when some step
 * reports a change.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ChangePrinterDevicePageSettingsUpgrade extends UpgradeScript {

    /**
     * One move rule. When the source value's concrete class is sourceBaseClassName, or is listed
     * under it in CLASS_HIERARCHY, property sourcePropertyName is copied into pageSettings as
     * pageSettingsDestPropertyName and then removed from the source.
     */
    private static class PropertyToMove {
        @NotNull private final String sourceBaseClassName;
        @NotNull private final String sourcePropertyName;
        @NotNull private final String pageSettingsDestPropertyName;

        public PropertyToMove(@NotNull String sourceBaseClassName,
                              @NotNull String sourcePropertyName,
                              @NotNull String pageSettingsDestPropertyName) {
            this.sourceBaseClassName = sourceBaseClassName;
            this.sourcePropertyName = sourcePropertyName;
            this.pageSettingsDestPropertyName = pageSettingsDestPropertyName;
        }
    }

    /**
     * Rules applied to the driver value. The PortWriterDriver entry applies to every driver listed
     * under it; the other entries match only their exact class. Rules run in list order and may
     * share a destination. For BP21PrinterDriver, widthInDots and then labelWidth both target
     * printableWidth, so a non-"0" labelWidth wins.
     */
    private static final List<PropertyToMove> DRIVERS_PROPERTIES_TO_MOVE = Arrays.asList(
            new PropertyToMove("PortWriterDriver", "widthInDots", "printableWidth"),
            new PropertyToMove("BP21PrinterDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("BP21PrinterDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("BP21PrinterDriver", "dpi", "dpi"),
            new PropertyToMove("BP21PrinterDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("BP21PrinterDriver", "labelMarginVert", "marginTop"),
            new PropertyToMove("BP41PrinterDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("BP41PrinterDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("BP41PrinterDriver", "dpi", "dpi"),
            new PropertyToMove("BP41PrinterDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("BP41PrinterDriver", "labelMarginVert", "marginTop"),
            new PropertyToMove("BP41PrinterDriver", "labelWidthInMm", "printableWidthInMm"),
            new PropertyToMove("BP41PrinterDriver", "labelHeightInMm", "printableHeightInMm"),
            new PropertyToMove("EpsonTMU295Driver", "linesOnPage", "linesOnPage"),
            new PropertyToMove("EpsonTMU295Driver", "emptyLines", "marginTopInLines"),
            new PropertyToMove("PoscenterDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("PoscenterDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("PoscenterDriver", "dpi", "dpi"),
            new PropertyToMove("PoscenterDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("PoscenterDriver", "labelMarginVert", "marginTop"),
            new PropertyToMove("SP298Driver", "linesOnPage", "linesOnPage"),
            new PropertyToMove("SP298Driver", "emptyLines", "marginTopInLines"),
            new PropertyToMove("TsplPrinterDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("TsplPrinterDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("TsplPrinterDriver", "dpi", "dpi"),
            new PropertyToMove("TsplPrinterDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("TsplPrinterDriver", "labelMarginVert", "marginTop"),
            new PropertyToMove("ZebraEplDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("ZebraEplDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("ZebraEplDriver", "dpi", "dpi"),
            new PropertyToMove("ZebraEplDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("ZebraEplDriver", "labelMarginVert", "marginTop"),
            new PropertyToMove("Zpl2PrinterDriver", "labelWidth", "printableWidth"),
            new PropertyToMove("Zpl2PrinterDriver", "labelHeight", "printableHeight"),
            new PropertyToMove("Zpl2PrinterDriver", "dpi", "dpi"),
            new PropertyToMove("Zpl2PrinterDriver", "labelMarginHor", "marginLeft"),
            new PropertyToMove("Zpl2PrinterDriver", "labelMarginVert", "marginTop")
    );

    /**
     * Rules applied to the device settings value. The PortWriterDriverSettings entry also matches
     * EscPosPrinterDriverSettings through CLASS_HIERARCHY.
     */
    private static final List<PropertyToMove> DEVICE_SETTINGS_PROPERTIES_TO_MOVE = Arrays.asList(
            new PropertyToMove("PortWriterDriverSettings", "printOrientation", "printOrientation"),
            new PropertyToMove("EscPosPrinterDriverSettings", "autoWidth", "autoWidth"),
            new PropertyToMove("EscPosPrinterDriverSettings", "marginHorInDots", "marginLeft")
    );

    /**
     * Base class name to the names counted as derived from it. Lookup is direct with no transitive
     * walk, so a class must be listed under every base whose rules it should receive.
     */
    private static final Map<String, Set<String>> CLASS_HIERARCHY = Maps.newTreeMap();
    /**
     * Driver class to the settings class created for a device that has no settings. Every key is
     * also listed under PortWriterDriver. A driver absent here, PortWriterDriver itself included,
     * makes runUpgradeScript skip the device.
     */
    private static final Map<String, String> DRIVER_SETTINGS_TYPES = Maps.newTreeMap();

    static {
        CLASS_HIERARCHY.put("PortWriterDriver", Sets.newHashSet(
                "AtolPrinterDriver", "BP21PrinterDriver", "BP41PrinterDriver", "BtpR580IIDriver",
                "CheckwayDriver", "CitizenCTSxxxDriver", "ComstarDriver", "EpsonT88Driver",
                "EpsonTMU220Driver", "EpsonTMU295Driver", "EscPosPrinterDriver", "PoscenterDriver",
                "PosiflexDriver", "PulsePrinterDriver", "SMxxxDriver", "SP298Driver",
                "SPrintTM200Driver", "SPrintTM200SimpleDriver", "SPxxxDriver", "Shtrih600Driver",
                "Shtrih700Driver", "TSPxxxDriver", "TsplPrinterDriver", "WindowsPrinterDriver",
                "ZebraEplDriver", "Zpl2PrinterDriver"
        ));

        CLASS_HIERARCHY.put("PortWriterDriverSettings", Sets.newHashSet(
                "EscPosPrinterDriverSettings"
        ));

        DRIVER_SETTINGS_TYPES.put("AtolPrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("BP21PrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("BP41PrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("BtpR580IIDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("CheckwayDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("CitizenCTSxxxDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("ComstarDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("EpsonT88Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("EpsonTMU220Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("EpsonTMU295Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("EscPosPrinterDriver", "EscPosPrinterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("PoscenterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("PosiflexDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("PulsePrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("SMxxxDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("SP298Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("SPrintTM200Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("SPrintTM200SimpleDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("SPxxxDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("Shtrih600Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("Shtrih700Driver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("TSPxxxDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("TsplPrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("WindowsPrinterDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("ZebraEplDriver", "PortWriterDriverSettings");
        DRIVER_SETTINGS_TYPES.put("Zpl2PrinterDriver", "PortWriterDriverSettings");
    }

    /**
     * Returns true if any property was copied or deleted. A source with no concrete class name is
     * left unchanged. The flag is an AtomicBoolean only so that the forEach lambda can set it.
     */
    private static boolean moveProperties(@NotNull XMLValue source, @NotNull XMLValue pageSettings,
            @NotNull List<PropertyToMove> propertiesToMove) {
        final AtomicBoolean updated = new AtomicBoolean(false);

        final String sourceClassName = source.tryGetConcreteClassName();
        if (!StringUtils.isEmpty(sourceClassName)) {
            propertiesToMove.stream()
                    .filter(prop -> !StringUtils.isEmpty(prop.sourceBaseClassName) &&
                            isDerivedFrom(prop.sourceBaseClassName, sourceClassName))
                    .forEach(prop -> {
                        final XMLValue sourceProperty = source.tryGetProperty(prop.sourcePropertyName);

                        if (sourceProperty != null && !sourceProperty.isNull()) {
                            final String sourceValue = sourceProperty.getStringValue();
                            final XMLValue destProperty = pageSettings.getOrCreateProperty(
                                    prop.pageSettingsDestPropertyName);

                            // A source "0" counts as unset: it is written only when the
                            // destination is still null, so it never overwrites a value. For
                            // example, "0" for labelMarginVert leaves the default marginTop of 0
                            // alone. "0" for labelWidth fills a null printableWidth. Any other
                            // value always overwrites.
                            if (!sourceValue.equals("0") || destProperty.isNull()) {
                                destProperty.setStringValue(sourceValue);
                                updated.set(true);
                            }
                        }

                        // The source property is removed whenever it exists, even when null or
                        // when its "0" was not copied. Each property is therefore consumed once,
                        // and a second run finds nothing left to move.
                        if (sourceProperty != null) {
                            sourceProperty.deleteFromParent();
                            updated.set(true);
                        }
                    });
        }

        return updated.get();
    }

    /**
     * True when the names are equal, or when derivedClassName is listed directly under
     * parentClassName; an unknown parent gives false. Empty names throw IllegalArgumentException,
     * so callers test for emptiness first.
     */
    private static boolean isDerivedFrom(@NotNull String parentClassName, @NotNull String derivedClassName) {
        if (StringUtils.isEmpty(parentClassName) || StringUtils.isEmpty(derivedClassName)) {
            throw new IllegalArgumentException("Class names cannot be null or empty");
        }

        if (parentClassName.equals(derivedClassName)) {
            return true;
        } else {
            final Set<String> derivedClassNames = CLASS_HIERARCHY.get(parentClassName);
            return derivedClassNames != null && derivedClassNames.contains(derivedClassName);
        }
    }

    /**
     * Replaces any settings property, including one that holds null, with a new value of class
     * settingsClassName. That value records the driver class and the PrinterDevice device name.
     */
    private static XMLValue createDefaultPortWriterDriverSettings(@NotNull XMLValue printerDevice,
            @NotNull String driverClassName, @NotNull String settingsClassName) {
        printerDevice.tryDeleteProperty("settings");

        final XMLValue deviceSettings = printerDevice.createProperty("settings");
        deviceSettings.setConcreteClassName(settingsClassName);
        deviceSettings.createProperty("javaDriver").setStringValue(driverClassName);
        deviceSettings.createProperty("javaDevice").setStringValue("PrinterDevice");
        return deviceSettings;
    }

    /**
     * Builds pageSettings whose size, line and dpi fields start as null and whose margins, flags
     * and orientation start as 0, false and "DEFAULT". The null-or-zero choice matters to
     * moveProperties: a source "0" fills the null fields but leaves the zero margins unchanged.
     */
    private static XMLValue createDefaultPrinterPageSettings(@NotNull XMLValue deviceSettings) {
        deviceSettings.tryDeleteProperty("pageSettings");

        final XMLValue pageSettings = deviceSettings.createProperty("pageSettings");
        pageSettings.createProperty("printableWidth").makeNull();
        pageSettings.createProperty("printableHeight").makeNull();
        pageSettings.createProperty("printableWidthInMm").makeNull();
        pageSettings.createProperty("printableHeightInMm").makeNull();
        pageSettings.createProperty("autoWidth").setBooleanValue(false);
        pageSettings.createProperty("autoHeight").setBooleanValue(false);
        pageSettings.createProperty("linesOnPage").makeNull();
        pageSettings.createProperty("marginTopInLines").makeNull();
        pageSettings.createProperty("dpi").makeNull();
        pageSettings.createProperty("marginLeft").setIntValue(0);
        pageSettings.createProperty("marginRight").setIntValue(0);
        pageSettings.createProperty("marginTop").setIntValue(0);
        pageSettings.createProperty("marginBottom").setIntValue(0);
        pageSettings.createProperty("printOrientation").setStringValue("DEFAULT");
        return pageSettings;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        // Each device is handled on its own and saved separately. updated collects every change
        // made to this device.
        for (XMLEntity printerDevice : dao.iterateAll("PrinterDevice")) {
            boolean updated = false;

            final XMLValue printerDriver = printerDevice.tryGetProperty("driver");
            // Devices whose driver is missing or null are skipped without being saved.
            if (printerDriver != null && !printerDriver.isNull()) {

                final String printerDriverClassName = printerDriver.getConcreteClassName();
                // Only PortWriterDriver itself and the classes listed directly under it continue.
                if (!StringUtils.isEmpty(printerDriverClassName) &&
                        isDerivedFrom("PortWriterDriver", printerDriverClassName)) {
                    final String settingsClassName =
                            DRIVER_SETTINGS_TYPES.getOrDefault(printerDriverClassName, null);

                    if (StringUtils.isEmpty(settingsClassName)) {
                        // Nothing has been changed yet at this point, so skipping the device loses
                        // no update.
                        continue;
                    }

                    XMLValue settings = printerDevice.tryGetProperty("settings");
                    if (settings == null || settings.isNull()) {
                        // The new settings value is then used as the move source for
                        // DEVICE_SETTINGS_PROPERTIES_TO_MOVE.
                        settings = createDefaultPortWriterDriverSettings(printerDevice, printerDriverClassName,
                                settingsClassName);
                        updated = true;
                    }

                    XMLValue pageSettings = settings.tryGetProperty("pageSettings");
                    // Recorded before any default is created, so the WindowsPrinterDriver step
                    // below can tell new page settings from ones that already existed.
                    boolean pageSettingsExistedBefore = (pageSettings != null && !pageSettings.isNull());
                    if (!pageSettingsExistedBefore) {
                        pageSettings = createDefaultPrinterPageSettings(settings);
                        updated = true;
                    }

                    // Driver rules run before settings rules, and both write into the same
                    // pageSettings. A settings value can therefore overwrite a destination the
                    // driver already filled, e.g. marginHorInDots into marginLeft.
                    if (moveProperties(printerDriver, pageSettings, DRIVERS_PROPERTIES_TO_MOVE)) {
                        updated = true;
                    }

                    if (moveProperties(settings, pageSettings, DEVICE_SETTINGS_PROPERTIES_TO_MOVE)) {
                        updated = true;
                    }

                    // Applies only to page settings created in this run. printableWidth is
                    // recreated as 0, replacing any value just moved in, such as one from
                    // widthInDots. Page settings that already existed keep their value.
                    if (!pageSettingsExistedBefore && printerDriverClassName.equals("WindowsPrinterDriver")) {
                        pageSettings.tryDeleteProperty("printableWidth");
                        pageSettings.createProperty("printableWidth").setIntValue(0);
                        updated = true;
                    }

                    // A single write per device, made only when something changed.
                    if (updated) {
                        dao.update(printerDevice);
                    }
                }
            }
        }
    }
}
