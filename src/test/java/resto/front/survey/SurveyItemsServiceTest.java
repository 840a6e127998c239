/*
 * RPC service "surveyItems": survey items are saved and deleted or restored by id (the client sends
 * them under the argument names "city" and "cityId").
 */
package resto.front.survey;

import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.db.LocalizableValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Saves one COMMON survey item, then turns its deleted flag on and off. After each call it reads
 * the stored item through SurveyItemsDao.
 */
class SurveyItemsServiceTest {

    /**
     * Reads the item by id in a read transaction, so each check sees what the previous call
     * committed.
     */
    private static SurveyItem stored(Guid id) {
        return read(() -> RestoServiceLocator.get(SurveyItemsDao.class).getSurveyItemById(id));
    }

    @Test
    void savesAndDeletesSurveyItems() {
        server();
        // Random question text keeps the item distinct from ones saved by earlier runs.
        final SurveyItem item = new SurveyItem(SurveyType.COMMON, new LocalizableValue("Question " + UUID.randomUUID()));
        call("surveyItems", "saveSurveyItem", arg("city", new TypeToken<ByValue<SurveyItem>>() {}.getType(), ByValue.wrap(item)));
        assertEquals(SurveyType.COMMON, stored(item.getId()).getType());
        // The deleted flag is passed as raw XML. The same call with false restores the item.
        call("surveyItems", "setSurveyItemDeleted", arg("cityId", Guid.class, item.getId()), "<deleted>true</deleted>");
        assertTrue(stored(item.getId()).isDeleted());
        call("surveyItems", "setSurveyItemDeleted", arg("cityId", Guid.class, item.getId()), "<deleted>false</deleted>");
        assertFalse(stored(item.getId()).isDeleted());
    }
}
