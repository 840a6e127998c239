/*
 * Persists a consolidated VAT invoice whose lines are ConsolidatedVatInvoiceItem, cached as a root
 * loaded by LoadedDocuments.Loader. It adds no fields of its own and lists invoiceType among its
 * obsolete fields.
 */
package resto.back.vatinvoice.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;

/**
 * Сводная НД
 */
@Entity
@Access(value = AccessType.FIELD)
@ObsoleteFields({"invoiceType"})
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
public class VatInvoice extends AbstractVatInvoice<ConsolidatedVatInvoiceItem> {
  /**
   * Служебный конструктор
   */
  @ConstructorWithoutArgs
  protected VatInvoice() {
  }

  // Builds the invoice only from the fields common to every invoice, passing all of them straight
  // to the base constructor.
  public VatInvoice(
          @NotNull Guid id,
          @NotNull String documentNumber,
          @NotNull Date dateIncoming,
          @NotNull Guid customerId,
          @NotNull DepartmentEntity department) {
    super(id, documentNumber, dateIncoming, customerId, department);
  }
}
