/*
 * What a service call's answer brings besides the result, if the client asked for it: the entity
 * changes since the client's revision, the licence information and the watchdog check results.
 */
package resto.rpc;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.cache.EntitiesUpdate;
import resto.licensing.LicenseInfoResult;
import resto.watchdog.CheckResult;

public class ServiceResultSideEffectsInfo {
    @Nullable
    private final EntitiesUpdate entitiesUpdate;
    @Nullable
    private final LicenseInfoResult licenseInfo;
    @Nullable
    private final Collection<CheckResult> watchDogCheckResults;

    public ServiceResultSideEffectsInfo(@Nullable EntitiesUpdate entitiesUpdate, @Nullable LicenseInfoResult licenseInfo,
                                        @Nullable Collection<CheckResult> watchDogCheckResults) {
        this.entitiesUpdate = entitiesUpdate;
        this.licenseInfo = licenseInfo;
        this.watchDogCheckResults = watchDogCheckResults;
    }

    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }

    @Nullable
    public LicenseInfoResult getLicenseInfo() {
        return licenseInfo;
    }

    @Nullable
    public Collection<CheckResult> getWatchDogCheckResults() {
        return watchDogCheckResults;
    }
}
