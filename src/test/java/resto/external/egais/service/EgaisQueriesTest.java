/*
 * Job tests of the EGAIS event and report services over the RPC servlet: sale events and unseal events
 * (as the front sales processing stores them) listed, deleted and renewed, the mark state feed, the
 * alcohol sales journal, the inventory report and the nomenclature of the alcohol marking plugin.
 */
package resto.external.egais.service;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.db.Guid;
import resto.back.store.alcohol.AlcoholMarkingPluginAlcoholType;
import resto.external.egais.marktable.EgaisMarkStateUpdate;
import resto.external.egais.model.settings.AlcoholMarkingPluginNomenclatureItemDto;
import resto.external.egais.model.markinfo.EgaisSaleEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEventAction;
import resto.external.egais.model.markinfo.EgaisUnsealEventStatus;
import resto.external.egais.model.markinfo.EgaisSaleEventItem;
import resto.external.egais.model.markinfo.EgaisSaleEventStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.op;

class EgaisQueriesTest {

    @Test
    void unsealEventsAndMarkStatesOfAConnectionWithoutMarks() {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final List<?> unseals = op(EgaisUnsealService.class, "getUnsealEvents",
                "fsRarId", List.of(fsRarId), "dateFrom", daysAgo(1), "dateTo", new Date());
        assertTrue(unseals.isEmpty());
        final EgaisMarkStateUpdate update = op(EgaisUnsealService.class, "getEgaisMarkStateUpdate",
                "knownRevision", -1, "fsRarIds", List.of(fsRarId));
        assertTrue(update.isFullUpdate(), "a client without revision gets the full state");
    }

    @Test
    void saleEventsAreListedDeletedOnceAndRenewedAfterAnError() throws InterruptedException {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final resto.back.store.Product product = StoreRpc.newGoods("beer");
        final resto.db.EntityManager em = StoreRpc.entityManager();
        final Date date = new Date();
        final EgaisSaleEvent event = em.callTransacted(false, () -> {
            final EgaisSaleEvent saleEvent = new EgaisSaleEvent(Guid.next(), EgaisSaleEventStatus.ERROR,
                    resto.replication.ServerInstance.getCurrent().getRmsDepartment(), date, fsRarId, null, "1", "1", "1");
            saleEvent.save();
            new EgaisSaleEventItem(Guid.next(), EgaisSaleEventStatus.ERROR, date, saleEvent.getId(), fsRarId, "mark",
                    "4600000000000", java.math.BigDecimal.TEN, null, null, em.getStrict(resto.back.store.Product.class, product.getId())).save();
            return saleEvent;
        });
        Map<?, ?> sales = Map.of();
        for (int attempt = 0; attempt < 20 && sales.isEmpty(); attempt++) {
            // the events reach the database with the next flush
            Thread.sleep(500);
            sales = op(EgaisSalesService.class, "getSaleEvents", "fsRarIds", List.of(fsRarId), "dateFrom", daysAgo(1),
                    "dateTo", new Date(System.currentTimeMillis() + 60_000L));
        }
        assertEquals(1, sales.size(), "the event with its item");
        assertEquals(List.of(event.getId()), sales.keySet().stream().map(key -> ((EgaisSaleEvent) key).getId()).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, (int) op(EgaisSalesService.class, "deleteSaleEvents", "ids", List.of(event.getId())));
        assertEquals(0, (int) op(EgaisSalesService.class, "deleteSaleEvents", "ids", List.of(event.getId())), "an event is deleted once");
        assertEquals(1, (int) op(EgaisSalesService.class, "renewSaleEvents", "ids", List.of(event.getId())), "an event in error is renewed");
        assertEquals(0, (int) op(EgaisSalesService.class, "unDeleteSaleEvents", "ids", List.of(event.getId())),
                "a renewed event is not deleted any more");
    }

    @Test
    void unsealEventsAreDeletedOnceAndRenewedAfterAnError() {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final resto.db.EntityManager em = StoreRpc.entityManager();
        final EgaisUnsealEvent event = em.callTransacted(false, () -> {
            final EgaisUnsealEvent unseal = new EgaisUnsealEvent(Guid.next(), resto.replication.ServerInstance.getCurrent().getRmsDepartment(),
                    new Date(), EgaisUnsealEventStatus.ERROR, EgaisUnsealEventAction.values()[0], fsRarId, null, null, null,
                    "alc", null, java.math.BigDecimal.ONE, null, null);
            unseal.save();
            return unseal;
        });
        assertEquals(1, (int) op(EgaisUnsealService.class, "deleteUnsealEvents", "ids", List.of(event.getId(), event.getId())),
                "an id given twice counts once");
        assertEquals(0, (int) op(EgaisUnsealService.class, "deleteUnsealEvents", "ids", List.of(event.getId())), "an event is deleted once");
        assertEquals(1, (int) op(EgaisUnsealService.class, "renewUnsealEvents", "ids", List.of(event.getId())), "an event in error is renewed");
        assertEquals(0, (int) op(EgaisUnsealService.class, "unDeleteUnsealEvents", "ids", List.of(event.getId())),
                "a renewed event is not deleted any more");
        assertTrue(!(Boolean) op(EgaisUnsealService.class, "canBeCancelledNow", "fsRarId", fsRarId, "egaisAlcCode", "alc",
                "egaisMarkCode", null), "no automatic write-off is being updated for the connection");
    }

    @Test
    void salesJournalAndInventoryReport() {
        assertNotNull(op(EgaisDeclarationService.class, "buildAlcoholSalesReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(), "egaisDocumentsIds", Collections.<Guid>emptySet()));
        assertNotNull(op(EgaisInventoryService.class, "buildInventoryReport",
                "computeInternalBalances", true, "computeInternalMovement", true, "computeEgaisBalances", true,
                "fsRarId", StoreRpc.uniqueName("rar"), "departments", null, "dateFrom", daysAgo(1), "dateTo", new Date(),
                "iikoDocumentIds", null));
    }

    @Test
    void alcoholMarkingPluginListsStrongAlcoholInLitersAsLiquor() {
        final resto.db.EntityManager em = StoreRpc.entityManager();
        final resto.back.store.alcohol.AlcoholClass strong = em.callTransactedReadonly(() -> em.getAll(resto.back.store.alcohol.AlcoholClass.class)
                .stream().filter(alcoholClass -> alcoholClass.getAlcoholClassGroup().getType() == resto.back.store.alcohol.AlcoholType.STRONG)
                .findFirst().orElseThrow());
        final resto.back.store.MeasureUnit liter = em.callTransactedReadonly(() ->
                resto.back.store.MeasureUnitHelper.getSystemMeasureUnitStrict(resto.back.store.SystemMeasureUnit.LT));
        final resto.back.store.Product vodka = new resto.back.store.Product(Guid.next(), resto.back.store.ProductType.GOODS,
                StoreRpc.uniqueName("vodka"), liter, StoreRpc.uniqueName("N"));
        vodka.setAlcoholClass(strong);
        op(resto.back.store.ProductsService.class, "createProduct", "product", new resto.db.ByValue<>(vodka),
                "overrideFastCode", true, "overrideCode", true);
        final List<AlcoholMarkingPluginNomenclatureItemDto> items = op(AlcoholMarkingPluginService.class, "getNomenclature");
        final AlcoholMarkingPluginNomenclatureItemDto item = items.stream()
                .filter(dto -> dto.getRawProduct().getId().equals(vodka.getId())).findFirst().orElseThrow();
        assertEquals(AlcoholMarkingPluginAlcoholType.LIQUOR, item.getAlcoholType());
        assertEquals(vodka.getId(), item.getSaleProduct().getId());
    }
}
