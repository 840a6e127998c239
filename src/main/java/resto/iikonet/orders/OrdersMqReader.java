/*
 * Handles order-service messages from RabbitMQ, each carrying a command name and a JSON body, and
 * dispatches them to the matching ExternalOrderService method. onRabbitMqMessage checks the body,
 * picks a timeout, applies it to the current terminal session's transaction, then runs callMethod
 * through the entity lock manager's retry wrapper bounded by that timeout. Most commands go
 * through IikoBizCommandCaller, which shares the Gson built from the configured date-time format.
 * The delivery-orders command parses its parameters with that Gson directly.
 */
package resto.iikonet.orders;

import com.google.gson.Gson;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.IikoBizCommandCaller;
import resto.iikonet.IikoBizMqReader;
import resto.iikonet.survey.DeliveryOpinion;
import resto.utils.entitylock.EntityLockManager;

public class OrdersMqReader implements IIikoBizMqRequestProcessor {

    /**
     * Command names are compared to getCommand() in callMethod's string switch, so a match must be
     * exact and case-sensitive.
     */
    private static final String CMD_CREATE_ORDER = "create";
    private static final String CMD_ORDER_INFO = "info";
    private static final String CMD_DELIVERY_ORDERS = "deliveryOrders";
    private static final String CMD_COURIER_ORDERS = "courierOrders";
    private static final String CMD_SET_ORDER_DELIVERED = "setOrderDelivered";
    private static final String CMD_ADD_ORDER_PROBLEM = "addOrderProblem";
    private static final String CMD_DELIVERY_HISTORY = "history";
    private static final String CMD_DELIVERY_HISTORY_BY_PHONE = "historyByPhone";
    private static final String CMD_DELIVERY_HISTORY_BY_CUSTOMER_ID = "historyByCustomerId";
    private static final String CMD_CHECK_CREATE_ORDER = "checkCreateOrder";
    private static final String CMD_CHECK_ADDRESS = "checkAddress";
    private static final String CMD_DELIVERY_OPINION = "opinion";
    private static final String CMD_ASSIGN_COURIER = "assignCourier";

    @NotNull
    private final ExternalOrderService orderService;
    @NotNull
    private final RestoProperties restoProperties;
    @NotNull
    private final EntityLockManager entityLockManager;
    @NotNull
    private final Gson gson;
    @NotNull
    private final IikoBizCommandCaller caller;

    public OrdersMqReader(
            @NotNull ExternalOrderService orderService,
            @NotNull RestoProperties restoProperties,
            @NotNull EntityLockManager entityLockManager,
            @NotNull String dateTimeFormat) {
        this.orderService = orderService;
        this.restoProperties = restoProperties;
        this.entityLockManager = entityLockManager;
        // Built once and handed to the caller, so both paths parse bodies, including dates, with
        // the same date-time format.
        this.gson = IikoBizMqReader.createGson(dateTimeFormat);
        this.caller = new IikoBizCommandCaller(this.gson);
    }

    @Override
    public boolean isEnabledForChain() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "orders";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand iikoBizCommand) {
        // The body is checked before any timeout or lock work, so every command must carry a body,
        // even one that reads none of it.
        if (iikoBizCommand.getBody() == null) {
            throw new IikoBizRequestProcessException(
                    String.format("iikoBizCommand.getBody() can't be null"));
        }
        // A zero timeout counts as unset and falls back to the configured default. For example, 0
        // takes the default, while 5000 stays 5000 ms.
        long timeoutMillis = iikoBizCommand.getTimeoutMs() == 0
                ? restoProperties.getDefaultIikoBizApiRequestTimeout().intValue() : iikoBizCommand.getTimeoutMs();

        // Math.toIntExact throws ArithmeticException for a timeout beyond int range, and this
        // happens before any lock is taken.
        TerminalSessionImpl.get().setTransactionTimeoutMs(Math.toIntExact(timeoutMillis));
        // The same timeout that limits the session transaction also limits the locked retry loop
        // around the dispatch.
        return entityLockManager.callRetry(timeoutMillis, () -> callMethod(iikoBizCommand));
    }

    private Object callMethod(@NotNull IikoBizCommand iikoBizCommand) {
        switch (iikoBizCommand.getCommand()) {
            case CMD_CREATE_ORDER:
                return caller.call(iikoBizCommand, orderService::createOrder, OrderRequest.class);
            case CMD_ORDER_INFO:
                return caller.call(iikoBizCommand, orderService::getOrderInfo);
            case CMD_DELIVERY_ORDERS:
                // This command skips the caller and uses the shared Gson itself, and the service
                // result is returned unchanged.
                DeliveryOrdersParameters parameters =
                        gson.fromJson(iikoBizCommand.getBody(), DeliveryOrdersParameters.class);
                // A missing terminal id stays null and is passed on as null. A present but
                // malformed string makes UUID.fromString throw IllegalArgumentException.
                UUID deliveryTerminalId = null;
                if (parameters.getDeliveryTerminalId() != null) {
                    deliveryTerminalId = UUID.fromString(parameters.getDeliveryTerminalId());
                }
                return orderService.getDeliveryOrders(
                        deliveryTerminalId,
                        parameters.getDateFrom(),
                        parameters.getDateTo(),
                        parameters.getDeliveryStatus());
            case CMD_COURIER_ORDERS:
                return caller.call(iikoBizCommand, orderService::getDeliveryOrdersByCourier);
            case CMD_SET_ORDER_DELIVERED:
                return caller.call(iikoBizCommand, orderService::setOrderDelivered, SetOrderDeliveredRequest.class);
            case CMD_ADD_ORDER_PROBLEM:
                return caller.call(iikoBizCommand, orderService::addOrderProblem, AddOrderProblemRequest.class);
            case CMD_DELIVERY_HISTORY:
                return caller.call(iikoBizCommand, orderService::getDeliveryHistory);
            case CMD_DELIVERY_HISTORY_BY_PHONE:
                return caller.call(iikoBizCommand, orderService::getDeliveryHistoryByPhone);
            case CMD_DELIVERY_HISTORY_BY_CUSTOMER_ID:
                return caller.call(iikoBizCommand, orderService::getDeliveryHistoryByCustomerId);
            case CMD_CHECK_CREATE_ORDER:
                return caller.call(iikoBizCommand, orderService::checkCreateOrder, OrderRequest.class);
            case CMD_CHECK_ADDRESS:
                return caller.call(iikoBizCommand, orderService::checkAddress, Address.class);
            case CMD_DELIVERY_OPINION:
                return caller.call(iikoBizCommand, orderService::setDeliveryOpinion, DeliveryOpinion.class);
            case CMD_ASSIGN_COURIER:
                return caller.call(iikoBizCommand, orderService::assignCourier, AssignCourierRequest.class);
            default:
                // Any name not listed above ends here, and the exception message names the unknown
                // command.
                throw new IikoBizRequestProcessException(
                        String.format("Unknown order command '%s'.", iikoBizCommand.getCommand()));
        }
    }
}
