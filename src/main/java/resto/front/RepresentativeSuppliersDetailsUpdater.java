/*
 * Keeps the details of stores' representative supplier users in step with their legal entity
 * (JurPerson). initialize() registers this object for CorporatedEntity changes and a StoreListener
 * for store creation and updates; both paths end in fillSupplierDetailsFromJurPersonAndStore. When
 * a node in the corporation tree changes, the code finds its legal entity and refreshes the
 * supplier of every non-deleted store whose department belongs to that entity. The fill step first
 * compares the supplier's fields with the source values. It writes only if something differs, and
 * it brackets all the writes between supplier.updating() and supplier.update().
 */
package resto.front;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.JurPerson;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

/**
 * Каждый раз, когда изменяются данные юрлица, данные поставщиков для заведений на которые завязаны юрлица
 * будут также обновлены
 */
public class RepresentativeSuppliersDetailsUpdater extends AbstractObjectEventListener<CorporatedEntity>
        implements ObjectEventListener<CorporatedEntity>, ServerComponent {

    @NotNull
    private final EntityManager entityManager;

    public RepresentativeSuppliersDetailsUpdater(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Neither listener receives events until this method has run.
     */
    @Override
    public void initialize() {
        entityManager.addListener(CorporatedEntity.class, this);
        entityManager.addListener(Store.class, new StoreListener());
    }

    @Override
    public void onUpdated(@NotNull CorporatedEntity nodeOfCorporationTree) {
        // A JurPerson node is used directly. Any other node looks up its enclosing JurPerson, so a
        // change to a department or another node below a legal entity also triggers a refresh.
        final JurPerson jurPerson = nodeOfCorporationTree instanceof JurPerson
                ? (JurPerson) nodeOfCorporationTree
                : nodeOfCorporationTree.getParentOfType(JurPerson.class);

        // A node with no legal entity above it has no suppliers to refresh.
        if (jurPerson == null) {
            return;
        }

        //достаем все заведения и обновляем тех поставщиков, которые для этих заведений и к юр.лицу которых принадлежат
        for (final Store store : entityManager.getAllNotDeletedCopy(Store.class)) {
            // All non-deleted stores are scanned. A store is skipped if it has no representative
            // supplier or if its department belongs to a different legal entity.
            final User supplier = store.getRepresentativeSupplier();

            if (supplier != null && jurPerson.equals(store.getDepartment().getParentOfType(JurPerson.class))) {
                fillSupplierDetailsFromJurPersonAndStore(supplier, jurPerson, store);
            }
        }
    }

    public static void fillSupplierDetailsFromJurPersonAndStore(
            @NotNull final User supplier, @NotNull final JurPerson jurPerson,
            @NotNull final Store store) {

        // The store's GLN is used unless it is blank (null, empty or only whitespace). For
        // example, if the store's GLN is "  " and the legal entity's GLN is set, the legal
        // entity's value is used.
        String gln = StringUtils.isBlank(store.getGln()) ? jurPerson.getGln() : store.getGln();

        // Objects.equal treats two nulls as equal, so a field that is null on both sides does not
        // count as a difference. Any single difference causes every field below to be rewritten,
        // not just the one that differs.
        if (!Objects.equal(supplier.getTaxpayerIdNumber(), jurPerson.getInn()) ||
                !Objects.equal(supplier.getAccountingReasonCode(), jurPerson.getAccountingReasonCode()) ||
                !Objects.equal(supplier.getGln(), gln) ||
                !Objects.equal(supplier.getAddress(), jurPerson.getAddress()) ||
                !Objects.equal(supplier.getPhone(), jurPerson.getPhone()) ||
                !Objects.equal(supplier.getBank(), jurPerson.getBank()) ||
                !Objects.equal(supplier.getBik(), jurPerson.getBik()) ||
                !Objects.equal(supplier.getSettlementAccount(), jurPerson.getSettlementAccount()) ||
                !Objects.equal(supplier.getCorrespondentAccount(), jurPerson.getCorrespondentAccount()) ||
                !Objects.equal(supplier.getBusinessClassificationCode(), jurPerson.getBusinessClassificationCode()) ||
                !Objects.equal(supplier.getEconomicActivityClassificationCode(),
                        jurPerson.getEconomicActivityClassificationCode()) ||
                !Objects.equal(supplier.getActualAddress(), store.getDepartment().getAddress()) ||
                !Objects.equal(supplier.getCompany(), jurPerson.getName()) ||
                !Objects.equal(supplier.getAccountingReasonCode(), store.getDepartment().getAccountingReasonCode()) ||
                !Objects.equal(supplier.getIban(), jurPerson.getIban()) ||
                !Objects.equal(supplier.getSwiftBic(), jurPerson.getSwiftBic()) ||
                !Objects.equal(supplier.getRegistrationNumber(), jurPerson.getRegistrationNumber()) ||
                !Objects.equal(supplier.getRegistrationNumber(), store.getDepartment().getRegistrationNumber())) {
            // All the setters run between this call and supplier.update(), so the whole set of
            // changes is bracketed as one update.
            supplier.updating();
            supplier.setTaxpayerIdNumber(jurPerson.getInn());

            //если у подразделения значение пустое, берём значение юрлица
            supplier.setAccountingReasonCode(Strings.isNullOrEmpty(store.getDepartment().getAccountingReasonCode())
                    ? jurPerson.getAccountingReasonCode()
                    : store.getDepartment().getAccountingReasonCode());

            supplier.setGln(gln);
            supplier.setLegalAddress(jurPerson.getAddress());
            supplier.setBank(jurPerson.getBank());
            supplier.setBik(jurPerson.getBik());
            supplier.setSettlementAccount(jurPerson.getSettlementAccount());
            supplier.setCorrespondentAccount(jurPerson.getCorrespondentAccount());
            supplier.setBusinessClassificationCode(jurPerson.getBusinessClassificationCode());
            supplier.setEconomicActivityClassificationCode(jurPerson.getEconomicActivityClassificationCode());
            // The actual address comes from the store's department, while the legal address above
            // comes from the legal entity.
            supplier.setActualAddress(store.getDepartment().getAddress());
            supplier.setCompany(jurPerson.getName());
            supplier.setIban(jurPerson.getIban());
            supplier.setSwiftBic(jurPerson.getSwiftBic());
            supplier.setPhone(jurPerson.getPhone());

            //если у подразделения значение пустое, берём значение юрлица
            supplier.setRegistrationNumber(Strings.isNullOrEmpty(store.getDepartment().getRegistrationNumber())
                    ? jurPerson.getRegistrationNumber()
                    : store.getDepartment().getRegistrationNumber());

            // Closes the change that supplier.updating() opened. It is reached only when the
            // comparison found a difference.
            supplier.update();
        }
    }

    /**
     * Refreshes only the store that was created or edited. This covers cases such as a store
     * getting a new representative supplier or being moved to another department.
     */
    private static class StoreListener extends AbstractObjectEventListener<Store> {
        @Override
        public void onCreated(@NotNull Store store) {
            updateDetailsForStoreSupplier(store);
        }

        @Override
        public void onUpdated(@NotNull Store store) {
            updateDetailsForStoreSupplier(store);
        }

        private static void updateDetailsForStoreSupplier(@NotNull final Store store) {
            final User supplier = store.getRepresentativeSupplier();
            // The legal entity is looked up from the store's department. If there is no supplier
            // or no legal entity, nothing is changed.
            final JurPerson jurPerson = store.getDepartment().getParentOfType(JurPerson.class);

            if (supplier != null && jurPerson != null) {
                fillSupplierDetailsFromJurPersonAndStore(supplier, jurPerson, store);
            }
        }
    }
}
