/*
 * Catalogues each kind of EGAIS document the program handles. Each constant binds a document to
 * the class its XML is turned into, the class of its line items, the properties used to find it by
 * number and date, a description and a supplier flag. Every constant goes through one constructor
 * chain: the short form passes nulls and false to the full form. The full form swaps any missing
 * number or date property for the shared defaults from AbstractExternalDocument. The getters then
 * hand these resolved values out, so callers can choose parsing and lookup behaviour from the type
 * alone.
 */
package resto.external.egais;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.AbstractExternalDocument;
import resto.external.ExternalDocumentTypeInfo;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.entities.EgaisQueryFormAItem;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoicesItem;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryOrganizationItem;
import resto.external.egais.model.entities.EgaisQueryProduct;
import resto.external.egais.model.entities.EgaisQueryProductItem;
import resto.external.egais.model.entities.EgaisQueryResendInvoice;
import resto.external.egais.model.entities.EgaisQueryResendInvoiceItem;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQueryItem;
import resto.external.egais.model.markinfo.EgaisMarkConfirm;
import resto.external.egais.model.markinfo.EgaisMarkConfirmItem;
import resto.external.egais.model.markinfo.EgaisMarkFix;
import resto.external.egais.model.markinfo.EgaisMarkFixItem;
import resto.external.egais.model.markinfo.EgaisMarkUnFix;
import resto.external.egais.model.markinfo.EgaisMarkUnFixItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealItem;
import resto.external.egais.model.sales.EgaisSalesDocument;
import resto.external.egais.model.sales.EgaisSalesDocumentItem;
import resto.external.egais.model.shop.EgaisShopIncoming;
import resto.external.egais.model.shop.EgaisShopIncomingItem;
import resto.external.egais.model.shop.EgaisShopTransfer;
import resto.external.egais.model.shop.EgaisShopTransferItem;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;

@DataClassEntityField
public enum EgaisDocumentTypes implements ExternalDocumentTypeInfo, EnumeratedAsString {
    /**
     * No number property is given here, so the constructor falls back to
     * AbstractExternalDocument.DOCUMENT_NUMBER, while the date comes from
     * EgaisAbstractInvoice.WB_DATE_PROPERTY. This and the outgoing invoice are the only constants
     * with hasSupplier set to true.
     */
    EGAIS_INCOMING_INVOICE(
        EgaisIncomingInvoice.class,
        EgaisIncomingInvoiceItem.class,
        null,
        EgaisAbstractInvoice.WB_DATE_PROPERTY,
        "Приходная накладная от поставщика",
        true
    ),
    /**
     * Unlike the incoming invoice, both the number and the date come from invoice-specific
     * properties, so neither default from AbstractExternalDocument is used.
     */
    EGAIS_OUTGOING_INVOICE(
        EgaisOutgoingInvoice.class,
        EgaisOutgoingInvoiceItem.class,
        EgaisOutgoingInvoice.WB_NUMBER,
        EgaisAbstractInvoice.WB_DATE_PROPERTY,
        "Возврат поставщику",
        true
    ),
    /**
     * Like every constant below it, this uses the three-argument constructor, so number and date
     * resolve to DOCUMENT_NUMBER and DATE_INCOMING and hasSupplier is false.
     */
    EGAIS_BALANCE(
        EgaisBalanceDocument.class,
        EgaisBalanceDocumentItem.class,
        "Получение остатков на любом из регистров"
    ),
    EGAIS_SHOP_INCOMING(
        EgaisShopIncoming.class,
        EgaisShopIncomingItem.class,
        "Акт постановки на баланс торгового зала напрямую"
    ),
    EGAIS_SHOP_TRANSFER(
        EgaisShopTransfer.class,
        EgaisShopTransferItem.class,
        "Передача в торговый зал или из торгового зала"
    ),
    EGAIS_SHOP_WRITEOFF(
        EgaisShopWriteoff.class,
        EgaisShopWriteoffItem.class,
        "Акт списания из торгового зала"
    ),
    EGAIS_SALES_DOCUMENT(
        EgaisSalesDocument.class,
        EgaisSalesDocumentItem.class,
        "Продажа чистых порций"
    ),
    EGAIS_REQUEST_REPEAL(
        EgaisRequestRepeal.class,
        EgaisRequestRepealItem.class,
        "Запрос на отмену документа"
    ),
    /**
     * Запросы к справочникам ЕГАИС
     */
    // справочник организаций
    EGAIS_QUERY_ORGANIZATION(
        EgaisQueryOrganization.class,
        EgaisQueryOrganizationItem.class,
        "Запрос к справочнику организаций ЕГАИС"
    ),

    EGAIS_QUERY_PRODUCT(
            EgaisQueryProduct.class,
            EgaisQueryProductItem.class,
            "Запрос к справочнику продуктов ЕГАИС"
    ),

    EGAIS_QUERY_FORM_A(
        EgaisQueryFormA.class,
        EgaisQueryFormAItem.class,
        "Запрос справки 1 ЕГАИС"
    ),

    // Необработанные накладные
    EGAIS_QUERY_NOT_ANSWERED_INVOICES(
        EgaisQueryNotAnsweredInvoices.class,
        EgaisQueryNotAnsweredInvoicesItem.class,
        "Запрос необработанных накладных ЕГАИС"
    ),

    // запрос на возврат данных по накладной
    EGAIS_QUERY_RESEND_INVOICE(
        EgaisQueryResendInvoice.class,
        EgaisQueryResendInvoiceItem.class,
        "Повторный запрос накладной ЕГАИС"
    ),

    // запрос остатков по акцизным маркам
    // Регистр 3
    EGAIS_MARK_BALANCE_QUERY(
        EgaisMarkBalanceQuery.class,
        EgaisMarkBalanceQueryItem.class,
        "Запрос остатков на регистре 3"
    ),

    // подтверждение акцизных марок с фронта
    EGAIS_MARK_CONFIRM(
        EgaisMarkConfirm.class,
        EgaisMarkConfirmItem.class,
        "Подтверждение марок на фронте"
    ),


    /**
     * Документы по маркам
     */
    // Акт фиксации имеющихся на складе штрихкодов в разрезе форм 2
    EGAIS_MARK_FIX(
        EgaisMarkFix.class,
        EgaisMarkFixItem.class,
        "Акт фиксации имеющихся на складе штрихкодов в разрезе форм 2"
    ),
    // Акт отмены фиксации имеющихся на складе штрихкодов в разрезе форм 2
    EGAIS_MARK_UNFIX(
        EgaisMarkUnFix.class,
        EgaisMarkUnFixItem.class,
        "Акт отмены фиксации имеющихся на складе штрихкодов в разрезе форм 2"
    );

    public static final int MAX_LENGTH = 30;
    /**
     * Класс, с помощью которого объекты этого типа преобразуются из XML структуры в документы ЕГАИС.
     */
    @NotNull
    @Transient
    private final Class<? extends EgaisAbstractDocument<?>> documentClass;
    /**
     * Класс документа позиций документа ЕГАИС
     */
    @NotNull
    @Transient
    private final Class<? extends EgaisAbstractDocumentItem> documentItemClass;
    /**
     * Свойство, по которому документ будет идентифицирован в системе.
     * Например, EgaisOutgoingInvoice.WB_NUMBER.
     */
    @NotNull
    @Transient
    private final ComparableProperty<String> documentNumberProperty;
    /**
     * Свойство, являющееся датой, по которой документ будет
     * идентифицирован в системе. Например, EgaisAbstractInvoice.WB_DATE_PROPERTY.
     */
    @NotNull
    @Transient
    private final ComparableProperty<Date> documentDateProperty;
    /**
     * Описание типа документа
     */
    @NotNull
    private final String description;
    /**
     * Содержит ли документ тег Supplier
     */
    @Transient
    private final boolean hasSupplier;

    /**
     * Short form for types with no number or date property of their own and no supplier tag. The
     * type parameters tie the item class to the document's item type, so passing a mismatched pair
     * of classes fails to compile.
     */
    private <TDoc extends EgaisAbstractDocument<TDocItem>, TDocItem extends EgaisAbstractDocumentItem> EgaisDocumentTypes(
        @NotNull final Class<TDoc> documentClass,
        @NotNull final Class<TDocItem> documentItemClass,
        @NotNull final String description
    ) {
        // Passing null rather than the defaults keeps the choice of fallback in one place, the
        // full constructor.
        this(documentClass, documentItemClass, null,
            null, description, false);
    }

    /**
     * Full form: the number and date properties may be null and are replaced with defaults, so
     * once construction finishes neither field is null.
     */
    private <TDoc extends EgaisAbstractDocument<TDocItem>, TDocItem extends EgaisAbstractDocumentItem> EgaisDocumentTypes(
        @NotNull final Class<TDoc> documentClass,
        @NotNull final Class<TDocItem> documentItemClass,
        @Nullable final ComparableProperty<String> documentNumberProperty,
        @Nullable final ComparableProperty<Date> documentDateProperty,
        @NotNull final String description,
        final boolean hasSupplier) {
        this.documentClass = documentClass;
        this.documentItemClass = documentItemClass;
        // Example: EGAIS_INCOMING_INVOICE passes null here and gets
        // AbstractExternalDocument.DOCUMENT_NUMBER, whereas EGAIS_OUTGOING_INVOICE keeps
        // EgaisOutgoingInvoice.WB_NUMBER.
        this.documentNumberProperty = (documentNumberProperty == null) ?
                AbstractExternalDocument.DOCUMENT_NUMBER : documentNumberProperty;
        // Only the two invoice types supply a date property; every other constant ends up with
        // AbstractExternalDocument.DATE_INCOMING.
        this.documentDateProperty = (documentDateProperty == null) ?
                AbstractExternalDocument.DATE_INCOMING : documentDateProperty;
        this.description = description;
        this.hasSupplier = hasSupplier;
    }

    /**
     * Returns the class the document's XML is mapped into. The requireNonNull guard cannot fire
     * for the constants shown, since each one passes a class literal.
     */
    @NotNull
    public Class<? extends EgaisAbstractDocument<?>> getDocumentClass() {
        // ConstantConditions is suppressed because the inspection sees a @NotNull field being
        // null-checked.
        @SuppressWarnings("ConstantConditions")
        @NotNull
        final Class<? extends EgaisAbstractDocument<?>> result = Objects.requireNonNull(documentClass, "Not implemented");
        return result;
    }

    /**
     * Same guarded pattern as getDocumentClass, returning the item class paired with the document
     * class at construction; the generic constructor guarantees the two belong together.
     */
    @Override
    @NotNull
    public Class<? extends EgaisAbstractDocumentItem> getDocumentItemClass() {
        @SuppressWarnings("ConstantConditions")
        @NotNull
        final Class<? extends EgaisAbstractDocumentItem> result = Objects.requireNonNull(documentItemClass, "Not implemented");
        return result;
    }

    /**
     * Never null in practice, because the constructor substitutes DOCUMENT_NUMBER whenever no
     * number property is given. For example, this returns WB_NUMBER only for
     * EGAIS_OUTGOING_INVOICE.
     */
    @Override
    @NotNull
    public ComparableProperty<String> getDocumentNumberProperty() {
        @NotNull final ComparableProperty<String> result =
            Objects.requireNonNull(documentNumberProperty, "Not implemented");
        return result;
    }

    /**
     * Returns the date property resolved at construction: WB_DATE_PROPERTY for both invoice types
     * and DATE_INCOMING for every other constant.
     */
    @Override
    @NotNull
    public ComparableProperty<Date> getDocumentDateProperty() {
        @NotNull final ComparableProperty<Date> result =
            Objects.requireNonNull(documentDateProperty, "Not implemented");
        return result;
    }

    /**
     * True only for EGAIS_INCOMING_INVOICE and EGAIS_OUTGOING_INVOICE, the two constants built
     * with the six-argument constructor and an explicit true. This matches the field's note that
     * such documents contain a Supplier tag.
     */
    public boolean hasSupplier() {
        return hasSupplier;
    }
}
