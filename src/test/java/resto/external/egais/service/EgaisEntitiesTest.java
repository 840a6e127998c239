/*
 * Job test of the egaisEntities RPC service: organizations and products as the UTM exchange stores them,
 * edited, deleted and restored by the client, and the change feed that hands them on.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.model.EgaisEntitiesUpdate;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.op;

/**
 * Organizations and products are saved straight to the database, as the UTM exchange does, and
 * then changed only through the RPC service, so each assertion shows what the service takes from
 * the client.
 */
class EgaisEntitiesTest {

    @BeforeAll
    static void startServer() {
        // the organizations and products are entities: the server's contexts must be up before one is made
        StoreRpc.fixture();
    }

    @Test
    void organizationsAndProductsAreEditedDeletedAndRestored() {
        final EntityManager em = StoreRpc.entityManager();
        final String rarId = StoreRpc.uniqueName("rar");
        final EgaisOrganizationEntity organization = new EgaisOrganizationEntity(Guid.next(), rarId, "Org");
        organization.setOrgInfoV2(new resto.external.egais.model.EgaisOrganizationInfo(rarId, null, null, "Org", "Org",
                "7700000000", "770001001", null, null, null, null));
        final String alcCode = StoreRpc.uniqueName("alc");
        final EgaisProductEntity product = new EgaisProductEntity(Guid.next(), alcCode, "Vodka");
        product.setProductInfoV2(new resto.external.egais.model.EgaisProductInfo(null, true, null, "Vodka", "Vodka", alcCode,
                new BigDecimal("0.5"), new BigDecimal("40"), null, null, "200"));
        // Both entities are saved in one transaction before any service call sees them.
        em.runTransacted(() -> {
            organization.save();
            product.save();
        });

        // The client's copy has the same id but another RAR id and name; the asserts show that
        // only the licence text is stored.
        final EgaisOrganizationEntity editedOrganization = new EgaisOrganizationEntity(organization.getId(), "other", "Other name");
        editedOrganization.setLicenseNumberPrintText("licence 1");
        op(EgaisEntitiesService.class, "updateEgaisOrganizationEntity", "newEntity", new ByValue<>(editedOrganization));
        final EgaisOrganizationEntity storedOrganization = em.callTransactedReadonly(() -> em.getStrict(EgaisOrganizationEntity.class, organization.getId()));
        assertEquals("licence 1", storedOrganization.getLicenseNumberPrintText());
        assertEquals("Org", storedOrganization.getFullName(), "only the licence text is taken from the client");
        // The same id is given twice but counted once, so the service returns 1.
        assertEquals(1, (int) op(EgaisEntitiesService.class, "deleteEgaisOrganizationEntities",
                "ids", List.of(organization.getId(), organization.getId())), "an organization is deleted once");
        assertEquals(1, (int) op(EgaisEntitiesService.class, "unDeleteEgaisOrganizationEntities",
                "ids", List.of(organization.getId(), organization.getId())));

        // Again only the id matches the stored product; the check covers the minimum retail price
        // alone.
        final EgaisProductEntity editedProduct = new EgaisProductEntity(product.getId(), "other", "Other");
        editedProduct.setMinimumRetailPrice(new BigDecimal("250"));
        op(EgaisEntitiesService.class, "updateEgaisProductEntity", "newEntities", List.of(new ByValue<>(editedProduct)));
        // compareTo ignores scale, so a stored 250.00 still equals 250, which equals would reject.
        assertEquals(0, new BigDecimal("250").compareTo(em.callTransactedReadonly(() ->
                em.getStrict(EgaisProductEntity.class, product.getId()).getMinimumRetailPrice())));
        assertEquals(1, (int) op(EgaisEntitiesService.class, "deleteEgaisProductEntities", "ids", List.of(product.getId())));
        // A second delete of the same product changes nothing and returns 0.
        assertEquals(0, (int) op(EgaisEntitiesService.class, "deleteEgaisProductEntities", "ids", List.of(product.getId())));
        assertEquals(1, (int) op(EgaisEntitiesService.class, "unDeleteEgaisProductEntities", "ids", List.of(product.getId())));

        // Read with revision -1 and no date, the feed must contain the product changed above.
        final EgaisEntitiesUpdate update = op(EgaisEntitiesService.class, "getEgaisEntitiesUpdate", "revisionFrom", -1, "dateFrom", null);
        assertNotNull(update);
        assertTrue(update.getProducts().stream().anyMatch(changed -> changed.getId().equals(product.getId())),
                "the change feed hands on the product");
    }
}
