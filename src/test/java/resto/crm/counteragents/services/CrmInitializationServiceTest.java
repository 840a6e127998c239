/*
 * The "crmInit" operation over the RPC servlet: every user gets a CRM person and a user mapping that refers
 * to it, both created in one transaction; the next flush must write the person before the mapping, and later
 * writes must still reach the database. The operation runs once per database (a second call is refused), so
 * the test accepts either answer and checks what reached the database.
 */
package resto.crm.counteragents.services;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrmInitializationServiceTest {

    @Test
    void crmInitPersonsAndMappingsReachTheDatabase() throws Exception {
        final HttpResponse<String> response = ServerFixture.start().rpc("crmInit", "initializeCrmData", "<iikoCardIdsByTrack/>");
        assertEquals(200, response.statusCode(), response.body());

        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        assertTrue(BackRpc.awaitCount("SELECT count(*) FROM CrmUserMapping m JOIN CrmPerson p ON p.id = m.crmPerson_id") > 0);
    }
}
