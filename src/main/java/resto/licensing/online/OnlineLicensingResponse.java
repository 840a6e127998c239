/*
 * Holds the licensing service's answer, either read from XML by JAXB or built locally to report a
 * failure status. With access type NONE, only fields marked @XmlElement are bound, so licenseXml
 * is never read from the service XML and is set only through its setter. The status is stored as
 * an integer code and mapped back to OnlineLicensingStatus when asked for. The copy constructor
 * and maskFields let a caller produce a copy with the license and token removed.
 */
package resto.licensing.online;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.licensing.LicenseInfoResult;

@DataClass
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class OnlineLicensingResponse {

    /**
     * One shared instance with OK status and no message; every user of it sees the same object.
     */
    public static final OnlineLicensingResponse RESPONSE_OK = new OnlineLicensingResponse(OnlineLicensingStatus.OK, null);

    /**
     * Numeric code of an OnlineLicensingStatus; getStatus maps it back through getByCode.
     */
    @XmlElement
    private int statusCode;

    @XmlElement
    @Nullable
    private String statusMessage;

    @XmlElement
    @Nullable
    private String requestToken;

    @XmlElement
    @Nullable
    private String license;

    @DefaultNull
    @Nullable
    private String licenseXml;

    /**
     * When this is absent, OnlineLicensingClient sends no taxpayer data.
     */
    @XmlElement
    @DefaultNull
    @Nullable
    private String jurPersonServiceUrl;

    /**
     * Number of days to search back; when it is null, the client falls back to 30.
     */
    @XmlElement
    @DefaultNull
    @Nullable
    private Integer jurPersonSearchPeriod;

    /**
     * No-arg constructor needed by JAXB for unmarshalling.
     */
    protected OnlineLicensingResponse() {
        license = null;
    }

    /**
     * Failure responses built here leave the token, the follow-up URL and the period null.
     */
    public OnlineLicensingResponse(@NotNull OnlineLicensingStatus status, @Nullable String statusMessage) {
        this.statusCode = status.getCode();
        this.statusMessage = statusMessage;
        this.license = null;
    }

    /**
     * Copies every field, including licenseXml, so masking the copy leaves the original intact.
     */
    public OnlineLicensingResponse(OnlineLicensingResponse response) {
        this.statusCode = response.statusCode;
        this.statusMessage = response.statusMessage;
        this.requestToken = response.requestToken;
        this.license = response.license;
        this.licenseXml = response.licenseXml;
        this.jurPersonServiceUrl = response.jurPersonServiceUrl;
        this.jurPersonSearchPeriod = response.jurPersonSearchPeriod;
    }

    /**
     * Clears the license and the request token, and replaces licenseXml with the result of
     * LicenseInfoResult.maskFieldsLicenseXml; call it on a copy to keep the original.
     */
    public void maskFields() {
        this.license = null;
        this.licenseXml = LicenseInfoResult.maskFieldsLicenseXml(this.licenseXml);
        this.requestToken = null;
    }

    public OnlineLicensingStatus getStatus() {
        return OnlineLicensingStatus.getByCode(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(@Nullable String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Nullable
    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(@Nullable String requestToken) {
        this.requestToken = requestToken;
    }

    @Nullable
    public String getLicense() {
        return license;
    }

    @Nullable
    public String getLicenseXml() {
        return licenseXml;
    }

    public void setLicenseXml(@Nullable String licenseXml) {
        this.licenseXml = licenseXml;
    }

    @Nullable
    public String getJurPersonServiceUrl() {
        return jurPersonServiceUrl;
    }

    public void setJurPersonServiceUrl(@Nullable String jurPersonServiceUrl) {
        this.jurPersonServiceUrl = jurPersonServiceUrl;
    }

    @Nullable
    public Integer getJurPersonSearchPeriod() {
        return jurPersonSearchPeriod;
    }

    public void setJurPersonSearchPeriod(@Nullable Integer jurPersonSearchPeriod) {
        this.jurPersonSearchPeriod = jurPersonSearchPeriod;
    }

    /**
     * The license is abbreviated to at most 12 characters, so a 100-character license prints as
     * its first 9 characters plus "...". licenseXml is omitted, while requestToken prints in full.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("statusCode", statusCode).add("statusMessage", statusMessage).add("requestToken", requestToken).add("license", StringUtils.abbreviate(license, 12))
                .add("jurPersonServiceUrl", jurPersonServiceUrl).add("jurPersonSearchPeriod", jurPersonSearchPeriod).toString();
    }
}
