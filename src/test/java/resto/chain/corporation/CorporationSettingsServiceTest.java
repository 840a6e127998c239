/*
 * The `corporationSettings` RPC service: one request saves a new cooking place type and the corporation's
 * "incoming invoice requires an invoice" flag; sections left out of the request stay as they were. A request
 * with a 1x1 PNG as the corporation's icon stores the image and sets it as the corporation's icon.
 */
package resto.chain.corporation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.images.ImageService;
import resto.back.images.SavedImageRequest;
import resto.chain.corporation.dto.CorporationSettingsRequest;
import resto.config.CookingPlaceType;
import resto.config.ConfigRpc;
import resto.db.ByValue;
import resto.db.Guid;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class CorporationSettingsServiceTest {

    private static void set(Object target, String field, Object value) throws Exception {
        final Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void savesCookingPlaceTypeAndInvoiceFlag() throws Exception {
        final boolean required = ConfigRpc.read(() -> CafeSetup.getCafe().isIncomingInvoiceIsInvoiceRequired());
        final String name = "p10-cpt-" + UUID.randomUUID();
        final CookingPlaceType type = new CookingPlaceType(Guid.next(), name, 60_000);
        final CorporationSettingsRequest request = new CorporationSettingsRequest();
        set(request, "cookingPlaceTypes", List.of(ByValue.wrap(type)));
        set(request, "incomingInvoiceIsInvoiceRequired", !required);
        final Method save = op(CorporationSettingsService.class, "saveCorporationSettings");
        ConfigRpc.call(save, arg(save, "settingsDto", request));

        ConfigRpc.read(() -> {
            assertEquals(name, ConfigRpc.em().getStrict(CookingPlaceType.class, type.getId()).getName());
            assertEquals(!required, CafeSetup.getCafe().isIncomingInvoiceIsInvoiceRequired());
            return null;
        });

        // a request without the flag leaves it as it is
        ConfigRpc.call(save, arg(save, "settingsDto", new CorporationSettingsRequest()));
        assertEquals(!required, ConfigRpc.read(() -> CafeSetup.getCafe().isIncomingInvoiceIsInvoiceRequired()));
    }

    @Test
    void savesCorporationIcon() throws Exception {
        final String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        final Guid imageId = Guid.next();
        final CorporationSettingsRequest request = new CorporationSettingsRequest();
        set(request, "corporationIcon", new SavedImageRequest(imageId, png, "p10-test"));
        final Method save = op(CorporationSettingsService.class, "saveCorporationSettings");
        ConfigRpc.call(save, arg(save, "settingsDto", request));

        assertEquals(imageId, ConfigRpc.read(() -> CorporationService.getCorporation().getIconImage().getImageId()));
        assertEquals(png, BackRpc.call(ImageService.class, "loadImageAsBase64", imageId));
    }
}
