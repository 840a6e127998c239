/*
 * The "update" RPC service (the older long poll): getEntitiesUpdate waits from the client's revision and
 * returns the change saved meanwhile with a later revision.
 */
package resto.back.cache;

import org.junit.jupiter.api.Test;

class UpdateServiceTest {

    @Test
    void longPollReturnsChangeSavedDuringWait() throws Exception {
        EntitiesServiceTest.pollSeesChangeSavedDuringWait(UpdateService.class, "getEntitiesUpdate");
    }
}
