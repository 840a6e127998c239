/*
 * The reference checker that a replication import asks for by its abstract type: registered for the in-memory
 * entity manager, it accepts entities whose references are stored or imported with them, reports a reference
 * to an entity that is neither, and refuses a reference to another instance of a stored entity.
 */
package resto.db;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.IncorrectReferenceException;
import resto.ServerFixture;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.user.CrmUserMapping;
import resto.front.User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EntitiesReferenceCheckerTest {

    @Test
    void checksTheReferencesOfImportedEntities() throws Exception {
        ServerFixture.start();
        RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            final EntitiesReferenceChecker checker = RestoServiceLocator.get(EntitiesReferenceChecker.class);
            final User user = RestoServiceLocator.get(EntityManager.class).getAll(User.class).iterator().next();
            final CrmPerson person = new CrmPerson("ref-check-" + Guid.next());
            final CrmUserMapping mapping = new CrmUserMapping(person, null, user);

            checker.validateAfterDeserialization(List.of(mapping), Set.of(person));
            final IncorrectReferenceException missing = assertThrows(IncorrectReferenceException.class,
                    () -> checker.validateAfterDeserialization(List.of(mapping), Set.of()));
            assertEquals(person.getId(), missing.getMissingReferences().get(0).getReferenced().getEntityId());

            final CrmUserMapping withCopy = new CrmUserMapping(person, null, EntityUtil.deepClone(user));
            assertThrows(IncorrectReferenceException.class,
                    () -> checker.validateAfterDeserialization(List.of(withCopy), Set.of(person)));
        });
    }
}
