/*
 * Handles the cloud service's queue commands of one service: the reader routes a command to the
 * processor whose service name equals the command type. A null result sends no reply.
 */
package resto.iikonet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IIikoBizMqRequestProcessor {

    /** Whether the commands may be processed on a chain server. */
    boolean isEnabledForChain();

    @NotNull
    String getServiceName();

    @Nullable
    Object onRabbitMqMessage(@NotNull IikoBizCommand command);
}
