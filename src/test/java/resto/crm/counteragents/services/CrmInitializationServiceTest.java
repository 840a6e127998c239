/*
 * The "crmInit" operation over the RPC servlet: every user gets a CRM person and a user mapping that refers
 * to it, both created in one transaction; the next flush must write the person before the mapping, and later
 * writes must still reach the database. The operation runs once per database (a second call is refused), so
 * the test accepts either answer and checks what reached the database. A CRM card deleted as a user's auth
 * card stays off the user when the person is updated later.
 */
package resto.crm.counteragents.services;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.CrmPersonProcessor;
import resto.crm.counteragents.processor.CrmPersonWrapper;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.crm.counteragents.processor.user.CrmUserMapping;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.FrontRpc;
import resto.front.User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrmInitializationServiceTest {

    @Test
    void crmInitPersonsAndMappingsReachTheDatabase() throws Exception {
        final HttpResponse<String> response = ServerFixture.start().rpc("crmInit", "initializeCrmData", "<iikoCardIdsByTrack/>");
        assertEquals(200, response.statusCode(), response.body());

        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        assertTrue(BackRpc.awaitCount("SELECT count(*) FROM CrmUserMapping m JOIN CrmPerson p ON p.id = m.crmPerson_id") > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void deletedAuthCardIsNotRestoredByTheNextPersonUpdate() throws Exception {
        // the initialization first, as it is refused once CRM data exists
        ServerFixture.start().rpc("crmInit", "initializeCrmData", "<iikoCardIdsByTrack/>");
        final Method getFactory = Class.forName("resto.crm.counteragents.processor.user.CrmUserPersonProcessor").getMethod("getFactory");
        getFactory.setAccessible(true);
        final ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> factory = (ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper>) getFactory.invoke(null);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final CrmMappingsDao dao = RestoServiceLocator.get(CrmMappingsDao.class);
        final User user = FrontRpc.write(() -> {
            final User created = new User(Guid.next(), "crm-user-" + UUID.randomUUID(), "crm" + System.nanoTime());
            created.save();
            // the card stays unsaved: once unlinked, nothing refers to it at the flush
            final CrmCard card = new CrmCard("track-" + UUID.randomUUID());
            final CrmPerson person = new CrmPerson("crm-person-" + UUID.randomUUID());
            em.save(person);
            new CrmUserMapping(person, card, created).save();
            factory.createProcessor(new CrmPersonWrapper(person), dao, em).processCardsDeleted(List.of(card));
            factory.createProcessor(new CrmPersonWrapper(person), dao, em).processSaveOrUpdate();
            return created;
        });
        BackRpc.awaitFlush();
        assertNull(FrontRpc.read(() -> em.getStrict(User.class, user.getId()).getAuthCard()));
    }
}
