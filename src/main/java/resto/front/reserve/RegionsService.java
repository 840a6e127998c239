/*
 * Exposes a remote operation that stores regions sent by value from a client.
 */
package resto.front.reserve;

import java.util.List;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(name = "regions")
public class RegionsService {

    @Op
    public static void updateRegions(@Arg("regions") List<ByValue<Region>> list) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Each region is merged and saved one at a time. An empty list changes nothing.
        for (ByValue<Region> region : list) {
            em.mergeSaveOrUpdate(region.value());
        }
    }
}
