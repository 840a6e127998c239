/*
 * Routes delivery-settings commands from the message queue to DeliverySettingsService and returns
 * whatever object that service builds as the reply. onRabbitMqMessage switches on the command
 * name. Most commands need nothing else, while survey items parse the command body as an optional
 * order id and discounts pass along the command's source key. Unknown names end in
 * IikoBizRequestProcessException.
 */
package resto.iikonet.deliverySettings;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;

public class DeliverySettingsMqReader implements IIikoBizMqRequestProcessor {

    /**
     * The switch below compares command names with exact, case-sensitive string equality, so a
     * sender must use these spellings verbatim.
     */
    private final static String CMD_TERMINALS = "deliveryTerminals";
    private final static String CMD_COURIER_MOBILE_SETTINGS = "deliveryCourierMobileSettings";
    private final static String CMD_RESTRICTIONS = "deliveryRestrictions";
    private final static String CMD_SURVEY_ITEMS = "surveyItems";
    private final static String CMD_DISCOUNTS = "deliveryDiscounts";

    private final DeliverySettingsService deliverySettingsService;


    protected DeliverySettingsMqReader(@NotNull DeliverySettingsService deliverySettingsService) {
        this.deliverySettingsService = deliverySettingsService;
    }

    @Override
    public boolean isEnabledForChain() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "deliverySettings";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        switch (command.getCommand()) {
            case CMD_TERMINALS:
                return deliverySettingsService.getDeliveryTerminals();
            case CMD_COURIER_MOBILE_SETTINGS:
                return deliverySettingsService.getDeliveryCourierMobileSettings();
            case CMD_RESTRICTIONS:
                return deliverySettingsService.getDeliveryRestrictions();
            // An empty or null body yields a null order id. Any other body must be a valid UUID
            // string, or UUID.fromString throws IllegalArgumentException before the service is
            // called.
            case CMD_SURVEY_ITEMS: {
                UUID orderId = StringUtils.isEmpty(command.getBody())
                        ? null : UUID.fromString(command.getBody());
                return deliverySettingsService.getSurveyItems(orderId);
            }
            case CMD_DISCOUNTS:
                return deliverySettingsService.getApplicableDeliveryDiscounts(command.getSourceKey());
            default:
                throw new IikoBizRequestProcessException(String.format("Unknown delivery settings command '%s'.", command.getCommand()));
        }
    }
}
