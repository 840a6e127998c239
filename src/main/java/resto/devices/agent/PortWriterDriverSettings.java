/*
 * Settings of a printer driver that writes to a port: the port and its line parameters, the
 * system printer name, send delays, the print spooler and the font.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * The class only holds values: no setter checks ranges or combinations. A field that is never set
 * keeps Java's default of 0, false or null, and that default is what any reader sees for a setting
 * that was not supplied.
 */
@DataClass
public class PortWriterDriverSettings extends DeviceSettings {
    /**
     * The port type is free text, not an enum, so any string is accepted; the port number, baud
     * rate and flow control beside it are stored exactly as given.
     */
    private String portType;
    private int portNumber;
    private int baudRate;
    private String flowControl;
    /**
     * The address and the printer name are stored alongside the port fields; nothing in this class
     * chooses which of them applies.
     */
    private String addr;
    private String printerName;
    /**
     * Both wait values are plain ints with no unit defined in this class, and their setters accept
     * negative numbers.
     */
    private int waitPriorSend;
    private int waitWhileSend;
    private boolean spoolerEnabled;
    /**
     * The spooler ping interval and task expiry duration are kept even while spoolerEnabled is
     * false. Clearing spoolerEnabled does not reset them.
     */
    private int spoolerPingInterval;
    private int spoolerTaskExpiryDuration;
    private String fontFamily;
    private int fontSize;
    private boolean fontBold;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PortWriterDriverSettings() {
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public String getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getWaitPriorSend() {
        return waitPriorSend;
    }

    public void setWaitPriorSend(int waitPriorSend) {
        this.waitPriorSend = waitPriorSend;
    }

    public int getWaitWhileSend() {
        return waitWhileSend;
    }

    public void setWaitWhileSend(int waitWhileSend) {
        this.waitWhileSend = waitWhileSend;
    }

    public boolean isSpoolerEnabled() {
        return spoolerEnabled;
    }

    public void setSpoolerEnabled(boolean spoolerEnabled) {
        this.spoolerEnabled = spoolerEnabled;
    }

    public int getSpoolerPingInterval() {
        return spoolerPingInterval;
    }

    public void setSpoolerPingInterval(int spoolerPingInterval) {
        this.spoolerPingInterval = spoolerPingInterval;
    }

    public int getSpoolerTaskExpiryDuration() {
        return spoolerTaskExpiryDuration;
    }

    public void setSpoolerTaskExpiryDuration(int spoolerTaskExpiryDuration) {
        this.spoolerTaskExpiryDuration = spoolerTaskExpiryDuration;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * This boolean getter uses the get prefix, unlike isSpoolerEnabled, so any code that looks the
     * accessor up by name has to use getFontBold.
     */
    public boolean getFontBold() {
        return fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }
}
