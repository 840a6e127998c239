/*
 * Keeps common stop-list amounts in line with store balances when front-balance auto update is
 * enabled on a non-chain server. On startup, and on any commit touching a store accounting
 * transaction, it recomputes balances for products sold through the front. It writes those
 * balances through StopListService.setCommonAmount as S_UPDATER items. Because these are common
 * amounts, initialize switches group mode off first, and updateFrontBalancesUnsafe refuses to run
 * if both settings are on.
 */
package resto.frontnet.stopList;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.Store;
import resto.back.store.dao.AssemblyChartDao;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.TransactionCommitListener;
import resto.front.CafeSetup;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

public class StopListUpdater implements ServerComponent, TransactionCommitListener<CachedEntity> {

    private final AsyncEntityManager entityManager;
    private final RestoProperties restoProperties;

    public StopListUpdater(AsyncEntityManager entityManager, RestoProperties restoProperties) {
        this.entityManager = entityManager;
        this.restoProperties = restoProperties;
    }

    @Override
    public void initialize() {
        // Auto update writes only common amounts, so group mode is turned off and its items are
        // dropped before any balances are written.
        if (restoProperties.isFrontBalancesAutoUpdate() && StopListService.isUseStopListForGroup()) {
            CafeSetup.getCafe().setUseStopListForGroup(false);
            StopListService.onUseStopListForGroupChanged(false);
        }

        // обновлять стоп-листы
        if(!ServerInstance.isChain() && restoProperties.isFrontBalancesAutoUpdate()) {
            // A startup recompute is done only when at least one store exists.
            if (!entityManager.getAllNotDeletedCopy(Store.class).isEmpty()) {
                // проапдейтим при старте сервера
                updateFrontBalancesUnsafe();
            }
            // The commit listener is registered only on non-chain servers with auto update on.
            entityManager.addBeforeTransactionCommitListener(this);
        }
    }

    @Override
    public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
        // Transactions dated on or before the start of the current operation day count. A
        // transaction dated tomorrow is ignored.
        Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        // Scans created, changed (the backup keys) and deleted entities alike. Any accounting
        // transaction with a store side on either end triggers one full recompute per commit,
        // however many transactions match.
        boolean storeChange = Stream.of(created, backup.keySet(), deleted).flatMap(Collection::stream)
                .filter(entity -> entity instanceof AccountingTransaction)
                .map(entity -> (AccountingTransaction) entity)
                .filter(at -> DateUtils.isBeforeOrEqual(DateUtils.toStartOfTheDay(at.getDate()), today))
                .filter(at -> at.getType().getFromPartType().isStoreTransaction() || at.getType().getToPartType().isStoreTransaction())
                .findAny().isPresent();
        if (storeChange) {
            updateFrontBalances();
        }
    }

    // обновить остатки фронта
    private void updateFrontBalances() {
        RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        // Skips the work before the runtime has started and on chain servers.
        if (!runtimeManager.isStarted() || ServerInstance.isChain()) {
            return;
        }
        if (!restoProperties.isFrontBalancesAutoUpdate()) {
            return;
        }

        updateFrontBalancesUnsafe();
    }

    private void updateFrontBalancesInsideRestoExecutor() {
        entityManager.runTransacted(this::updateFrontBalances);
    }

    //устанавливаем остатки
    private void updateFrontBalancesUnsafe() {
        // Guards against writing common amounts while stop lists are kept per group. A
        // RestoException is thrown instead.
        if (restoProperties.isFrontBalancesAutoUpdate() && StopListService.isUseStopListForGroup()) {
            throw RestoException.format("Can't set common balance when 'front-balances-auto-update' = 'true' and stop lists used for groups. " +
                    "Please set 'front-balances-auto-update' = 'false' in 'resto.properties' and restart rms server.");
        }

        // Все остатки проводим на то время на которое попадает весь день фронтовой правки и учета
        Date date = DateUtils.toDate(LocalDate.now(), LocalTime.of(23, 59, 59, 500));

        // продукты, продаваемые через фронт
        AssemblyChartDao chartDao = RestoServiceLocator.get(AssemblyChartDao.class);
        final DepartmentEntity department = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        // A product is selected when it is included in this department's menu and has either no
        // assembly chart at the date or a DIRECT write-off strategy. All other products are
        // excluded.
        Collection<Product> sellingProducts = Collections2.filter(entityManager.getAllNotDeletedCopy(Product.class), product -> {
            // это продукты, за которые надо получать деньги
            if (product.isIncludedInMenu(department)) {
                AssemblyChart chart = chartDao.getByDate(product, date);
                // без техкарты или с прямым списанием
                return chart == null || chart.getWriteoffStrategy() == ProductWriteoffStrategy.DIRECT;
            }
            return false;
        });

        // получить остатки продуктов
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Balances come from the grouped transaction totals at the date, restricted to the selling
        // products.
        AmountMap<Product, BigDecimal> productBalances = AmountMap.newInstance(transactionsDao.getTotalGroupedAmount(date).getAmounts(sellingProducts));
        for (Product product : sellingProducts) {
            // Each balance is written with a null size as a common amount. setAmount skips
            // products whose stored total already matches.
            StopListService.setCommonAmount(product.getId(), null, productBalances.getAmount(product), StopListItemType.S_UPDATER);
        }
    }
}
