/*
 * Describes the extra columns a document list can show. Each field renders a text value from a
 * list record and is tied to the document classes it applies to. Callers pick the fields for a
 * document type through getApplicableFields, which asks each constant's isApplicableFor to test
 * its class set against the type's document class. They then call format on each record. format
 * returns null when the record is not the subtype that field reads. Each constant's class set is
 * fixed when it is built and is only read afterwards.
 */
package resto.transfer.sync;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentType;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.WriteoffDocumentListRecord;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.localization.enums.LocalizableName;

public enum DocumentViewField implements LocalizableName {
    /**
     * Joins the source store, the target store and the record's store list, in that order, into
     * one comma-separated string of localized names. For example, from A, to B and info [C] gives
     * "A, B, C". Repeated stores are not removed. The result is null for records that are not
     * accounting records, or when no store is set.
     */
    STORE("Склад", AbstractStoreDocument.class) {
        @Override
        public String format(AbstractDocumentListRecord documentRecord) {
            if (documentRecord instanceof AccountingDocumentListRecord) {
                AccountingDocumentListRecord accountingDocumentListRecord = (AccountingDocumentListRecord) documentRecord;
                List<resto.back.store.Store> stores = Lists.newArrayList();
                resto.back.store.Store storeFrom = accountingDocumentListRecord.getStoreFrom();
                if (storeFrom != null)
                    stores.add(storeFrom);
                Store storeTo = accountingDocumentListRecord.getStoreTo();
                if (storeTo != null)
                    stores.add(storeTo);
                List<resto.back.store.Store> storeInfo = accountingDocumentListRecord.getStoreInfo();
                if (storeInfo != null)
                    stores.addAll(storeInfo);
                if (!stores.isEmpty()) {
                    // The notNull filter drops null elements inside the store-info list, because
                    // only storeFrom and storeTo were null-checked one by one. If every element is
                    // null, the join gives an empty string rather than null.
                    return Joiner.on(", ").join(Iterables.transform(Iterables.filter(stores, Predicates.notNull()), LocalizableNamePersistedEntity.FUNCTION_NAME));
                }
            }
            return null;
        }
    },
    /**
     * Applies to sales documents and returned invoices, and reads the revenue account from
     * outgoing-document records.
     */
    REVENUE_ACCOUNT("Счёт выручки", SalesDocument.class, ReturnedInvoice.class) {
        @Override
        public String format(AbstractDocumentListRecord documentRecord) {
            if (documentRecord instanceof OutgoingDocumentListRecord) {
                Account revenueAccount = ((OutgoingDocumentListRecord) documentRecord).getRevenueAccount();
                return revenueAccount.getName();
            }
            return null;
        }
    },
    /**
     * Applies to write-off documents and renders the account the goods are written off to.
     */
    WRITEOFF_ACCOUNT("Счёт списания", WriteoffDocument.class) {
        @Override
        public String format(AbstractDocumentListRecord documentRecord) {
            if (documentRecord instanceof WriteoffDocumentListRecord) {
                Account accountTo = ((WriteoffDocumentListRecord) documentRecord).getAccountTo();
                return accountTo.getName();
            }
            return null;
        }
    },
    /**
     * Renders the counteragent's name, and yields null when the record has no counteragent.
     */
    SUPPLIER("Поставщик", AbstractInvoiceDocument.class) {
        @Override
        public String format(AbstractDocumentListRecord documentRecord) {
            if (documentRecord instanceof AccountingDocumentListRecord) {
                User counteragent = ((AccountingDocumentListRecord) documentRecord).getCounteragent();
                return counteragent != null ? counteragent.getName() : null;
            }
            return null;
        }
    };

    /**
     * Document classes this field is shown for, possibly base classes. They are matched by
     * assignability, so a base class covers all of its subclasses.
     */
    private final Set<Class<?>> classes;

    DocumentViewField(String name, Class<?> ... classes) {
        // The same class given twice in the varargs collapses to one set entry.
        this.classes = Sets.newHashSet(classes);
    }

    /**
     * Null means there is nothing to show for this record.
     */
    @Nullable
    public abstract String format(AbstractDocumentListRecord documentRecord);

    /**
     * True when the type's document class equals or extends any registered class. For example, a
     * subclass of AbstractInvoiceDocument matches SUPPLIER.
     */
    public boolean isApplicableFor(DocumentType type) {
        Class<?> docClass = type.getDocumentClass();
        for (Class<?> cls : classes)
            if (cls.isAssignableFrom(docClass))
                return true;
        return false;
    }

    public static Iterable<DocumentViewField> getApplicableFields(DocumentType documentType) {
        Iterable<DocumentViewField> fields = Lists.newArrayList(values());
        // The filtered result is a lazy view, so the predicate runs again on each iteration.
        return Iterables.filter(fields, field -> field.isApplicableFor(documentType));
    }
}
