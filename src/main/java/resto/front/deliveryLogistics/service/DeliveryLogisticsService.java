/*
 * Exposes two remote operations that ask an external courier service to assign couriers to orders.
 * Each converts its incoming DTO into AssignCouriersToOrdersRequest objects with
 * DeliveryLogisticsConverter, sends each request through sendRequestToRemoteService, and converts
 * the parsed responses back into a DTO. sendRequestToRemoteService serializes with a Gson built by
 * createGson, passes the JSON to SmartCourierService, and parses the reply with the same Gson.
 * Both directions therefore share one set of adapters and naming rules.
 */
package resto.front.deliveryLogistics.service;

import com.google.common.collect.Lists;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.front.deliveryLogistics.converter.DeliveryLogisticsConverter;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersRequest;
import resto.front.deliveryLogistics.data.AssignCouriersToOrdersResponse;
import resto.front.deliveryLogistics.data.LogisticsAddress;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersRequestDto;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersResponseDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeRequestDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeResponseDto;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "DeliveryLogistics")
public class DeliveryLogisticsService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static AssignCouriersToOrdersResponseDto assignCouriersToOrders(
            @Arg("serviceRequestDto") AssignCouriersToOrdersRequestDto assignCouriersToOrdersRequestDto) {
        AssignCouriersToOrdersRequest assignCouriersToOrdersRequest = DeliveryLogisticsConverter.convert(assignCouriersToOrdersRequestDto);
        AssignCouriersToOrdersResponse response = sendRequestToRemoteService(assignCouriersToOrdersRequest);
        return DeliveryLogisticsConverter.convert(response);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static CourierComeBackTimeResponseDto calculateCourierComeBackTime(
            @Arg("request") CourierComeBackTimeRequestDto request) {
        List<AssignCouriersToOrdersRequest> requests = DeliveryLogisticsConverter.convert(request);
        List<AssignCouriersToOrdersResponse> responses = Lists.newArrayList();
        // Requests are sent one after another in the converter's order, so responses line up with
        // their requests. The first failing call aborts the whole operation with no partial
        // result, and an empty list sends nothing.
        requests.forEach(r -> responses.add(sendRequestToRemoteService(r)));

        return DeliveryLogisticsConverter.convertToCourierComeBackTimeResponse(responses);
    }

    private static AssignCouriersToOrdersResponse sendRequestToRemoteService(AssignCouriersToOrdersRequest assignCouriersToOrdersRequest) {
        try {
            // A fresh Gson is built per call. The same instance parses the reply, so the Guid and
            // Date deserializers mirror the serializers used for the request.
            Gson gson = createGson();
            String jsonRecord = gson.toJson(assignCouriersToOrdersRequest);

            LOG.info(String.format("Request to remote server: %s", jsonRecord));
            String jsonResponse = SmartCourierService.sendRequest(jsonRecord);
            LOG.info(String.format("Response from remote server: %s", jsonResponse));

            // Gson returns null for a null or empty body, so the result can be null.
            return gson.fromJson(jsonResponse, AssignCouriersToOrdersResponse.class);
        } catch (Exception e) {
            // Any failure, including JSON errors raised by the adapters, is logged only by its
            // toString. It is then handed to RestoException.rethrow, and whatever that returns is
            // thrown.
            LOG.error(e.toString());
            throw RestoException.rethrow(e);
        }
    }

    private static Gson createGson() {
        // Each adapter covers one direction, so Guid and Date get both a serializer and a
        // deserializer, while Duration and LogisticsAddress get only custom writing.
        // UPPER_CAMEL_CASE writes a reflected field named fooBar as FooBar. The address adapter
        // sets its own names and is unaffected.
        return new GsonBuilder()
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidSerializer)
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidDeserializer)
                .registerTypeAdapter(Duration.class, DeliveryLogisticSerializer.timeSpanSerializer)
                .registerTypeAdapter(Date.class, DeliveryLogisticSerializer.dateDeserializer)
                .registerTypeAdapter(Date.class, DeliveryLogisticSerializer.dateSerializer)
                .registerTypeAdapter(LogisticsAddress.class, DeliveryLogisticSerializer.logisticsAddressSerializer)
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
    }
}
