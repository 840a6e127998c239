/*
 * Persisted stock write-off document: a WriteoffDocument variant stored under the discriminator
 * STOCK and mapped by field access. It adds no state of its own. The public constructor passes the
 * number, date, source store and target account to the base class, then locks automatic documents
 * against editing.
 */
package resto.back.store;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.db.ObsoleteFields;

/**
 * Акт списания остатков.
 */
@Entity
@Inheritance
@DiscriminatorValue("STOCK")
@Access(AccessType.FIELD)
@ObsoleteFields("session")
public class ProductStockWriteoffDocument extends WriteoffDocument {

    /**
     * Конструктор без аргументов для Hibernate.
     */
    public ProductStockWriteoffDocument() {}

    /**
     * Создаёт новый документ.
     *
     * @param documentNumber - номер документа
     * @param dateIncoming - дата документа
     * @param storeFrom - магазин, со склада которого идет списание
     * @param accountTo - счёт, на который списываются продукты
     */
    public ProductStockWriteoffDocument(@NotNull String documentNumber,
                                        @NotNull Date dateIncoming,
                                        @NotNull Store storeFrom,
                                        @NotNull Account accountTo) {
        super(documentNumber, dateIncoming, storeFrom, accountTo);
        // isAutomatic is consulted only after the base constructor has set up the document, and
        // automatic documents start read-only.
        if (isAutomatic()) {
            setEditable(false);
        }
    }
}
