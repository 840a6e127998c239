/*
 * The kinds of clients that call the server, as sent in the X-Resto-AuthType header: the back
 * office, the front terminals (FRONT and its fast food / table service variants), the delivery
 * (call center) client, another server, integrations through the API and the updater.
 */
package resto;

import org.jetbrains.annotations.Nullable;

public final class ClientTypes {
    public static final String BACK = "BACK";
    public static final String FRONT = "FRONT";
    public static final String FRONT_FF = "FRONT_FF";
    public static final String FRONT_TS = "FRONT_TS";
    public static final String DELIVERY = "DELIVERY";
    public static final String SERVER = "SERVER";
    public static final String RESTAPI = "RESTAPI";
    public static final String UPDATER = "UPDATER";

    public static final String[] ALL_CLIENT_TYPES = {BACK, FRONT, FRONT_FF, FRONT_TS, DELIVERY, SERVER, RESTAPI, UPDATER};

    private ClientTypes() {
    }

    public static boolean isBack(@Nullable String clientType) {
        return BACK.equals(clientType);
    }

    /**
     * FRONT and its variants.
     */
    public static boolean isFront(@Nullable String clientType) {
        return FRONT.equals(clientType) || FRONT_FF.equals(clientType) || FRONT_TS.equals(clientType);
    }

    public static boolean isDelivery(@Nullable String clientType) {
        return DELIVERY.equals(clientType);
    }

    public static boolean isServer(@Nullable String clientType) {
        return SERVER.equals(clientType);
    }

    public static boolean isIntegration(@Nullable String clientType) {
        return RESTAPI.equals(clientType);
    }

    public static boolean isUpdater(@Nullable String clientType) {
        return UPDATER.equals(clientType);
    }

    /**
     * Clients operated by people, as opposed to servers, integrations and the updater.
     */
    public static boolean isHumanInteractionClient(@Nullable String clientType) {
        return isBack(clientType) || isFront(clientType) || isDelivery(clientType);
    }
}
