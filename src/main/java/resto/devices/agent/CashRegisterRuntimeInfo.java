/*
 * Printer runtime info extended with fiscal registration data: the registration number, the fiscal
 * module serial number, and the module's activation and expiry dates, all nullable. equals and
 * hashCode add these four fields to the superclass comparison. toString prints only these four
 * fields.
 */
package resto.devices.agent;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Расширенная информация о кассе
 */
@DataClassEntityField
public class CashRegisterRuntimeInfo extends PrinterRuntimeInfo {
    /**
     * Регистрационный номер ККТ (РНМ)
     */
    @Nullable
    private String registrationNumber;

    /**
     * Заводской номер фискальной памяти
     */
    @Nullable
    private String fiscalModuleSerialNumber;

    /**
     * Дата активации фискальной памяти
     */
    @Nullable
    private Date fiscalModuleActivationDate;

    /**
     * Дата окончания срока действия фискальной памяти
     */
    @Nullable
    private Date fiscalModuleExpirationDate;

    /**
     * The no-arg constructor leaves all four fiscal fields null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashRegisterRuntimeInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so this returns false for any object of a
        // different class, including a plain PrinterRuntimeInfo or a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CashRegisterRuntimeInfo that = (CashRegisterRuntimeInfo) o;
        return Objects.equals(registrationNumber, that.registrationNumber) &&
            Objects.equals(fiscalModuleSerialNumber, that.fiscalModuleSerialNumber) &&
            Objects.equals(fiscalModuleActivationDate, that.fiscalModuleActivationDate) &&
            Objects.equals(fiscalModuleExpirationDate, that.fiscalModuleExpirationDate);
    }

    @Override
    public int hashCode() {
        // Folds in super.hashCode, matching the super.equals call in equals, so equal objects keep
        // equal hashes.
        return Objects.hash(super.hashCode(), registrationNumber, fiscalModuleSerialNumber,
            fiscalModuleActivationDate, fiscalModuleExpirationDate);
    }

    @Override
    public String toString() {
        // The labels differ from the field names: the fiscalModule fields are printed as
        // fiscalStorage. Superclass state is not printed.
        return MoreObjects.toStringHelper(this)
            .add("registrationNumber", registrationNumber)
            .add("fiscalStorageSerialNumber", fiscalModuleSerialNumber)
            .add("fiscalStorageActivationDate", fiscalModuleActivationDate)
            .add("fiscalStorageExpirationDate", fiscalModuleExpirationDate)
        .toString();
    }
}
