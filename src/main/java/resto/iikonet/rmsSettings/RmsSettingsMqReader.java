/*
 * Answers settings requests that arrive as queue commands by matching the command name against
 * fixed keywords and handing the work to one of four injected services. onRabbitMqMessage checks
 * the keywords one after another, ignoring case, and returns the first matching service's result
 * as the reply object. Only the courier-on-terminal and password-update commands read the command
 * body; the others ignore it. A command that matches no keyword ends in a request-processing
 * exception rather than a null reply.
 */
package resto.iikonet.rmsSettings;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.orders.ExternalOrderService;
import resto.iikonet.rmsSettings.organizationUser.OrganizationUserService;
import resto.iikonet.rmsSettings.paymentTypes.PaymentsTypesService;

public class RmsSettingsMqReader implements IIikoBizMqRequestProcessor {

    /**
     * Keywords are matched ignoring case, so "Couriers" and "COURIERS" both select the courier
     * lookup.
     */
    private static final String CMD_COURIERS = "couriers";
    private static final String CMD_COURIERS_ACTIVE_ON_DELIVERY_TERMINAL = "couriersActiveOnDeliveryTerminal";
    private static final String CMD_ROLES = "roles";
    private static final String CMD_EMPLOYEES = "employees";
    private static final String CMD_RESTAURANT_SECTIONS = "restaurantSections";
    private static final String CMD_GET_ORDER_TYPES = "orderTypes";
    private static final String CMD_PAYMENT_TYPES = "paymentTypes";
    private static final String CMD_MARKETING_SOURCES = "marketingSources";
    private static final String CMD_UPDATE_IIKOCARD_PASSWORD = "updateIikoCardPassword";

    private final ExternalOrderService orderService;
    private final OrganizationUserService organizationUserService;
    private final PaymentsTypesService paymentsTypesService;
    private final RmsSettingsService rmsSettingsService;

    /**
     * Takes the four services that commands are routed to; being protected, the constructor is
     * callable only from this package or subclasses.
     */
    protected RmsSettingsMqReader(@NotNull ExternalOrderService orderService,
            @NotNull OrganizationUserService organizationUserService,
            @NotNull PaymentsTypesService paymentsTypesService,
            @NotNull RmsSettingsService rmsSettingsService) {
        this.orderService = orderService;
        this.organizationUserService = organizationUserService;
        this.paymentsTypesService = paymentsTypesService;
        this.rmsSettingsService = rmsSettingsService;
    }

    /**
     * Returns true unconditionally; no setting or chain state is consulted here.
     */
    @Override
    public boolean isEnabledForChain() {
        return true;
    }

    @Override
    public String getServiceName() {
        return "rmsSettings";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand iikoBizCommand) {
        if (CMD_PAYMENT_TYPES.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return paymentsTypesService.getPaymentTypes();
        }
        if (CMD_COURIERS.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return organizationUserService.getCouriers();
        }
        if (CMD_COURIERS_ACTIVE_ON_DELIVERY_TERMINAL.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            // The body must be a UUID string; a malformed or null body makes UUID.fromString
            // throw, and that exception propagates out of this method.
            return organizationUserService.getCouriersActiveOnDeliveryTerminal(UUID.fromString(iikoBizCommand.getBody()));
        }
        if (CMD_ROLES.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return organizationUserService.getRoles();
        }
        if (CMD_GET_ORDER_TYPES.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return orderService.getOrderTypes();
        }
        if (CMD_EMPLOYEES.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return organizationUserService.getEmployees();
        }
        if (CMD_RESTAURANT_SECTIONS.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return rmsSettingsService.getRestaurantSections();
        }
        if (CMD_MARKETING_SOURCES.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            return rmsSettingsService.getMarketingSources();
        }
        // A password update has nothing to return, so the reply is true once the service call
        // completes without throwing.
        if (CMD_UPDATE_IIKOCARD_PASSWORD.equalsIgnoreCase(iikoBizCommand.getCommand())) {
            rmsSettingsService.updateIikoCardPassword(iikoBizCommand.getBody());
            return true;
        }
        // Reached only when no keyword matched, including a null command, since equalsIgnoreCase
        // with a null argument returns false.
        throw new IikoBizRequestProcessException(String.format("Unknown rms settings command %s",
                iikoBizCommand.getCommand()));
    }
}
