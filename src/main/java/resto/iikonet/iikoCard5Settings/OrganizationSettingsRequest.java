/*
 * Request for the loyalty card service settings of an organization: the minimum denomination of
 * the currency and the transport server address.
 */
package resto.iikonet.iikoCard5Settings;

import java.math.BigDecimal;

public class OrganizationSettingsRequest {
    private final BigDecimal minimumDenomination;
    private final String transportServerUri;

    public OrganizationSettingsRequest(BigDecimal minimumDenomination, String transportServerUri) {
        this.minimumDenomination = minimumDenomination;
        this.transportServerUri = transportServerUri;
    }
}
