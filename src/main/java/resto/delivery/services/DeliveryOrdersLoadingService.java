/*
 * Builds one combined delivery data response for the remote service named deliveryOrdersLoading.
 * Each section is loaded only when the request carries the matching sub-request or revision
 * number, and that value is passed on to the owning service. After that, BrdDataLoadingService
 * fills further data into the same response object. Any section the request leaves null stays at
 * the response's default.
 */
package resto.delivery.services;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingRequest;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingResponse;
import resto.delivery.services.data.DeliveryOrdersLoadingRequest;
import resto.delivery.services.data.DeliveryOrdersLoadingResponse;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.stopList.service.DeliveryStopListService;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.delivery.terminal.service.DeliveryTerminalService;
import resto.front.delivery.service.BrdDataLoadingService;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "deliveryOrdersLoading")
public class DeliveryOrdersLoadingService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Every part of the request is optional; a request with all parts null still reaches
     * BrdDataLoadingService and returns a response.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static DeliveryOrdersBrdDataLoadingResponse getAllDeliveryOrdersBrdData(@Arg("request") @NotNull DeliveryOrdersBrdDataLoadingRequest request) {
        DeliveryOrdersBrdDataLoadingResponse deliveryOrdersBrdDataLoadingResponse = new DeliveryOrdersBrdDataLoadingResponse();

        DeliveryOrdersLoadingRequest deliveryOrdersLoadingRequest = request.getDeliveryOrdersLoadingRequest();
        if (deliveryOrdersLoadingRequest != null) {
            // Order loading is handed off entirely to DeliveryOrdersService with the nested
            // request.
            DeliveryOrdersLoadingResponse deliveryOrdersLoadingResponse = DeliveryOrdersService.loadDeliveryOrders(deliveryOrdersLoadingRequest);
            deliveryOrdersBrdDataLoadingResponse.setDeliveryOrdersLoadingResponse(deliveryOrdersLoadingResponse);
        }

        Integer deliveryTerminalsExchangeStatesRevision = request.getDeliveryTerminalsExchangeStatesRevision();
        if (deliveryTerminalsExchangeStatesRevision != null) {
            // The revision is passed through as given to DeliveryTerminalService, and whatever
            // comes back is appended to the response's list.
            Collection<DeliveryTerminalExchangeState> deliveryTerminalsExchangeStates = DeliveryTerminalService.getDeliveryTerminalExchangeStates(deliveryTerminalsExchangeStatesRevision);
            deliveryOrdersBrdDataLoadingResponse.getDeliveryTerminalsExchangeStates().addAll(deliveryTerminalsExchangeStates);
        }
        Integer deliveryStopListItemsRevision = request.getDeliveryStopListItemsRevision();
        if (deliveryStopListItemsRevision != null) {
            // Stop-list items are appended in the same way, using their own revision number.
            Collection<DeliveryStopListItem> deliveryStopListItems = DeliveryStopListService.getAllDeliveryStopListItems(deliveryStopListItemsRevision);
            deliveryOrdersBrdDataLoadingResponse.getDeliveryStopListItems().addAll(deliveryStopListItems);
        }
        Integer deliveryTerminalsRevision = request.getDeliveryTerminalsRevision();
        if (deliveryTerminalsRevision != null) {
            // Terminals use a third, separate revision, so each section can be requested on its
            // own.
            Collection<DeliveryTerminal> deliveryTerminals = DeliveryTerminalService.getAllDeliveryTerminals(deliveryTerminalsRevision);
            deliveryOrdersBrdDataLoadingResponse.getDeliveryTerminals().addAll(deliveryTerminals);
        }
        // This runs last and writes into the response object built above, so the sections set
        // earlier stay in it.
        BrdDataLoadingService.getAllBrdData(request, deliveryOrdersBrdDataLoadingResponse);
        // The check skips building the formatted string, including the response's string form,
        // when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("DeliveryOrdersLoadingService.getAllDeliveryOrdersBrdData response: %s", deliveryOrdersBrdDataLoadingResponse));
        }

        return deliveryOrdersBrdDataLoadingResponse;
    }
}
