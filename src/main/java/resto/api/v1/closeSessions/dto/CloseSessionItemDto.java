/*
 * A closed cash session in the close sessions export: ids as text, numbers, cash register and
 * fiscal data, open, close and acceptance times, sales and cash totals, status, conception and
 * point of sale, and the fiscal-memory and VAT totals of the Z-report.
 */
package resto.api.v1.closeSessions.dto;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshalled as a closeSession element. With FIELD access JAXB reads and writes the fields
 * directly, so the getters and setters below play no part in the XML, and each element takes its
 * field's name. No constructor is declared, so the class has the implicit public no-argument one
 * that JAXB needs to create it when reading.
 */
@XmlRootElement(name = "closeSession")
@XmlAccessorType(XmlAccessType.FIELD)
public class CloseSessionItemDto {

    /**
     * No element names are given, so renaming any field here renames its XML element. The id is
     * carried as text, in whatever form the caller sets.
     */
    @XmlElement
    private String id;

    /**
     * This is a primitive int and cannot be null, so the element is always written, as 0 when the
     * setter was never called.
     */
    @XmlElement
    private int sessionNumber;

    /**
     * This is an Integer, unlike the two int numbers around it. Left null, the element is omitted
     * instead of being written as 0.
     */
    @XmlElement
    private Integer fiscalNumber;

    @XmlElement
    private int cashRegNumber;

    @XmlElement
    private String cashRegSerial;

    /**
     * The three dates are written as xs:dateTime values by JAXB's default mapping, and a null date
     * leaves its element out.
     */
    @XmlElement
    private Date openDate;

    @XmlElement
    private Date closeDate;

    @XmlElement
    private Date acceptDate;

    @XmlElement
    private String manager;

    @XmlElement
    private String responsibleUser;

    /**
     * Each amount from here on is a BigDecimal kept at the scale the caller set. A null one is
     * left out rather than written as zero.
     */
    @XmlElement
    private BigDecimal sessionStartCash;

    @XmlElement
    private BigDecimal payOrders;

    @XmlElement
    private BigDecimal sumWriteoffOrders;

    @XmlElement
    private BigDecimal salesCash;

    @XmlElement
    private BigDecimal salesCredit;

    @XmlElement
    private BigDecimal salesCard;

    @XmlElement
    private BigDecimal payIn;

    @XmlElement
    private BigDecimal payOut;

    @XmlElement
    private BigDecimal payIncome;

    @XmlElement
    private BigDecimal cashRemain;

    @XmlElement
    private BigDecimal cashDiff;

    /**
     * Written as the enum constant's name: ACCEPTED, UNACCEPTED or HASWARNINGS.
     */
    @XmlElement
    private ClosedSessionStatusDto sessionStatus;

    /**
     * A nested element with the conception's id, code and name as child elements. Null leaves the
     * whole element out.
     */
    @XmlElement
    private ConceptionDto conception;

    @XmlElement
    private String pointOfSale;

    /**
     * A primitive like sessionNumber, so a zreport element with 0 appears even when no value was
     * set.
     */
    @XmlElement
    private int zreport;

    /**
     * The element name is this field name, all in lower case exactly as written. Changing its
     * casing changes the XML.
     */
    @XmlElement
    private BigDecimal accumulatedamountfiscalmemory;

    /**
     * The Z-report totals that follow are independent fields. Nothing in this class links them or
     * checks that they add up.
     */
    @XmlElement
    private BigDecimal sumWithNds;

    @XmlElement
    private BigDecimal sumWithoutNds;

    @XmlElement
    private BigDecimal sumWithoutNds21;

    @XmlElement
    private BigDecimal sumNds21;

    @XmlElement
    private BigDecimal sumWithoutNds12;

    @XmlElement
    private BigDecimal sumNds12;

    @XmlElement
    private BigDecimal saleSumWithNdsDep1;

    @XmlElement
    private BigDecimal sumNdsDep1;

    @XmlElement
    private BigDecimal saleSumWithNdsDep2;

    @XmlElement
    private BigDecimal sumNdsDep2;

    /**
     * The accessors only store and return the field. JAXB does not call them, so logic added here
     * would not change the XML.
     */
    public String getId() {
        return id;
    }

    /**
     * Stores the id as given. Null drops the id element.
     */
    public void setId(String id) {
        this.id = id;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public Integer getFiscalNumber() {
        return fiscalNumber;
    }

    /**
     * Accepts null, which removes fiscalNumber from the output.
     */
    public void setFiscalNumber(Integer fiscalNumber) {
        this.fiscalNumber = fiscalNumber;
    }

    public int getCashRegNumber() {
        return cashRegNumber;
    }

    public void setCashRegNumber(int cashRegNumber) {
        this.cashRegNumber = cashRegNumber;
    }

    public String getCashRegSerial() {
        return cashRegSerial;
    }

    public void setCashRegSerial(String cashRegSerial) {
        this.cashRegSerial = cashRegSerial;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public void setOpenDate(Date openDate) {
        this.openDate = openDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getAcceptDate() {
        return acceptDate;
    }

    public void setAcceptDate(Date acceptDate) {
        this.acceptDate = acceptDate;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getResponsibleUser() {
        return responsibleUser;
    }

    public void setResponsibleUser(String responsibleUser) {
        this.responsibleUser = responsibleUser;
    }

    public BigDecimal getSessionStartCash() {
        return sessionStartCash;
    }

    public void setSessionStartCash(BigDecimal sessionStartCash) {
        this.sessionStartCash = sessionStartCash;
    }

    public BigDecimal getPayOrders() {
        return payOrders;
    }

    public void setPayOrders(BigDecimal payOrders) {
        this.payOrders = payOrders;
    }

    public BigDecimal getSumWriteoffOrders() {
        return sumWriteoffOrders;
    }

    public void setSumWriteoffOrders(BigDecimal sumWriteoffOrders) {
        this.sumWriteoffOrders = sumWriteoffOrders;
    }

    public BigDecimal getSalesCash() {
        return salesCash;
    }

    public void setSalesCash(BigDecimal salesCash) {
        this.salesCash = salesCash;
    }

    public BigDecimal getSalesCredit() {
        return salesCredit;
    }

    public void setSalesCredit(BigDecimal salesCredit) {
        this.salesCredit = salesCredit;
    }

    public BigDecimal getSalesCard() {
        return salesCard;
    }

    public void setSalesCard(BigDecimal salesCard) {
        this.salesCard = salesCard;
    }

    public BigDecimal getPayIn() {
        return payIn;
    }

    public void setPayIn(BigDecimal payIn) {
        this.payIn = payIn;
    }

    public BigDecimal getPayOut() {
        return payOut;
    }

    public void setPayOut(BigDecimal payOut) {
        this.payOut = payOut;
    }

    public BigDecimal getPayIncome() {
        return payIncome;
    }

    public void setPayIncome(BigDecimal payIncome) {
        this.payIncome = payIncome;
    }

    public BigDecimal getCashRemain() {
        return cashRemain;
    }

    public void setCashRemain(BigDecimal cashRemain) {
        this.cashRemain = cashRemain;
    }

    public BigDecimal getCashDiff() {
        return cashDiff;
    }

    public void setCashDiff(BigDecimal cashDiff) {
        this.cashDiff = cashDiff;
    }

    public ClosedSessionStatusDto getSessionStatus() {
        return sessionStatus;
    }

    /**
     * Null drops sessionStatus from the output. Any of the three constants is written by its name.
     */
    public void setSessionStatus(ClosedSessionStatusDto sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public ConceptionDto getConception() {
        return conception;
    }

    /**
     * Keeps the caller's ConceptionDto instance, so later changes to that object show up in this
     * item's output.
     */
    public void setConception(ConceptionDto conception) {
        this.conception = conception;
    }

    public String getPointOfSale() {
        return pointOfSale;
    }

    public void setPointOfSale(String pointOfSale) {
        this.pointOfSale = pointOfSale;
    }

    public int getZreport() {
        return zreport;
    }

    /**
     * Takes a primitive, so the zreport element cannot be removed. It is written even at 0.
     */
    public void setZreport(int zreport) {
        this.zreport = zreport;
    }

    public BigDecimal getAccumulatedamountfiscalmemory() {
        return accumulatedamountfiscalmemory;
    }

    public void setAccumulatedamountfiscalmemory(BigDecimal accumulatedamountfiscalmemory) {
        this.accumulatedamountfiscalmemory = accumulatedamountfiscalmemory;
    }

    public BigDecimal getSumWithNds() {
        return sumWithNds;
    }

    public void setSumWithNds(BigDecimal sumWithNds) {
        this.sumWithNds = sumWithNds;
    }

    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(BigDecimal sumWithoutNds) {
        this.sumWithoutNds = sumWithoutNds;
    }

    public BigDecimal getSumWithoutNds21() {
        return sumWithoutNds21;
    }

    public void setSumWithoutNds21(BigDecimal sumWithoutNds21) {
        this.sumWithoutNds21 = sumWithoutNds21;
    }

    public BigDecimal getSumNds21() {
        return sumNds21;
    }

    public void setSumNds21(BigDecimal sumNds21) {
        this.sumNds21 = sumNds21;
    }

    public BigDecimal getSumWithoutNds12() {
        return sumWithoutNds12;
    }

    public void setSumWithoutNds12(BigDecimal sumWithoutNds12) {
        this.sumWithoutNds12 = sumWithoutNds12;
    }

    public BigDecimal getSumNds12() {
        return sumNds12;
    }

    public void setSumNds12(BigDecimal sumNds12) {
        this.sumNds12 = sumNds12;
    }

    public BigDecimal getSaleSumWithNdsDep1() {
        return saleSumWithNdsDep1;
    }

    public void setSaleSumWithNdsDep1(BigDecimal saleSumWithNdsDep1) {
        this.saleSumWithNdsDep1 = saleSumWithNdsDep1;
    }

    public BigDecimal getSumNdsDep1() {
        return sumNdsDep1;
    }

    public void setSumNdsDep1(BigDecimal sumNdsDep1) {
        this.sumNdsDep1 = sumNdsDep1;
    }

    public BigDecimal getSaleSumWithNdsDep2() {
        return saleSumWithNdsDep2;
    }

    public void setSaleSumWithNdsDep2(BigDecimal saleSumWithNdsDep2) {
        this.saleSumWithNdsDep2 = saleSumWithNdsDep2;
    }

    public BigDecimal getSumNdsDep2() {
        return sumNdsDep2;
    }

    /**
     * Like the other setters, it keeps the caller's BigDecimal instance. BigDecimal is immutable,
     * so that instance cannot change afterwards.
     */
    public void setSumNdsDep2(BigDecimal sumNdsDep2) {
        this.sumNdsDep2 = sumNdsDep2;
    }
}
