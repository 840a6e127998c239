/*
 * Registers a listener with the entity manager that checks every created or updated invoice
 * document. The check requires all of the invoice's item stores to belong to one department, and
 * it throws a displayable error otherwise. init reads the manager through getEntityManager, so
 * setEntityManager has to be called before init.
 */
package resto.store;

import java.util.List;

import resto.DisplayableException;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.localization.generated.RestoServerErrors;

public class InvoiceValidator {

  public EntityManager entityManager;

  public EntityManager getEntityManager() {
    return entityManager;
  }

  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  /**
   * Items without a store are skipped. The first store's department becomes the reference, and any
   * later store whose department is a different object by reference (!=, not equals) raises the
   * error. For example, departments A, A, then B fail at B. The method returns the department, or
   * null when there are no items or no item has a store.
   */
  private static CorporatedEntity checkDepartmentForDocument(
      AbstractInvoiceDocument<? extends AbstractInvoiceItem> invoice) {
    List<? extends AbstractInvoiceItem> incomingInvoiceItems = invoice.getItems();
    CorporatedEntity invoiceDepartment = null;
    for (AbstractInvoiceItem incomingInvoiceItem : incomingInvoiceItems) {
      Store store = incomingInvoiceItem.getStore();
      if (store == null) {
        continue;
      }
      if (invoiceDepartment != null && store.getDepartment() != invoiceDepartment) {
        throw DisplayableException.error(RestoServerErrors.Invoice_cant_contain_stores_from_different_departments);
      }
      invoiceDepartment = store.getDepartment();
    }
    return invoiceDepartment;
  }

  public void init() {
    // Only onCreated and onUpdated do any work. The error from the check is not caught inside the
    // callback, so it leaves the callback.
    getEntityManager().addListener(AbstractInvoiceDocument.class, new ObjectEventListener<AbstractInvoiceDocument>() {
      @Override
      public void onUnloading(AbstractInvoiceDocument entity) {
      }

      @Override
      public void onUpdating(AbstractInvoiceDocument entity) {
      }

      @Override
      public void onUnloaded(AbstractInvoiceDocument entity) {
      }

      @Override
      public void onCreated(AbstractInvoiceDocument entity) {
        checkDepartmentForDocument(entity);
      }

      @Override
      public void onUpdated(AbstractInvoiceDocument entity) {
        checkDepartmentForDocument(entity);
      }

      @Override
      public void onDeleted(AbstractInvoiceDocument entity) {

      }
    });
  }
}
