/*
 * Job tests of the EGAIS event and report services over the RPC servlet: sale events and unseal events
 * (as the front sales processing stores them) listed, deleted and renewed, the mark state feed, the
 * alcohol sales journal, the inventory report and the nomenclature of the alcohol marking plugin.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.db.Guid;
import resto.back.store.alcohol.AlcoholMarkingPluginAlcoholType;
import resto.external.egais.marktable.EgaisMarkStateUpdate;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.journal.AlcoholJournal;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;
import resto.external.egais.model.shop.EgaisShopWriteoffType;
import resto.external.egais.model.transaction.EgaisTransactionPartKey;
import resto.external.egais.model.settings.AlcoholMarkingPluginNomenclatureItemDto;
import resto.external.egais.model.markinfo.EgaisSaleEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEventAction;
import resto.external.egais.model.markinfo.EgaisUnsealEventStatus;
import resto.external.egais.model.markinfo.EgaisSaleEventItem;
import resto.external.egais.model.markinfo.EgaisSaleEventStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.op;

/**
 * Every operation goes through StoreRpc.op, which takes the service class, the operation name and
 * then parameter names each followed by its value. Each test makes its own FSRAR id with
 * StoreRpc.uniqueName, so rows that other tests left on the shared server never enter the lists or
 * counts checked here.
 */
class EgaisQueriesTest {

    @Test
    void unsealEventsAndMarkStatesOfAConnectionWithoutMarks() {
        // Nothing was ever stored under this new id, so the unseal list for the last day must be
        // empty.
        final String fsRarId = StoreRpc.uniqueName("rar");
        final List<?> unseals = op(EgaisUnsealService.class, "getUnsealEvents",
                "fsRarId", List.of(fsRarId), "dateFrom", daysAgo(1), "dateTo", new Date());
        assertTrue(unseals.isEmpty());
        // knownRevision -1 stands for a client holding no revision yet, the case in which the
        // answer must be a full update rather than a delta.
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
        // The event and its item are saved in one transaction, and the event is returned so its id
        // can be used after the transaction ends. Status ERROR is chosen because the later
        // renewSaleEvents call only reports a renewal for an event in error. The item refers to
        // its event through saleEvent.getId() and to the product through getStrict on this
        // transaction's manager.
        final EgaisSaleEvent event = em.callTransacted(false, () -> {
            final EgaisSaleEvent saleEvent = new EgaisSaleEvent(Guid.next(), EgaisSaleEventStatus.ERROR,
                    resto.replication.ServerInstance.getCurrent().getRmsDepartment(), date, fsRarId, null, "1", "1", "1");
            saleEvent.save();
            new EgaisSaleEventItem(Guid.next(), EgaisSaleEventStatus.ERROR, date, saleEvent.getId(), fsRarId, "mark",
                    "4600000000000", java.math.BigDecimal.TEN, null, null, em.getStrict(resto.back.store.Product.class, product.getId())).save();
            return saleEvent;
        });
        Map<?, ?> sales = Map.of();
        // Polls at most 20 times with 500 ms between tries, so it gives up after about 10 seconds
        // and stops as soon as the map is non-empty. dateTo lies 60 000 ms after the current time,
        // so the event dated at creation falls inside the range.
        for (int attempt = 0; attempt < 20 && sales.isEmpty(); attempt++) {
            // the events reach the database with the next flush
            Thread.sleep(500);
            sales = op(EgaisSalesService.class, "getSaleEvents", "fsRarIds", List.of(fsRarId), "dateFrom", daysAgo(1),
                    "dateTo", new Date(System.currentTimeMillis() + 60_000L));
        }
        assertEquals(1, sales.size(), "the event with its item");
        // The map is keyed by events; mapping the keys to ids and comparing with a one-element
        // list proves the event came back exactly once and is the one created above.
        assertEquals(List.of(event.getId()), sales.keySet().stream().map(key -> ((EgaisSaleEvent) key).getId()).collect(java.util.stream.Collectors.toList()));
        // The four calls depend on their order. The first delete counts 1 and the second counts 0
        // because the row is already deleted. Renewing then counts 1 because the status is still
        // ERROR. Undeleting afterwards counts 0, which shows that renewing already cleared the
        // deleted state.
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
            // values()[0] takes whichever action comes first, since nothing below depends on the
            // action. "alc" is the alcohol code that canBeCancelledNow looks up at the end, and
            // the amount is one.
            final EgaisUnsealEvent unseal = new EgaisUnsealEvent(Guid.next(), resto.replication.ServerInstance.getCurrent().getRmsDepartment(),
                    new Date(), EgaisUnsealEventStatus.ERROR, EgaisUnsealEventAction.values()[0], fsRarId, null, null, null,
                    "alc", null, java.math.BigDecimal.ONE, null, null);
            unseal.save();
            return unseal;
        });
        // The same id is passed twice; a result of 1 rather than 2 shows that the count is taken
        // over distinct rows.
        assertEquals(1, (int) op(EgaisUnsealService.class, "deleteUnsealEvents", "ids", List.of(event.getId(), event.getId())),
                "an id given twice counts once");
        assertEquals(0, (int) op(EgaisUnsealService.class, "deleteUnsealEvents", "ids", List.of(event.getId())), "an event is deleted once");
        assertEquals(1, (int) op(EgaisUnsealService.class, "renewUnsealEvents", "ids", List.of(event.getId())), "an event in error is renewed");
        assertEquals(0, (int) op(EgaisUnsealService.class, "unDeleteUnsealEvents", "ids", List.of(event.getId())),
                "a renewed event is not deleted any more");
        // The mark code is null, so the question is asked for the alcohol code alone, and the
        // answer must be false.
        assertTrue(!(Boolean) op(EgaisUnsealService.class, "canBeCancelledNow", "fsRarId", fsRarId, "egaisAlcCode", "alc",
                "egaisMarkCode", null), "no automatic write-off is being updated for the connection");
    }

    @Test
    void salesJournalAndInventoryReport() {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final String alcCode = StoreRpc.uniqueName("alc");
        // The alcohol code is unique to this run, so the journal line and the report key can only
        // come from the documents made here. The product has capacity 0.5 and strength 40.
        final EgaisProductInfo vodka = new EgaisProductInfo(null, true, null, "Vodka", "Vodka", alcCode,
                new BigDecimal("0.5"), new BigDecimal("40"), new resto.external.egais.model.EgaisOrganizationInfo(StoreRpc.uniqueName("producer"),
                null, null, "Distillery", "Distillery", "7700000000", "770001001", null, null, null, null), null, "200");
        final resto.db.EntityManager em = StoreRpc.entityManager();
        final Date now = new Date();
        // a write-off EGAIS has processed and the balance EGAIS replied with, as the UTM exchange stores them
        final EgaisShopWriteoff writeoff = em.callTransacted(false, () -> {
            // The write-off sells 3 units of the product. The balance lists 6 and 3 under forms
            // FA-1 and FB-1, and the report below must take 6 as the balance figure for that key.
            final EgaisShopWriteoff sale = new EgaisShopWriteoff(Guid.next(), EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
                    EgaisRegister.SHOP, EgaisShopWriteoffType.SALES, false, fsRarId, null);
            sale.setDateIncoming(now);
            final EgaisShopWriteoffItem item = new EgaisShopWriteoffItem(Guid.next(), 1, vodka, null, null, null, null, null);
            item.setAmount(new BigDecimal("3"));
            sale.getItems().add(item);
            sale.save();
            final EgaisBalanceDocument balance = new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.STORE, false, fsRarId, null);
            balance.setDateIncoming(now);
            balance.setDateProcessedByEgais(now);
            balance.setBalanceStatus(EgaisBalanceDocumentStatus.REPLY_RECEIVED);
            balance.getItems().add(new EgaisBalanceDocumentItem(Guid.next(), 1, vodka, new BigDecimal("6"), new BigDecimal("3"), "FA-1", "FB-1"));
            balance.save();
            return sale;
        });

        // the journal reads the documents from the database, which they reach with the next flush
        final AlcoholJournal journal = StoreRpc.eventually(() -> op(EgaisDeclarationService.class, "buildAlcoholSalesReport",
                "dateFrom", daysAgo(1), "dateTo", new Date(System.currentTimeMillis() + 60_000L), "egaisDocumentsIds", Set.of(writeoff.getId())),
                answer -> !((AlcoholJournal) answer).getItems().isEmpty());
        assertEquals(1, journal.getItems().size(), "one line of the chosen write-off's item");
        // compareTo is used because BigDecimal.equals also compares scale; for example, 3 and
        // 3.000 are not equal but compare as 0.
        assertEquals(0, new BigDecimal("3").compareTo(journal.getItems().get(0).getAmount()));
        assertEquals(alcCode, journal.getItems().get(0).getEgaisProduct().getAlcCode());
        assertEquals(fsRarId, journal.getItems().get(0).getFsRarId());

        // All three computations are switched on for this FSRAR id. Departments and document ids
        // are left null.
        final EgaisInventoryReport report = op(EgaisInventoryService.class, "buildInventoryReport",
                "computeInternalBalances", true, "computeInternalMovement", true, "computeEgaisBalances", true,
                "fsRarId", fsRarId, "departments", null, "dateFrom", daysAgo(1), "dateTo", new Date(),
                "iikoDocumentIds", null);
        // The store balance is keyed by FSRAR id, then by (FSRAR id, alcohol code, form A, form
        // B). Here that gives (fsRarId, alcCode, "FA-1", "FB-1") mapped to 6, the first amount of
        // the balance item.
        assertEquals(Map.of(new EgaisTransactionPartKey(fsRarId, alcCode, "FA-1", "FB-1"), new BigDecimal("6")),
                report.getEgaisLastBalanceStore().get(fsRarId), "the last balance EGAIS replied with, by alcohol code and forms");
        // Only a STORE balance was saved, so the shop map for the id must be an empty map and not
        // null, since the assertion compares it with Map.of().
        assertEquals(Map.of(), report.getEgaisLastBalanceShop().get(fsRarId), "no shop balance was replied");
        assertTrue(report.getInternalStartBalanceInMeasureUnits().isEmpty(), "no department's connection has the FSRAR id");
    }

    @Test
    void alcoholMarkingPluginListsStrongAlcoholInLitersAsLiquor() {
        final resto.db.EntityManager em = StoreRpc.entityManager();
        // Takes the first alcohol class whose group is of type STRONG; orElseThrow makes the test
        // fail if the server has none.
        final resto.back.store.alcohol.AlcoholClass strong = em.callTransactedReadonly(() -> em.getAll(resto.back.store.alcohol.AlcoholClass.class)
                .stream().filter(alcoholClass -> alcoholClass.getAlcoholClassGroup().getType() == resto.back.store.alcohol.AlcoholType.STRONG)
                .findFirst().orElseThrow());
        // Looks up the system liter unit; the product below is measured in it.
        final resto.back.store.MeasureUnit liter = em.callTransactedReadonly(() ->
                resto.back.store.MeasureUnitHelper.getSystemMeasureUnitStrict(resto.back.store.SystemMeasureUnit.LT));
        // A goods product in liters with the strong class is the combination the test name says
        // the plugin lists as liquor.
        final resto.back.store.Product vodka = new resto.back.store.Product(Guid.next(), resto.back.store.ProductType.GOODS,
                StoreRpc.uniqueName("vodka"), liter, StoreRpc.uniqueName("N"));
        vodka.setAlcoholClass(strong);
        // The product is passed wrapped in ByValue, and both override flags are set for its codes.
        op(resto.back.store.ProductsService.class, "createProduct", "product", new resto.db.ByValue<>(vodka),
                "overrideFastCode", true, "overrideCode", true);
        final List<AlcoholMarkingPluginNomenclatureItemDto> items = op(AlcoholMarkingPluginService.class, "getNomenclature");
        // Finds the new product among the whole nomenclature by the id of its raw product;
        // orElseThrow fails the test if the product is not listed.
        final AlcoholMarkingPluginNomenclatureItemDto item = items.stream()
                .filter(dto -> dto.getRawProduct().getId().equals(vodka.getId())).findFirst().orElseThrow();
        assertEquals(AlcoholMarkingPluginAlcoholType.LIQUOR, item.getAlcoholType());
        // The sale product must be the same product as the raw one.
        assertEquals(vodka.getId(), item.getSaleProduct().getId());
    }
}
