/*
 * Telephony through the terminals' TAPI lines: whether it is used.
 */
package resto.pbx;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class TapiSettings {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
