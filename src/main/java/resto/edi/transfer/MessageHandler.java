/*
 * Handles one received EDI message; the message services call it for each message they read.
 */
package resto.edi.transfer;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MessageHandler<TReceiveMessage> {

    void handle(@NotNull TReceiveMessage message);
}
