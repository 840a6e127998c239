/*
 * Handles one kind of message received from the franchise broker on a connection group's queue.
 */
package resto.franchise;

public interface FranchiseIncomingMessageProcessor<T> {

    void processMessage(T message);
}
