/*
 * The reference checker that a replication import asks for by its abstract type: registered for the in-memory
 * entity manager, it accepts entities whose references are stored or imported with them, reports a reference
 * to an entity that is neither, and refuses a reference to another instance of a stored entity; entities kept out
 * of memory that refer to each other are checked once each.
 */
package resto.db;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.IncorrectReferenceException;
import resto.ServerFixture;
import resto.back.sales.OrderType;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.user.CrmUserMapping;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderGuest;
import resto.front.User;
import resto.front.address.DeliveryAddress;
import resto.front.delivery.DeliveryStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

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

    @Test
    void endsOnImportedEntitiesThatReferEachOther() throws Exception {
        ServerFixture.start();
        final OrderType orderType = RestoServiceLocator.get(RestoExecutor.class).execNow(
                () -> RestoServiceLocator.get(EntityManager.class).getAll(OrderType.class).iterator().next());
        final DeliveryOrder order = new DeliveryOrder(Guid.next(), null, orderType, DeliveryStatus.NEW, "89111112233",
                BigDecimal.TEN, new DeliveryAddress(), new Date(), new Date(), "ref-check", null, null, null);
        order.getGuests().add(new DeliveryOrderGuest(Guid.next(), "Guest", order));

        // on a thread of its own, so that a check that never ends does not hold the executor
        final IncorrectReferenceException missing = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(IncorrectReferenceException.class,
                () -> RestoServiceLocator.get(EntitiesReferenceChecker.class).validateAfterDeserialization(List.of(order), Set.of())));
        assertEquals(2, missing.getMissingReferences().size());
    }
}
