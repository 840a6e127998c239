/*
 * Models a fiscal cash register reached through an agent and a ChequePrinterDriver, and holds its
 * persisted setup: number, line width, cheque options, cash drawers, payment and tax mappings,
 * settlement places, book cash and runtime info. Printing, X reports and cash drawer queries go to
 * the driver, or to the first attached drawer. Device tests are put on the AgentQueue for the
 * register's agent. Font widths fall back from the driver's width to charCount and then to the
 * driver's default paper width. Each setter brackets its change with updating() and update(), and
 * both public constructors call save() only after every field is assigned.
 */
package resto.devices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.devices.agent.CashRegisterRuntimeInfo;
import resto.devices.agent.InternalCustomerDisplaySettings;
import resto.front.cashdrawer.CashDrawerHolder;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.cashdrawer.ICashDrawerCommonTask;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.DeviceTestKind;
import resto.front.print.ExecuteDeviceTestTask;
import resto.front.print.MercuryDriver;
import resto.front.print.MstarTKDriver;
import resto.front.print.PrintUtil;
import resto.front.print.cheque.CashRegisterResult;
import resto.front.sessionSettings.CashRegisterCloseEncashmentSetup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
@ObsoleteFields("account")
public class CashRegister extends AgentDevice<ChequePrinterDriver> implements IPrinterDevice, ICashDrawerCommonTask {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Register number that getNumberFormatted renders; e.g. 3 becomes "№3".
     */
    @XmlElement
    @Updatable
    private int number;
    /**
     * Line width in characters. Zero or less means the driver's default paper width is used (see
     * getPaperWidth).
     */
    @XmlElement
    @Updatable
    private int charCount;
    @XmlElement
    @DefaultNull
    private String serialNumber;
    /**
     * A new register starts DISCONNECTED. getStatus and getStatusNullable both read this same
     * field.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashRegisterConnectingStatus status = CashRegisterConnectingStatus.DISCONNECTED;
    @DefaultNull
    @Updatable
    @Nullable
    private String externalDeviceDescription;
    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean fullCheque = true;
    @XmlElement
    @Updatable
    @DefaultString("")
    private String ofdProtocolVersion;
    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean printNds;
    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean checkCashDrawer;
    @Updatable
    @DefaultBool(true)
    private boolean printChange = true;
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private CashRegisterCloseEncashmentSetup closeEncashmentSetup = CashRegisterCloseEncashmentSetup.FULLANDPAYIN;
    /**
     * May be null. getBookCash passes it through DecimalUtils.guardNulls, and addToCash changes it
     * through setBookCash.
     */
    @XmlElement
    private BigDecimal bookCash;
    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean printOrderNumber = true;
    @Updatable
    @DefaultBool(false)
    private boolean useCustomerDisplay;
    @Updatable
    @DefaultNull
    @Nullable
    InternalCustomerDisplaySettings customerDisplaySettings;
    /**
     * Order matters here, because getCashDrawerStatus asks only the first element.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<CashDrawerHolder> cashDrawers = new ArrayList<>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings = new ArrayList<>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo = new ArrayList<>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<TaxCategoryToTaxItemMapping> taxCategoryToTaxItemMapping = new ArrayList<>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<FiscalRegisterTaxItem> taxItems = new ArrayList<>();
    @Updatable
    @DefaultNull
    @Nullable
    private SettlementPlace commonSettlementPlace;
    @Updatable
    @DefaultNull
    @Nullable
    private SettlementPlace deliveryByCourierSettlementPlace;
    @Updatable
    @DefaultNull
    @Nullable
    private CashRegisterRuntimeInfo runtimeInfo;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashRegister() {}

    /**
     * save() runs last, after every parameter is assigned. Fields not taken as parameters keep
     * their initializers, e.g. printChange and printOrderNumber true, status DISCONNECTED and
     * closeEncashmentSetup FULLANDPAYIN. The cashDrawers list is stored as the caller's own
     * reference.
     */
    public CashRegister(Guid agentId,
                        Guid deviceId,
                        ChequePrinterDriver driver,
                        String friendlyName,
                        int number,
                        int charCount,
                        boolean fullCheque,
                        boolean printNds,
                        List<CashDrawerHolder> cashDrawers,
                        boolean checkCashDrawer)
    {

        super(agentId, deviceId, driver, friendlyName);

        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    /**
     * Same as the constructor above, except that the name comes from a localized message id and
     * agentId may be null.
     */
    public CashRegister(@Nullable Guid agentId,
                        LocalizedMessages resourceId,
                        Guid deviceId,
                        ChequePrinterDriver driver,
                        int number,
                        int charCount,
                        boolean fullCheque,
                        boolean printNds,
                        List<CashDrawerHolder> cashDrawers,
                        boolean checkCashDrawer)
    {

        super(agentId, resourceId, deviceId, driver);

        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    /**
     * Unlike the base class, which always answers true, the answer comes from the driver's
     * isAgentDriver.
     */
    @Override
    public boolean isAgentDevice() {
        return getDriver().isAgentDriver();
    }

    public int getNumber() {
        return number;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Callers can check this before getSerialNumberFormatted, which appends the field as it
     * stands.
     */
    public boolean hasSerialNumber() {
        return serialNumber != null;
    }

    @Nullable
    public CashRegisterConnectingStatus getStatusNullable() {
        return status;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegisterConnectingStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull CashRegisterConnectingStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public String getExternalDeviceDescription() {
        return externalDeviceDescription;
    }

    public void setExternalDeviceDescription(@Nullable String externalDeviceDescription) {
        updating();
        this.externalDeviceDescription = externalDeviceDescription;
        update();
    }

    public void setSerialNumber(String serialNumber) {
        if (serialNumber.equals(this.serialNumber)) return; // защита от многократного сохранения для одного значения
        updating();
        this.serialNumber = serialNumber;
        update();
    }

    public List<CashDrawerHolder> getCashDrawers() {
        return cashDrawers;
    }

    public void setCashDrawers(List<CashDrawerHolder> cashDrawers) {
        updating();
        this.cashDrawers = cashDrawers;
        update();
    }

    /**
     * Delegates to the driver, handing it this register together with the callback that receives
     * the result.
     */
    public void doXReport(Callback<? super CashRegisterResult> callback) {
        getDriver().doXReport(callback, this);
    }

    @Override
    public String getDeviceName() {
        return "CashRegister";
    }

    /**
     * Order of steps: every Group from the EntityManager whose cash register equals this one has
     * its cash register set to null. Then PrinterDevice.processPrinterDeleted runs, and
     * markDeleted comes last, so references are cleared before the register is marked deleted.
     * Groups that point at another register are left unchanged.
     */
    @Override
    public void detachAndMarkDeleted() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (Group g : entityManager.getAll(Group.class))
            if (this.equals(g.getCashRegister()))
                g.setCashRegister(null);
        PrinterDevice.processPrinterDeleted(this);
        markDeleted();
    }

    /**
     * The text is fitted to the font 2 width first, and only then is the "<f2>" prefix prepended,
     * so the prefix is not counted in the width adjustment. The driver gets this register's agent
     * id and its own id. The debug log shows the adjusted text without the prefix.
     */
    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        text = PrintUtil.adjustTextWidth(text, getFont2Width());
        getDriver().print("<f2>" + text, callback, getAgentId(), getId());
        if (LOG.isDebugEnabled() ) {
            LOG.debug("Send text to cashregister-printer " + getName() + "\n" + text);
        }
    }

    /**
     * Wraps this register's id and the requested test kind in an ExecuteDeviceTestTask and queues
     * it for this register's agent. The callback is passed through to receive the outcome, instead
     * of the base class's immediate failure.
     */
    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind) {
        AgentQueue agentQueue = AgentQueue.getInstance();

        agentQueue.putTask(this.getAgentId(), new ExecuteDeviceTestTask(this.getId(), testKind), callback);
    }

    /**
     * With drawers attached, only the first drawer's device is asked; e.g. with two drawers, the
     * second is never queried. With no drawers, the driver answers for this register.
     */
    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback) {
        if (!cashDrawers.isEmpty()) {
            // при привязанных денежных ящиках статус запрашивается у первого из них
            cashDrawers.get(0).getCashDrawerDevice().getCashDrawerStatus(callback);
        } else {
            getDriver().getCashDrawerStatus(callback, this);
        }
    }

    @Override
    public int getFont0Width() {
        return getWidth(getDriver().getFont0Width());
    }

    @Override
    public int getFont1Width() {
        return getWidth(getDriver().getFont1Width());
    }

    @Override
    public int getFont2Width() {
        return getWidth(getDriver().getFont2Width());
    }

    /**
     * A driver width above zero wins; otherwise the paper width is used. Example: a driver font
     * width of 0 with charCount 48 gives 48, while a driver width of 32 gives 32 whatever
     * charCount is.
     */
    private int getWidth(int driverWidth) {
        return driverWidth > 0 ? driverWidth : getPaperWidth();
    }

    /**
     * A charCount of zero or less falls back to the driver's default; e.g. charCount 0 with a
     * driver default of 42 gives 42, and charCount 48 gives 48.
     */
    public int getPaperWidth() {
        return charCount > 0 ? charCount : getDriver().getDefaultPaperWidth();
    }

    public boolean isFullCheque() {
        return fullCheque;
    }

    public String getOfdProtocolVersion() {
        return ofdProtocolVersion;
    }

    public void setOfdProtocolVersion(String ofdProtocolVersion) {
        updating();
        this.ofdProtocolVersion = ofdProtocolVersion;
        update();
    }

    public boolean isPrintNds() {
        return printNds;
    }

    public void setPrintNds(boolean printNds) {
        updating();
        this.printNds = printNds;
        update();
    }

    public boolean isCheckCashDrawer() {
        return checkCashDrawer;
    }

    /**
     * Overload without a test kind. Mercury and MstarTK drivers get a printed test page: a row of
     * asterisks, a newline, the driver name and a localized message, sent through print and so
     * fitted to the font 2 width. Every other driver runs an X report instead. Both paths answer
     * through the same callback.
     */
    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        if (getDriver() instanceof MercuryDriver || getDriver() instanceof MstarTKDriver) {
            print("****************************************\n" + getDriver().getDriverName()
                  + LocalizationUtil.getMessage(RestoServerResources.CashRegister_DeviceTest),
                  callback);
        } else {
            doXReport(callback);
        }
    }

    public boolean isPrintOrderNumber() {
        return printOrderNumber;
    }

    public void setPrintOrderNumber(boolean printOrderNumber) {
        updating();
        this.printOrderNumber = printOrderNumber;
        update();
    }

    public boolean isUseCustomerDisplay() {
        return useCustomerDisplay;
    }

    public void setUseCustomerDisplay(boolean useCustomerDisplay) {
        updating();
        this.useCustomerDisplay = useCustomerDisplay;
        update();
    }

    public CashRegisterCloseEncashmentSetup getCloseEncashmentSetup() {
        return closeEncashmentSetup;
    }

    public void setCloseEncashmentSetup(CashRegisterCloseEncashmentSetup closeEncashmentSetup) {
        updating();
        this.closeEncashmentSetup = closeEncashmentSetup;
        update();
    }

    /**
     * Goes through DecimalUtils.guardNulls, so callers never receive the raw field.
     */
    public BigDecimal getBookCash() {
        return DecimalUtils.guardNulls(bookCash);
    }

    public void setBookCash(BigDecimal bookCash) {
        updating();
        this.bookCash = bookCash;
        update();
    }

    /**
     * Both the current book cash and diff pass through guardNulls, and the sum is stored through
     * setBookCash, so it follows the same updating/update bracket. Example: book cash 100.00 and
     * diff -25.50 store 74.50.
     */
    public void addToCash(BigDecimal diff) {
        setBookCash(DecimalUtils.guardNulls(getBookCash()).add(DecimalUtils.guardNulls(diff)));
    }

    public String getSerialNumberFormatted() {
        return formatSerialNumber(serialNumber);
    }

    public String getNumberFormatted() {
        return formatNumber(number);
    }

    /**
     * Prefixes the number with "№", e.g. 7 gives "№7"; getNumberFormatted applies it to this
     * register's number.
     */
    public static String formatNumber(int number) {
        return new StringBuilder("№").append(number).toString();
    }

    /**
     * Appends the argument as given after "S/N:", e.g. "AB123" gives "S/N:AB123".
     */
    public static String formatSerialNumber(String serialNumber) {
        return new StringBuilder("S/N:").append(serialNumber).toString();
    }

    public List<PaymentTypeToRegisterIdMapping> getPaymentTypeToRegisterIdMappings() {
        return paymentTypeToRegisterIdMappings;
    }

    /**
     * Stores the given list itself, not a copy, so any later changes the caller makes to that list
     * show up here too.
     */
    public void setPaymentTypeToRegisterIdMappings(List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings) {
        this.updating();
        this.paymentTypeToRegisterIdMappings = paymentTypeToRegisterIdMappings;
        this.update();
    }

    public List<FiscalRegisterPaymentTypeInfo> getFiscalRegisterPaymentTypeInfo() {
        return fiscalRegisterPaymentTypeInfo;
    }

    public void setFiscalRegisterPaymentTypeInfo(List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo) {
        this.updating();
        this.fiscalRegisterPaymentTypeInfo = fiscalRegisterPaymentTypeInfo;
        this.update();
    }

    @Nullable
    public CashRegisterRuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }

    public void setRuntimeInfo(@Nullable CashRegisterRuntimeInfo runtimeInfo) {
        updating();
        this.runtimeInfo = runtimeInfo;
        update();
    }
}
