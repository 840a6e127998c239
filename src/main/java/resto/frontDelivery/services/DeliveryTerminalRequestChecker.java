/*
 * Keeps one busy flag per terminal id so that each terminal's requests are handled one at a time.
 * startProcessRequest must be called before a request is handled and endRequestProcessing after
 * it. A second start for the same terminal before the end throws a RestoException.
 */
package resto.frontDelivery.services;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;

/**
 * Ограничивает то, что с терминала можно слать только один запрос одновременно
 */
public class DeliveryTerminalRequestChecker {
    /**
     * Entries are never removed; false marks a terminal whose last request has finished.
     */
    private final Map<Guid, Boolean> requestsMap = Maps.newConcurrentMap();

    public void startProcessRequest(@NotNull DeliveryTerminal deliveryTerminal) {
        // The lock makes the check and the put a single step, so two concurrent starts for one
        // terminal cannot both find it idle.
        synchronized (requestsMap) {
            if (requestsMap.containsKey(deliveryTerminal.getId()) && requestsMap.get(deliveryTerminal.getId())) {
                throw RestoException.format("Cannot process more then one request from terminal %s at the same time", deliveryTerminal);
            } else {
                requestsMap.put(deliveryTerminal.getId(), true);
            }
        }
    }

    public void endRequestProcessing(@NotNull DeliveryTerminal deliveryTerminal) {
        requestsMap.put(deliveryTerminal.getId(), false);
    }
}
