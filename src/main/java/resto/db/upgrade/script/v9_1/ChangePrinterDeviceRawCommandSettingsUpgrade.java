/*
 * Migrates stored printer devices so that raw printer command strings live in one
 * "rawCommandSettings" object under the device settings. runUpgradeScript walks every
 * PrinterDevice entity and keeps only those whose driver is PortWriterDriver or a listed subclass.
 * For each kept device it makes sure the target object exists, then calls moveProperties twice:
 * once with the driver-level table and once with the settings-level table. Each table entry names
 * a source class, a source property, a destination property and a converter that turns the old
 * value into the new command string. Source properties are deleted after copying,
 * EscPosPrinterDriverSettings is retyped to PortWriterDriverSettings, and a device is written back
 * only when one of these steps changed it.
 */
package resto.db.upgrade.script.v9_1;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ChangePrinterDeviceRawCommandSettingsUpgrade extends UpgradeScript {

  /**
   * Maps the old pulse-port value to a fixed command string: "1" or "01" gives one command, "0" or
   * "00" gives another, and any other value, including the empty string, gives "".
   */
  private static final Function<String, String> EPSON_BELL_AND_PULSE_CONVERTER = (source) -> {
    switch (source) {
      case "1":
      case "01":
        return "1B 70 01 7F 7F";
      case "0":
      case "00":
        return "1B 70 00 7F 7F";
      default:
        return "";
    }
  };
  /**
   * Ignores its input and always yields the same command, so a bell rule using it writes that
   * constant whenever the source property exists with a non-null value.
   */
  private static final Function<String, String> CITIZEN_BELL_CONVERTER = (source) -> "1B 1E";
  /**
   * Also ignores its input; the rules below pair it with an empty source property name, so bell
   * and pulse are written for every TSPxxxDriver regardless of stored data.
   */
  private static final Function<String, String> TSPXXX_BELL_AND_PULSE_CONVERTER =
      (source) -> "1B 07 14 14 07";

  /**
   * Rules applied to the printer driver value; a rule fires only when the driver's concrete class
   * name equals its first argument exactly. The bell and pulse rules for one driver read the same
   * pulsePort property, so both destinations get a converted copy of that one value.
   */
  private static final List<PropertyToMove> DRIVERS_PROPERTIES_TO_MOVE =
      Arrays.asList(
          new PropertyToMove(
              "EpsonT88Driver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EpsonT88Driver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "CitizenCTSxxxDriver",
              "pulsePort",
              "bell",
              CITIZEN_BELL_CONVERTER
          ),
          new PropertyToMove(
              "CitizenCTSxxxDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "Shtrih700Driver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "Shtrih700Driver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "AtolPrinterDriver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "AtolPrinterDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "CheckwayDriver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "CheckwayDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "BtpR580IIDriver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "BtpR580IIDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EpsonTMU220Driver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EpsonTMU220Driver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EpsonTMU295Driver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EpsonTMU295Driver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "OPOSPrinterDriver",
              "pulsePort",
              "bell",
              Function.identity()
          ),
          new PropertyToMove(
              "OPOSPrinterDriver",
              "pulsePort",
              "pulse",
              Function.identity()
          ),
          new PropertyToMove(
              "PosiflexDriver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "PosiflexDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "SPrintTM200Driver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "SPrintTM200Driver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "SPrintTM200SimpleDriver",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "SPrintTM200SimpleDriver",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "TSPxxxDriver",
              "",
              "bell",
              TSPXXX_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "TSPxxxDriver",
              "",
              "pulse",
              TSPXXX_BELL_AND_PULSE_CONVERTER
          )
      );

  /**
   * Rules applied to the device settings value, matched only when the settings class is
   * EscPosPrinterDriverSettings; besides bell and pulse, four command properties are copied
   * unchanged through Function.identity().
   */
  private static final List<PropertyToMove> DEVICE_SETTINGS_PROPERTIES_TO_MOVE =
      Arrays.asList(
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "pulsePort",
              "bell",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "pulsePort",
              "pulse",
              EPSON_BELL_AND_PULSE_CONVERTER
          ),
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "printTextCommand",
              "text",
              Function.identity()
          ),
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "qrCodeCommand",
              "qrcode",
              Function.identity()
          ),
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "barcodeCommand",
              "barcode",
              Function.identity()
          ),
          new PropertyToMove(
              "EscPosPrinterDriverSettings",
              "logoCommand",
              "logo",
              Function.identity()
          )
      );

  /**
   * One-level parent-to-children table read by isDerivedFrom; membership is not transitive, so a
   * child of a listed child is not found.
   */
  private static final Map<String /* PARENT_CLASS */, Set<String /* DERIVED_CLASSES */>>
      CLASS_HIERARCHY;

  static {
    CLASS_HIERARCHY = Maps.newTreeMap();
    CLASS_HIERARCHY.put("PortWriterDriver", Sets.newHashSet(
        "AtolPrinterDriver",
        "BP21PrinterDriver",
        "BP41PrinterDriver",
        "BtpR580IIDriver",
        "CheckwayDriver",
        "CitizenCTSxxxDriver",
        "ComstarDriver",
        "EpsonT88Driver",
        "EpsonTMU220Driver",
        "EpsonTMU295Driver",
        "EscPosPrinterDriver",
        "PoscenterDriver",
        "PosiflexDriver",
        "PulsePrinterDriver",
        "SMxxxDriver",
        "SP298Driver",
        "SPrintTM200Driver",
        "SPrintTM200SimpleDriver",
        "SPxxxDriver",
        "Shtrih600Driver",
        "Shtrih700Driver",
        "TSPxxxDriver",
        "TsplPrinterDriver",
        "WindowsPrinterDriver",
        "ZebraEplDriver",
        "Zpl2PrinterDriver"
    ));
  }

  /**
   * One migration rule; destPropertyName names a child of rawCommandSettings, and every name in
   * the tables is one of the six created by createDefaultRawCommandSettings.
   */
  private static class PropertyToMove {

    /**
     * Compared with the source's concrete class name by exact equality, not through
     * CLASS_HIERARCHY.
     */
    @NotNull
    private final String sourceBaseClassName;
    /**
     * An empty name means nothing is read or deleted and the converter receives "".
     */
    @NotNull
    private final String sourcePropertyName;
    @NotNull
    private final String destPropertyName;
    @NotNull
    private final Function<String, String> converter;

    public PropertyToMove(
        @NotNull String sourceBaseClassName,
        @NotNull String sourcePropertyName,
        @NotNull String destPropertyName,
        @NotNull Function<String, String> converter) {
      this.sourceBaseClassName = sourceBaseClassName;
      this.sourcePropertyName = sourcePropertyName;
      this.destPropertyName = destPropertyName;
      this.converter = converter;
    }
  }

  @Override
  public void runUpgradeScript() throws Exception {
    final XMLEntityDao dao = getXmlDao();
    for (XMLEntity printerDevice : dao.iterateAll("PrinterDevice")) {
      boolean updated = false;
      XMLValue printerDriver = printerDevice.tryGetProperty("driver");
      if (printerDriver == null || printerDriver.isNull()) {
        continue;
      }

      // Devices whose driver class is missing or outside PortWriterDriver and its direct children
      // are skipped untouched; isDerivedFrom throws on an empty name, so the emptiness check must
      // come first.
      String printerDriverClassName = printerDriver.getConcreteClassName();
      if (StringUtils.isEmpty(printerDriverClassName)
          || !isDerivedFrom("PortWriterDriver", printerDriverClassName)) {
        continue;
      }

      // Without settings there is nowhere to put rawCommandSettings, so the device is skipped even
      // if its driver holds pulsePort.
      XMLValue settings = printerDevice.tryGetProperty("settings");
      if (settings == null || settings.isNull()) {
        continue;
      }

      // A missing or null-valued rawCommandSettings is replaced by a fresh one with six null
      // children; this alone counts as a change, so the device is saved even if nothing moves.
      XMLValue rawCommandSettings = settings.tryGetProperty("rawCommandSettings");
      if (rawCommandSettings == null || rawCommandSettings.isNull()) {
        rawCommandSettings = createDefaultRawCommandSettings(settings);
        updated = true;
      }

      // rawCommandSettings is nested inside settings, which is inside printerDevice, so changes
      // made through these references are persisted by the single dao.update below.
      if (moveProperties(printerDriver, rawCommandSettings, DRIVERS_PROPERTIES_TO_MOVE)) {
        updated = true;
      }

      // Must run before the rename that follows, since the settings rules only match the class
      // name EscPosPrinterDriverSettings.
      if (moveProperties(settings, rawCommandSettings, DEVICE_SETTINGS_PROPERTIES_TO_MOVE)) {
        updated = true;
      }

      if (settings.getConcreteClassName().equals("EscPosPrinterDriverSettings")) {
        settings.setConcreteClassName("PortWriterDriverSettings");
        updated = true;
      }

      // Devices that needed no change are not rewritten.
      if (updated) {
        dao.update(printerDevice);
      }
    }
  }

  /**
   * Copies each matching rule's value from source into pageSettings (the rawCommandSettings
   * object) and returns true if any destination was written or any source property deleted.
   * Example: an EpsonT88Driver with pulsePort "01" writes "1B 70 01 7F 7F" into both bell and
   * pulse, then deletes pulsePort once and returns true.
   */
  private static boolean moveProperties(@NotNull XMLValue source, @NotNull XMLValue pageSettings,
      @NotNull Collection<PropertyToMove> propertiesToMove) {
    // A mutable holder is used because the lambdas below cannot assign a captured local variable.
    AtomicBoolean updated = new AtomicBoolean(false);

    // A source with no concrete class name matches no rule, so it is left unchanged and false is
    // returned.
    String sourceClassName = source.tryGetConcreteClassName();
    if (StringUtils.isEmpty(sourceClassName)) {
      return updated.get();
    }

    // Deletion waits until all rules have run because the bell and pulse rules read the same
    // source property; deleting inside the loop would hide it from the second rule. The set also
    // collapses that repeated name into one delete.
    Collection<String /* propertyName */> sourcePropertiesToDelete = new HashSet<>();

    propertiesToMove
        .stream()
        .filter(prop ->
            !StringUtils.isEmpty(prop.sourceBaseClassName)
                && prop.sourceBaseClassName.equals(sourceClassName)
        )
        .forEach(prop -> {
          // Rules with an empty source name skip the lookup entirely.
          XMLValue sourceProperty = !prop.sourcePropertyName.isEmpty() ?
              source.tryGetProperty(prop.sourcePropertyName) : null;
          // An empty source property name still writes the converter's value for an empty input
          if (((sourceProperty != null) && !sourceProperty.isNull())
              || prop.sourcePropertyName.isEmpty()) {

            // Only the empty-name case reaches here without a value, so its converter receives "".
            String sourceValue = (sourceProperty != null) && !sourceProperty.isNull() ?
                sourceProperty.getStringValue() : "";

            // Overwrites whatever the destination held, including a value already present in an
            // existing rawCommandSettings.
            XMLValue destProperty = pageSettings.getOrCreateProperty(prop.destPropertyName);
            destProperty.setStringValue(prop.converter.apply(sourceValue));
            updated.set(true);
          }

          // A source property that exists but holds null is not copied, yet it is still queued for
          // deletion.
          if (sourceProperty != null) {
            sourcePropertiesToDelete.add(sourceProperty.getElementName());
          }
        });

    // Every queued name counts as a change, even if no destination was written.
    sourcePropertiesToDelete.forEach((propertyName) -> {
      source.tryDeleteProperty(propertyName);
      updated.set(true);
    });

    return updated.get();
  }

  /**
   * Builds an empty target object whose six child names are exactly the destinations the rule
   * tables write.
   */
  private static XMLValue createDefaultRawCommandSettings(@NotNull XMLValue deviceSettings) {
    // Clears any existing null-valued rawCommandSettings element before a new one is created in
    // its place.
    deviceSettings.tryDeleteProperty("rawCommandSettings");

    XMLValue rawCommandSettings = deviceSettings.createProperty("rawCommandSettings");

    // Children start null; rules that find no source value leave them null.
    rawCommandSettings.createProperty("text").makeNull();
    rawCommandSettings.createProperty("qrcode").makeNull();
    rawCommandSettings.createProperty("barcode").makeNull();
    rawCommandSettings.createProperty("logo").makeNull();
    rawCommandSettings.createProperty("bell").makeNull();
    rawCommandSettings.createProperty("pulse").makeNull();

    return rawCommandSettings;
  }

  /**
   * Answers whether derivedClassName equals parentClassName or is listed directly under it in
   * CLASS_HIERARCHY. Example: ("PortWriterDriver", "EpsonT88Driver") gives true, while
   * ("EpsonT88Driver", "PortWriterDriver") gives false because EpsonT88Driver has no entry.
   */
  private static boolean isDerivedFrom(@NotNull String parentClassName, @NotNull String derivedClassName) {
    // Empty names are rejected rather than answered false, so callers must check for emptiness
    // first.
    if (parentClassName.isEmpty() || derivedClassName.isEmpty()) {
      throw new IllegalArgumentException("Class names cannot be empty");
    }

    if (parentClassName.equals(derivedClassName)) {
      return true;
    }

    // A parent with no entry yields null, which is treated as having no derived classes.
    Set<String> derivedClassNames = CLASS_HIERARCHY.get(parentClassName);
    return (derivedClassNames != null) && derivedClassNames.contains(derivedClassName);
  }
}
