/*
 * Remote operations that persist marketing sources through the EntityManager. One saves a whole
 * entity received by value; the other sets or clears its deleted flag.
 */
package resto.front.marketing;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;

@RemoteService(name = "marketingSource")
@RefuseWhileStarting
public class MarketingSourceService {

    @Op
    public static void saveMarketingSource(@Arg("marketingSource") @NotNull ByValue<MarketingSource> marketingSource) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The whole unwrapped entity, name and labels together, is handed to mergeSaveOrUpdate in
        // one call.
        entityManager.mergeSaveOrUpdate(marketingSource.value());
    }

    @Op
    public static void setMarketingSourceDeleted(@Arg("marketingSourceId") @NotNull Guid marketingSourceId,
                                                 @Arg("deleted") boolean deleted) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final MarketingSource marketingSource = entityManager.getStrict(MarketingSource.class, marketingSourceId);
        // The flag changes only between updating() and update(), and any further edits belong
        // inside the same pair. Passing false clears the flag again.
        marketingSource.updating();
        marketingSource.setDeleted(deleted);
        marketingSource.update();
    }
}
