/*
 * Looks up the check-exchange client registered as "iikoBizCheckExchangeClient" and exposes its
 * answer as a remote operation that reads, and never writes, the database.
 */
package resto.iikobiz;

import org.jetbrains.annotations.NotNull;

import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "iikoBiz")
public class IikoBizService {
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false, write = false)
    @NotNull
    public static CheckExchange getCheckExchange() {
        IikoNetCheckExchangeClient client = RestoServiceLocator.getInstance()
                .getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        CheckExchange checkExchange = client.checkExchangeIsPossible();
        // A null answer from the client becomes CheckExchange.UNKNOWN, which keeps the @NotNull
        // return contract.
        return checkExchange == null ? CheckExchange.UNKNOWN : checkExchange;
    }
}
