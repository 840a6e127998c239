/*
 * Builds agent devices from two string names: one picks a driver constructor, and the other picks
 * a device wrapper that takes that driver. A single shared instance fills both lookup tables in
 * its private constructor, and createDevice is the only method that reads them. It checks that the
 * caller is inside the executor context, rejects unknown names, builds a fresh driver, then hands
 * that driver to the device factory with the agent id, device id and friendly name. Any device
 * name may be paired with any driver name; only the device factory's cast decides whether the pair
 * fits.
 */
package resto.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.devices.AgentDevice;
import resto.devices.AgentDriver;
import resto.devices.Camera;
import resto.devices.CameraDriver;
import resto.devices.CashRegister;
import resto.devices.PowerDevice;
import resto.devices.PowerDeviceDriver;
import resto.devices.PrinterDevice;
import resto.front.card_processing.CardProcessingDevice;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.plastek.PlastekDriver;
import resto.front.card_processing.pulsar.PulsarDriver;
import resto.front.cashdrawer.CashDrawerDevice;
import resto.front.cashdrawer.CashDrawerDeviceDriver;
import resto.front.cashdrawer.drivers.OPOSCashDrawerDriver;
import resto.front.customer_display.CustomerDisplayDevice;
import resto.front.customer_display.CustomerDisplayDriver;
import resto.front.customer_display.FV2029Driver;
import resto.front.customer_display.OposCustomerDisplayDriver;
import resto.front.print.ArtSoftFiscalRegisterDriver;
import resto.front.print.AtolDriver;
import resto.front.print.AtolPrinterDriver;
import resto.front.print.AzimuthPrimDriver;
import resto.front.print.BP41PrinterDriver;
import resto.front.print.BtpR580IIDriver;
import resto.front.print.CashServerDriver;
import resto.front.print.CheckboxDriver;
import resto.front.print.CheckwayDriver;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.ChequePrinterNullDriver;
import resto.front.print.CitizenCTSxxxDriver;
import resto.front.print.DatecsDriver;
import resto.front.print.EmpirijaDriver;
import resto.front.print.EpsonT88Driver;
import resto.front.print.EpsonTMU220Driver;
import resto.front.print.EpsonTMU295Driver;
import resto.front.print.EscPosPrinterDriver;
import resto.front.print.IcsDriver;
import resto.front.print.IksSpsDriver;
import resto.front.print.Maria301Driver;
import resto.front.print.Mercury130Driver;
import resto.front.print.MercuryDriver;
import resto.front.print.MstarTKDriver;
import resto.front.print.OPOSPrinterDriver;
import resto.front.print.OPOSRegisterDriver;
import resto.front.print.PilotFP410KDriver;
import resto.front.print.PosiflexDriver;
import resto.front.print.PrimFRDriver;
import resto.front.print.PrinterDriver;
import resto.front.print.PrinterNullDriver;
import resto.front.print.SMxxxDriver;
import resto.front.print.SP298Driver;
import resto.front.print.SPrintTM200Driver;
import resto.front.print.SPrintTM200SimpleDriver;
import resto.front.print.SPxxxDriver;
import resto.front.print.Shtrih600Driver;
import resto.front.print.ShtrihDriver;
import resto.front.print.ShtrihFRFDriver;
import resto.front.print.SparkDriver;
import resto.front.print.SparkFnDriver;
import resto.front.print.TSPxxxDriver;
import resto.front.print.TsplPrinterDriver;
import resto.front.print.UnisystemDriver;
import resto.front.print.WindowsPrinterDriver;
import resto.front.scale.ScaleDevice;
import resto.front.scale.ScaleDeviceDriver;
import resto.front.scale.scales.CASScaleDriver;
import resto.front.scale.scales.DigiScaleDriver;
import resto.front.scale.scales.MassaScaleDriver;
import resto.front.scale.scales.ScaleNullDriver;
import resto.front.scale.scales.ShtrihPrintScaleDriver;
import resto.front.scale.scales.ShtrihScaleDriver;

public class DeviceCreator {
    /**
     * Created eagerly when the class is initialised, so both tables are filled before getInstance
     * can return anything; this class never reassigns the field.
     */
    private static DeviceCreator ourInstance = new DeviceCreator();
    /**
     * Maps a driver name to a constructor reference. Keys are lookup strings and are not always
     * the class name: both "PosiflexDriver" and "ComstarDriver" build a PosiflexDriver,
     * "VideoDriver" builds a CameraDriver, and "ShtrihDriverFRF", "OposCustomerDisplay" and
     * "Bp41PrinterDriver" are spelled differently from their classes. Lookups are case-sensitive.
     */
    private final Map<String, CreateDriver> mapDrivers = new HashMap<String, CreateDriver>();
    /**
     * Maps a device name to a factory that wraps an already built driver into the matching
     * AgentDevice subtype.
     */
    private final Map<String, CreateDevice> mapDevices = new HashMap<String, CreateDevice>();

    public static DeviceCreator getInstance() {
        return ourInstance;
    }

    /**
     * Both tables are written only here, and nothing else in this class adds or removes entries,
     * so a new driver or device type needs a put call in this constructor. A repeated key would
     * silently replace the earlier entry.
     */
    private DeviceCreator() {
        mapDrivers.put("OPOSPrinterDriver", OPOSPrinterDriver::new);
        mapDrivers.put("PosiflexDriver", PosiflexDriver::new);
        mapDrivers.put("ComstarDriver", PosiflexDriver::new);
        mapDrivers.put("SP298Driver", SP298Driver::new);
        mapDrivers.put("SPxxxDriver", SPxxxDriver::new);
        mapDrivers.put("TSPxxxDriver", TSPxxxDriver::new);
        mapDrivers.put("SMxxxDriver", SMxxxDriver::new);
        mapDrivers.put("EscPosPrinterDriver", EscPosPrinterDriver::new);
        mapDrivers.put("EpsonT88Driver", EpsonT88Driver::new);
        mapDrivers.put("EpsonTMU220Driver", EpsonTMU220Driver::new);
        mapDrivers.put("EpsonTMU295Driver", EpsonTMU295Driver::new);
        mapDrivers.put("SPrintTM200Driver", SPrintTM200Driver::new);
        mapDrivers.put("BtpR580IIDriver", BtpR580IIDriver::new);
        mapDrivers.put("CheckwayDriver", CheckwayDriver::new);
        mapDrivers.put("AtolPrinterDriver", AtolPrinterDriver::new);
        mapDrivers.put("CitizenCTSxxxDriver", CitizenCTSxxxDriver::new);
        mapDrivers.put("SPrintTM200SimpleDriver", SPrintTM200SimpleDriver::new);
        mapDrivers.put("WindowsPrinterDriver", WindowsPrinterDriver::new);
        mapDrivers.put("VideoDriver", CameraDriver::new);
        mapDrivers.put("ShtrihDriver", ShtrihDriver::new);
        mapDrivers.put("ShtrihDriverFRF", ShtrihFRFDriver::new);
        mapDrivers.put("PrimFRDriver", PrimFRDriver::new);
        mapDrivers.put("AzimuthPrimDriver", AzimuthPrimDriver::new);
        mapDrivers.put("PilotFP410KDriver", PilotFP410KDriver::new);
        mapDrivers.put("Maria301Driver", Maria301Driver::new);
        mapDrivers.put("ArtSoftFiscalRegisterDriver", ArtSoftFiscalRegisterDriver::new);
        mapDrivers.put("CheckboxDriver", CheckboxDriver::new);
        mapDrivers.put("SparkDriver", SparkDriver::new);
        mapDrivers.put("SparkFnDriver", SparkFnDriver::new);
        mapDrivers.put("DatecsDriver", DatecsDriver::new);
        mapDrivers.put("MercuryDriver", MercuryDriver::new);
        mapDrivers.put("MstarTKDriver", MstarTKDriver::new);
        mapDrivers.put("Mercury130Driver", Mercury130Driver::new);
        mapDrivers.put("AtolDriver", AtolDriver::new);
        mapDrivers.put("IcsDriver", IcsDriver::new);
        mapDrivers.put("IksSpsDriver", IksSpsDriver::new);
        mapDrivers.put("EmpirijaDriver", EmpirijaDriver::new);
        mapDrivers.put("OPOSRegisterDriver", OPOSRegisterDriver::new);
        mapDrivers.put("UnisystemDriver", UnisystemDriver::new);
        mapDrivers.put("CashServerDriver", CashServerDriver::new);
        mapDrivers.put("FV2029Driver", FV2029Driver::new);
        mapDrivers.put("OposCustomerDisplay", OposCustomerDisplayDriver::new);
        mapDrivers.put("PlastekDriver", PlastekDriver::new);
        mapDrivers.put("PulsarDriver", PulsarDriver::new);
        mapDrivers.put("CASScaleDriver", CASScaleDriver::new);
        mapDrivers.put("MassaScaleDriver", MassaScaleDriver::new);
        mapDrivers.put("ShtrihScaleDriver", ShtrihScaleDriver::new);
        mapDrivers.put("ShtrihPrintScaleDriver", ShtrihPrintScaleDriver::new);
        mapDrivers.put("DigiScaleDriver", DigiScaleDriver::new);
        mapDrivers.put("Shtrih600Driver", Shtrih600Driver::new);
        mapDrivers.put("OPOSCashDrawerDriver", OPOSCashDrawerDriver::new);
        mapDrivers.put("PowerDeviceDriver", PowerDeviceDriver::new);
        mapDrivers.put("ChequePrinterNullDriver", ChequePrinterNullDriver::new);
        mapDrivers.put("PrinterNullDriver", PrinterNullDriver::new);
        mapDrivers.put("ScaleNullDriver", ScaleNullDriver::new);
        mapDrivers.put("TsplPrinterDriver", TsplPrinterDriver::new);
        mapDrivers.put("Bp41PrinterDriver", BP41PrinterDriver::new);
        // Each device factory casts the generic driver to the driver type its device needs.
        // Pairing a device name with a driver of another family, for example "CashRegister" with
        // "CASScaleDriver", passes the name checks in createDevice and then fails here with
        // ClassCastException.
        mapDevices.put("CashRegister", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                // Besides the ids, driver and name, the cash register gets fixed arguments: 999,
                // the driver's own default paper width, true, false, a new empty list and false.
                // Every register created here therefore starts with the same settings except for
                // paper width.
                return new CashRegister(agentId, deviceId, (ChequePrinterDriver) driver, friendlyName, 999,
                        ((ChequePrinterDriver) driver).getDefaultPaperWidth(), true, false, new ArrayList<>(), false);
            }
        });
        mapDevices.put("PrinterDevice", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new PrinterDevice(agentId, deviceId, (PrinterDriver) driver, friendlyName);
            }
        });
        mapDevices.put("CameraDevice", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new Camera(agentId, deviceId, (CameraDriver) driver, friendlyName);
            }
        });
        mapDevices.put("CustomerDisplay", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                // The customer display, scale and power device factories all pass null as their
                // last constructor argument.
                return new CustomerDisplayDevice(agentId, deviceId, (CustomerDisplayDriver) driver, friendlyName, null);
            }
        });
        mapDevices.put("CardProcessing", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new CardProcessingDevice(agentId, deviceId, (CardProcessingDriver) driver, friendlyName);
            }
        });
        mapDevices.put("ScaleDevice", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new ScaleDevice(agentId, deviceId, (ScaleDeviceDriver) driver, friendlyName, null);
            }
        });
        mapDevices.put("CashDrawerDevice", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new CashDrawerDevice(agentId, deviceId, (CashDrawerDeviceDriver) driver, friendlyName);
            }
        });
        mapDevices.put("PowerDevice", new CreateDevice() {
            @Override
            public AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName) {
                return new PowerDevice(agentId, deviceId, (PowerDeviceDriver) driver, friendlyName, null);
            }
        });
    }

    /**
     * Zero-argument factory; the constructor references in mapDrivers satisfy it, so each call
     * yields a new driver object.
     */
    private interface CreateDriver {
        AgentDriver create();
    }

    /**
     * Factory signature shared by all device entries; it receives the driver just created by the
     * matching CreateDriver.
     */
    private interface CreateDevice {
        AgentDevice create(Guid agentId, Guid deviceId, AgentDriver driver, String friendlyName);
    }

    /**
     * Returns a new device bound to a new driver on every call; drivers are never shared or cached
     * between devices here. Throws RestoException for an unknown driver or device name, and the
     * casts inside the device factories can throw for an incompatible pair.
     */
    public AgentDevice createDevice(String deviceName, String driverName, Guid agentId, Guid deviceId, String friendlyName) {
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // Fails before any lookup when called outside the executor's context, so no driver is
        // constructed in that case.
        executor.assertInsideContext();
        // The driver name is checked before the device name, so when both are unknown the message
        // reports the driver. Both checks run before any object is built, so a bad device name
        // never leaves a constructed driver behind.
        if (!mapDrivers.containsKey(driverName))
            throw RestoException.format("Unknown driver '%s'", driverName);
        if (!mapDevices.containsKey(deviceName))
            throw RestoException.format("Unknown device '%s'", deviceName);
        final AgentDriver driver = mapDrivers.get(driverName).create();
        // A constructor reference cannot return null, so this holds for every registered entry;
        // the check runs only when the JVM has assertions enabled.
        assert (driver != null);
        AgentDevice device = mapDevices.get(deviceName).create(agentId, deviceId, driver, friendlyName);
        return device;
    }
}
