/*
 * Holds the licensing status: the installed online license, the current and installed license
 * status, the last online licensing response and the online licensing state, plus transient flags
 * about saving. getFilteredStateCopy makes an XMLConverter deep clone with saving disabled and
 * maskFields applied to the license and the response. setLastResponse also masks each assigned
 * response unless savingAllowed is true. Code that must keep a response unmasked therefore has to
 * call setSavingAllowed(true) before setLastResponse.
 */
package resto.licensing;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.XMLConverter;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingState;

@DataClass
public class LicensingState {
    /** Установленная онлайн-лицензия */
    @Nullable
    @ConverterProperties(createField = false, createSetter = false, createGetter = false)
    @DefaultNull
    private License installedOnlineLicense = null;
    /** Статус лицензии */
    @NotNull
    private LicenseStatus licenseStatus = LicenseStatus.MISSED;
    /** Статус установленной лицензии */
    @Nullable
    @Transient
    @DefaultNull
    private transient LicenseStatus installedLicenseStatus = null;
    /** Информация об ответе последнего запроса к онлайн-лицензированию */
    @NotNull
    private OnlineLicensingResponse lastResponse = new OnlineLicensingResponse(OnlineLicensingResponse.RESPONSE_OK);

    /** Текущее состояние онлайн-лицензирования */
    @NotNull
    private OnlineLicensingState onlineState = new OnlineLicensingState();

    /** Признак готовности данного объекта для сохранения в хранилище */
    @Transient
    private transient boolean savingAllowed = false;

    /** Исключение последней попытки сохранения */
    @Nullable
    @Transient
    private transient Exception lastSavingException = null;

    public LicensingState() {
    }

    /**
     * The second deepClone argument is false. The copy always reports isSavingAllowed false,
     * whatever the source says.
     */
    public LicensingState getFilteredStateCopy() {
        LicensingState state = (LicensingState) XMLConverter.INSTANCE.deepClone(this, false);
        state.savingAllowed = false;
        // The installed license defaults to null, so it is guarded. lastResponse starts with a
        // RESPONSE_OK instance and is masked without a check.
        if (null != state.installedOnlineLicense)
            state.installedOnlineLicense.maskFields();
        state.lastResponse.maskFields();
        return state;
    }

    @Nullable
    public License getInstalledOnlineLicense() {
        return installedOnlineLicense;
    }

    public void setInstalledOnlineLicense(@Nullable License installedOnlineLicense) {
        this.installedOnlineLicense = installedOnlineLicense;
    }

    @NotNull
    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    /**
     * Package-private, so only resto.licensing code changes the status. A new instance starts with
     * MISSED.
     */
    void setLicenseStatus(@NotNull LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    @Nullable
    LicenseStatus getInstalledLicenseStatus() {
        return installedLicenseStatus;
    }

    /**
     * The field starts null and stays null until this package-private setter runs. toString never
     * shows it.
     */
    void setInstalledLicenseStatus(@NotNull LicenseStatus installedLicenseStatus) {
        this.installedLicenseStatus = installedLicenseStatus;
    }

    @NotNull
    public OnlineLicensingResponse getLastResponse() {
        return lastResponse;
    }

    /**
     * maskFields is called on the caller's own object, not on a copy. savingAllowed defaults to
     * false, so on a fresh instance every assigned response is masked.
     */
    public void setLastResponse(@NotNull OnlineLicensingResponse lastResponse) {
        this.lastResponse = lastResponse;
        if(!savingAllowed)
            this.lastResponse.maskFields();
    }

    @NotNull
    public OnlineLicensingState getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(@NotNull OnlineLicensingState onlineState) {
        this.onlineState = onlineState;
    }

    public boolean isSavingAllowed() {
        return savingAllowed;
    }

    /**
     * Affects only responses assigned afterwards. A response that setLastResponse has already
     * masked is not restored.
     */
    public void setSavingAllowed(boolean savingAllowed) {
        this.savingAllowed = savingAllowed;
    }

    @Nullable
    public Exception getLastSavingException() {
        return lastSavingException;
    }

    /**
     * Keeps the exception from the most recent save attempt. null means none has been recorded.
     */
    public void setLastSavingException(@Nullable Exception lastSavingException) {
        this.lastSavingException = lastSavingException;
    }

    @Override
    public String toString() {
        // The installed license and the transient fields are left out of the text.
        return String.format("LicensingState[%s, %s, %s]", licenseStatus, lastResponse, onlineState);
    }
}
