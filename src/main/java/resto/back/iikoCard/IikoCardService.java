/*
 * Remote service registered as "iikoCard" whose static operations keep no state. Three operations
 * pass a comment string to BackEvents to announce that an iikoCard object was created, modified or
 * deleted. The fourth persists IikoCardSettings that are sent by value.
 */
package resto.back.iikoCard;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.event.BackEvents;
import resto.rpc.RemoteService;

@RemoteService(name = "iikoCard")
public class IikoCardService {

    @Op
    public static void fireIikoCardObjectCreated(@Arg("comment") String comment) {
        BackEvents.fireIikoCardObjectCreated(comment);
    }

    @Op
    public static void fireIikoCardObjectModified(@Arg("comment") String comment) {
        BackEvents.fireIikoCardObjectModified(comment);
    }

    @Op
    public static void fireIikoCardObjectDeleted(@Arg("comment") String comment) {
        BackEvents.fireIikoCardObjectDeleted(comment);
    }

    @Op
    public static void updateIikoCardSettings(@Arg(value = "iikoCardSettings") @NotNull ByValue<IikoCardSettings> iikoCardSettings) {
        // Hands the by-value settings to the generic entity update, which applies changes to the
        // stored entity.
        EntityUtil.updateEntity(iikoCardSettings);
    }
}
