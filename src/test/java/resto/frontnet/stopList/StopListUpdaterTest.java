/*
 * StopListUpdater as a server component: with front-balance auto update on, initializing it turns the
 * group stop lists off (common amounts only), recomputes the front balances of the stores and listens
 * to store commits; with auto update off it leaves the group stop lists alone.
 */
package resto.frontnet.stopList;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class StopListUpdaterTest {

    private static final String AUTO_UPDATE = "front-balances-auto-update";

    private static void useGroupStopLists() {
        write(() -> {
            final CafeSetup cafe = CafeSetup.getCafe();
            cafe.updating();
            cafe.setUseStopListForGroup(true);
            cafe.update();
            return null;
        });
    }

    @Test
    void initializesWithAutoUpdate() {
        server();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final StopListUpdater updater = RestoServiceLocator.get(StopListUpdater.class);
        useGroupStopLists();
        try {
            settings.setProperty(AUTO_UPDATE, "false");
            write(() -> {
                updater.initialize();
                return null;
            });
            assertTrue(read(StopListService::isUseStopListForGroup));

            settings.setProperty(AUTO_UPDATE, "true");
            write(() -> {
                updater.initialize();
                return null;
            });
            assertFalse(read(StopListService::isUseStopListForGroup));
        } finally {
            settings.setProperty(AUTO_UPDATE, "false");
        }
    }
}
