/*
 * License data sent to a terminal along with a call result: the hash of the current license and
 * its XML when the client's copy differs, the restrictions state revision and its XML when the
 * client's revision differs, and the time till which the data may be used without asking again.
 */
package resto.licensing;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.XMLConverter;

@DataClass
public class LicenseInfoResult {
    @Nullable
    @DefaultNull
    private Integer licenseHash;
    @Nullable
    @DefaultNull
    private String licenseData;
    @Nullable
    @DefaultNull
    private Integer stateHash;
    @Nullable
    @DefaultNull
    private String stateData;
    @Nullable
    @DefaultNull
    private Date validTill;

    /**
     * Returns the license XML with the fields that must not leave the server masked
     * (see {@link License#maskFields()}); null stays null.
     */
    @Nullable
    public static String maskFieldsLicenseXml(@Nullable String licenseXml) {
        if (licenseXml == null) {
            return null;
        }
        final License license = XMLConverter.INSTANCE.fromXmlString(License.class, licenseXml);
        license.maskFields();
        return XMLConverter.INSTANCE.getXml(license);
    }

    public void setLicenseHash(@Nullable Integer licenseHash) {
        this.licenseHash = licenseHash;
    }

    public void setLicenseData(@Nullable String licenseData) {
        this.licenseData = licenseData;
    }

    public void setStateHash(@Nullable Integer stateHash) {
        this.stateHash = stateHash;
    }

    public void setStateData(@Nullable String stateData) {
        this.stateData = stateData;
    }

    public void setValidTill(@Nullable Date validTill) {
        this.validTill = validTill;
    }
}
