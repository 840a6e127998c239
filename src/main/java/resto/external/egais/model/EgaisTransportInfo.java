/*
 * Transport section of an EGAIS waybill: who carries the goods, in what vehicle, from where to
 * where. The fourth format version also states the transport kind, the vehicle registration
 * number and whether ownership changes on shipping.
 */
package resto.external.egais.model;

import java.util.Objects;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Информация о транспорте накладной ЕГАИС.
 */
@DataClassEntityField
public class EgaisTransportInfo {

    // тип перевозки (TRAN_TYPE)
    @Nullable
    private String type;

    // переход права собственности (значение формата v4)
    @Nullable
    private String changeOwnership;

    // вид транспорта (значение формата v4)
    @Nullable
    private String transportType;

    // регистрационный номер транспортного средства
    @Nullable
    private String transportRegNumber;

    // перевозчик
    @Nullable
    private String company;

    // автомобиль
    @Nullable
    private String car;

    // прицеп
    @Nullable
    private String trailer;

    // заказчик
    @Nullable
    private String customer;

    // водитель
    @Nullable
    private String driver;

    // место погрузки
    @Nullable
    private String loadPoint;

    // место разгрузки
    @Nullable
    private String unloadPoint;

    // перенаправление
    @Nullable
    private String redirect;

    // экспедитор
    @Nullable
    private String forwarder;

    /**
     * The raw transport type text is a plain string, neither parsed nor checked here.
     */
    @Nullable
    public String getType() {
        return type;
    }

    /**
     * Like every setter in this class, it stores the value unchecked and untrimmed; an empty
     * string and null count as different in equals and toString.
     */
    public void setType(@Nullable String type) {
        this.type = type;
    }

    /**
     * Holds the text form of a WbChangeOwnershipTypeV4 constant, e.g. "IsChange";
     * WbChangeOwnershipTypeV4.fromValue throws IllegalArgumentException for null or any other
     * text, so check for null before converting, since the field is nullable.
     */
    @Nullable
    public String getChangeOwnership() {
        return changeOwnership;
    }

    public void setChangeOwnership(@Nullable String changeOwnership) {
        this.changeOwnership = changeOwnership;
    }

    /**
     * Holds the text of a WbCTransportType constant, such as "railway"; WbCTransportType.fromValue
     * accepts only car, ship, railway, aircraft and other, case-sensitive, so any other stored
     * text throws there.
     */
    @Nullable
    public String getTransportType() {
        return transportType;
    }

    /**
     * Nothing checks that the value is one of those five texts; whatever is set is kept and
     * compared as is.
     */
    public void setTransportType(@Nullable String transportType) {
        this.transportType = transportType;
    }

    /**
     * Free text; no format is enforced here.
     */
    @Nullable
    public String getTransportRegNumber() {
        return transportRegNumber;
    }

    public void setTransportRegNumber(@Nullable String transportRegNumber) {
        this.transportRegNumber = transportRegNumber;
    }

    @Nullable
    public String getCompany() {
        return company;
    }

    public void setCompany(@Nullable String company) {
        this.company = company;
    }

    @Nullable
    public String getCar() {
        return car;
    }

    public void setCar(@Nullable String car) {
        this.car = car;
    }

    @Nullable
    public String getTrailer() {
        return trailer;
    }

    public void setTrailer(@Nullable String trailer) {
        this.trailer = trailer;
    }

    @Nullable
    public String getCustomer() {
        return customer;
    }

    public void setCustomer(@Nullable String customer) {
        this.customer = customer;
    }

    @Nullable
    public String getDriver() {
        return driver;
    }

    public void setDriver(@Nullable String driver) {
        this.driver = driver;
    }

    @Nullable
    public String getLoadPoint() {
        return loadPoint;
    }

    public void setLoadPoint(@Nullable String loadPoint) {
        this.loadPoint = loadPoint;
    }

    @Nullable
    public String getUnloadPoint() {
        return unloadPoint;
    }

    public void setUnloadPoint(@Nullable String unloadPoint) {
        this.unloadPoint = unloadPoint;
    }

    @Nullable
    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(@Nullable String redirect) {
        this.redirect = redirect;
    }

    @Nullable
    public String getForwarder() {
        return forwarder;
    }

    public void setForwarder(@Nullable String forwarder) {
        this.forwarder = forwarder;
    }

    /**
     * Equal only for the exact same class with all thirteen fields matching, nulls counting as
     * equal, so two transport sections that differ only in forwarder are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps subclass instances from equaling this class and keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisTransportInfo that = (EgaisTransportInfo) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(changeOwnership, that.changeOwnership) &&
                Objects.equals(transportType, that.transportType) &&
                Objects.equals(transportRegNumber, that.transportRegNumber) &&
                Objects.equals(company, that.company) &&
                Objects.equals(car, that.car) &&
                Objects.equals(trailer, that.trailer) &&
                Objects.equals(customer, that.customer) &&
                Objects.equals(driver, that.driver) &&
                Objects.equals(loadPoint, that.loadPoint) &&
                Objects.equals(unloadPoint, that.unloadPoint) &&
                Objects.equals(redirect, that.redirect) &&
                Objects.equals(forwarder, that.forwarder);
    }

    /**
     * Uses the same thirteen fields as equals, so equal objects hash alike; mutating a field after
     * the object is used as a hash key leaves it unreachable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, changeOwnership, transportType, transportRegNumber, company, car, trailer, customer, driver, loadPoint, unloadPoint, redirect, forwarder);
    }

    /**
     * omitNullValues skips unset fields, so if only car "A123" and driver are set, just those two
     * entries print; an empty string is still printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("type", type)
                .add("changeOwnership", changeOwnership)
                .add("transportType", transportType)
                .add("transportRegNumber", transportRegNumber)
                .add("company", company)
                .add("car", car)
                .add("trailer", trailer)
                .add("customer", customer)
                .add("driver", driver)
                .add("loadPoint", loadPoint)
                .add("unloadPoint", unloadPoint)
                .add("redirect", redirect)
                .add("forwarder", forwarder)
                .toString();
    }
}
