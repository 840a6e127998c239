/*
 * Saves the license connection data (host access and restrictions state) in the background.
 * With a zero save interval every change is saved at once (synchronous saving); otherwise the
 * watchdog's license check calls save, which writes the data once the interval since the first
 * unsaved change (or since the last failed save) has passed.
 */
package resto.licensing;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class LicenseSaver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static volatile int saveInterval = 0;
    private static volatile int saveExceptionInterval = 0;

    /** Reads the save intervals (milliseconds) from the server settings. */
    public void initialize() {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        saveInterval = properties.getLicenseDataSaveInterval();
        saveExceptionInterval = properties.getLicenseDataSaveOnExceptionInterval();
        LOG.info.format("License data save interval: %d ms, after a failed save: %d ms", saveInterval, saveExceptionInterval);
    }

    public static boolean isSaveSync() {
        return saveInterval <= 0;
    }

    public static int getSaveInterval() {
        return saveInterval;
    }

    public static int getSaveExceptionInterval() {
        return saveExceptionInterval;
    }

    /** Saves the data changed since the last save when its interval has passed. */
    public void save() {
        LicenseService.saveHostAccess(false);
        LicenseService.saveRestrictionsState(false, true);
    }
}
