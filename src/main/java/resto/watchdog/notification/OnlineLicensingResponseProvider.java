/*
 * Supplies the license check with the current response of the online licensing service.
 */
package resto.watchdog.notification;

import resto.licensing.online.OnlineLicensingResponse;

public interface OnlineLicensingResponseProvider {

    OnlineLicensingResponse getOnlineLicensingResponse();
}
