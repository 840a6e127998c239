/*
 * Holds the personal-data processing options as one value marked with @DataClassEntityField:
 * whether consent is required, whether new customers consent to everything by default, how
 * customer data is transferred, three periods in days and a batch size for customer updates. The
 * no-argument constructor fills every field, so a new instance is complete without any setter
 * call. Only the first four fields carry @Updatable; the last three change only through their
 * setters. equals and hashCode cover all seven fields, so two instances with the same values
 * compare equal and hash alike.
 */
package resto.chain.corporation;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class PersonalDataProcessingSettings {

    @Updatable
    @NotNull
    private boolean isPdpConsentRequired;

    @Updatable
    @NotNull
    private boolean newCustomersConsentToAllByDefault;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CustomerDataTransferType customerDataTransferType;

    @Updatable
    private int consentPeriodDays;

    // Срок обработки персональных данных в днях
    private int processingPeriodDays;
    // От этого зависит, через какое время анонимизируются клиенты
    private int anonymizePeriodDays;
    //Насколько большими пачками запускать каждый из процессов обновления клиентов в БД
    private int customerUpdateBatchSize;

    /**
     * Every field gets a default here, so code reading a fresh instance never sees an unset enum.
     */
    public PersonalDataProcessingSettings() {
        this.isPdpConsentRequired = false;
        this.newCustomersConsentToAllByDefault = true;
        // SEND is the starting transfer mode, which keeps the reference non-null as its
        // annotations require.
        this.customerDataTransferType = CustomerDataTransferType.SEND;
        // 365 * 30 evaluates to 10950 days, with no leap days counted.
        this.consentPeriodDays = 365 * 30;
        this.processingPeriodDays = 180;
        this.anonymizePeriodDays = 30;
        this.customerUpdateBatchSize = 50_000;
    }

    public boolean isPdpConsentRequired() {
        return isPdpConsentRequired;
    }

    /**
     * The setter name keeps the "Is" prefix of the field, while the getter is plain
     * isPdpConsentRequired.
     */
    public void setIsPdpConsentRequired(boolean pdpConsentRequired) {
        isPdpConsentRequired = pdpConsentRequired;
    }

    public boolean isNewCustomersConsentToAllByDefault() {
        return newCustomersConsentToAllByDefault;
    }

    public void setNewCustomersConsentToAllByDefault(boolean newCustomersConsentToAllByDefault) {
        this.newCustomersConsentToAllByDefault = newCustomersConsentToAllByDefault;
    }

    @org.jetbrains.annotations.NotNull
    public CustomerDataTransferType getCustomerDataTransferType() {
        return customerDataTransferType;
    }

    /**
     * The argument is stored as given; the annotation is the only guard against null.
     */
    public void setCustomerDataTransferType(@org.jetbrains.annotations.NotNull CustomerDataTransferType customerDataTransferType) {
        this.customerDataTransferType = customerDataTransferType;
    }

    public int getConsentPeriodDays() {
        return consentPeriodDays;
    }

    public void setConsentPeriodDays(int consentPeriodDays) {
        this.consentPeriodDays = consentPeriodDays;
    }

    public int getProcessingPeriodDays() {
        return processingPeriodDays;
    }

    public void setProcessingPeriodDays(int processingPeriodDays) {
        this.processingPeriodDays = processingPeriodDays;
    }

    public int getAnonymizePeriodDays() {
        return anonymizePeriodDays;
    }

    public void setAnonymizePeriodDays(int anonymizePeriodDays) {
        this.anonymizePeriodDays = anonymizePeriodDays;
    }

    public int getCustomerUpdateBatchSize() {
        return customerUpdateBatchSize;
    }

    /**
     * Any int is accepted here; the value is not checked against zero or a negative size.
     */
    public void setCustomerUpdateBatchSize(int customerUpdateBatchSize) {
        this.customerUpdateBatchSize = customerUpdateBatchSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PersonalDataProcessingSettings)) return false;
        PersonalDataProcessingSettings that = (PersonalDataProcessingSettings) o;
        // Objects.equals boxes the primitive fields and compares them by value, so the result is
        // the same as comparing them with ==; the enum is compared by identity through its equals.
        return Objects.equals(isPdpConsentRequired, that.isPdpConsentRequired) &&
            Objects.equals(newCustomersConsentToAllByDefault, that.newCustomersConsentToAllByDefault) &&
            Objects.equals(customerDataTransferType, that.customerDataTransferType) &&
            Objects.equals(consentPeriodDays, that.consentPeriodDays) &&
            Objects.equals(processingPeriodDays, that.processingPeriodDays) &&
            Objects.equals(anonymizePeriodDays, that.anonymizePeriodDays) &&
            Objects.equals(customerUpdateBatchSize, that.customerUpdateBatchSize);
    }

    @Override
    public int hashCode() {
        // Objects.hash takes the same seven fields as equals, which keeps equal instances on the
        // same hash.
        return Objects.hash(isPdpConsentRequired, newCustomersConsentToAllByDefault, customerDataTransferType,
                            consentPeriodDays, processingPeriodDays, anonymizePeriodDays, customerUpdateBatchSize);
    }
}
