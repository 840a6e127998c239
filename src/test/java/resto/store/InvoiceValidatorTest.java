/*
 * The department check of invoices (InvoiceValidator, registered with the in-memory entity manager when the context is
 * built): an incoming invoice without a store of its own, saved through documents.saveOrUpdateDocument, whose
 * items go to stores of two departments is refused and not stored; one whose items go to two stores of one
 * department is saved.
 */
package resto.store;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Department;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.uniqueName;

class InvoiceValidatorTest {

    @Test
    void invoiceWithStoresOfTwoDepartmentsIsRefused() {
        final EntityManager em = entityManager();
        final Store store = someStore();
        final Product product = newGoods("validator-goods");
        final Store sameDepartment = em.callTransactedReadonly(() -> em.getAll(Store.class).stream()
                .filter(other -> !other.isDeleted() && other != store && other.getDepartment() == store.getDepartment())
                .findFirst().orElseThrow(() -> new AssertionError("No second store of the department")));
        final Store otherDepartment = em.callTransacted(false, () -> {
            final Department department = new Department(Guid.next(), uniqueName("validator department"), store.getDepartment().getParent());
            department.save();
            return new Store(Guid.next(), uniqueName("V"), uniqueName("validator store"), "", department);
        });
        try {
            final IncomingInvoice refused = invoice(product, store, otherDepartment);
            final ServiceResult result = callOp(DocumentService.class, "saveOrUpdateDocument", "document", refused);
            assertFalse(result.isSuccess());
            final String message = LocalizationUtil.getMessage(RestoServerErrors.Invoice_cant_contain_stores_from_different_departments);
            assertTrue(result.getErrorString().contains(message), result.getErrorString());
            assertNull(em.callTransactedReadonly(() -> em.get(IncomingInvoice.class, refused.getId())));

            assertTrue(DocumentServiceTest.save(invoice(product, store, sameDepartment), DocumentStatus.NEW).isValid());
        } finally {
            // removed, so that the tests taking the first department of the server find its own department
            em.callTransacted(false, () -> {
                final Store stored = em.getStrict(Store.class, otherDepartment.getId());
                final CorporatedEntity department = stored.getDepartment();
                stored.delete();
                department.delete();
                return null;
            });
            assertNull(em.callTransactedReadonly(() -> em.get(Department.class, otherDepartment.getDepartment().getId())));
        }
    }

    /** A new incoming invoice with one item to each store (and so no store of the whole invoice). */
    private static IncomingInvoice invoice(Product product, Store first, Store second) {
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(product, first, "1", "10");
        invoice.setDefaultStore(null);
        invoice.addItem(new IncomingInvoiceItem(invoice, 2, product, second, dec("10"), dec("2"), dec("20"),
                product.getMainUnit(), product.getMainUnit()));
        invoice.setStatus(DocumentStatus.NEW);
        return invoice;
    }
}
