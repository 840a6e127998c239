/*
 * Lists every kind of document the back office handles. Each kind is bound to its entity and item
 * classes, display strings, an optional licensed regional feature, a record builder or a numbers
 * loader, and the accounting transaction types it produces. Each constant's constructor merges the
 * manual and automatic payment types ahead of its other transaction types into one read-only list,
 * and caches whether the constant carries @Deprecated. Once all constants exist, the static
 * initializer derives two shared read-only tables from them: the set of non-obsolete types and a
 * reverse map from transaction type to document type. The static queries then filter these by
 * license or by document class, and the sorted variant orders them with the grouped, localized
 * comparator.
 */
package resto.back.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.IncomingCashOrder;
import resto.back.accounting.OutgoingCashOrder;
import resto.back.accounting.TransactionType;
import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.back.documents.services.IncomingServiceDocumentRecordBuilder;
import resto.back.documents.stub.StubDocument;
import resto.back.documents.stub.StubDocumentItem;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollDocumentListRecordBuilder;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.IncomingScheduledPaymentOrderStubDocument;
import resto.back.payments.schedule.OutgoingScheduledPaymentOrderStubDocument;
import resto.back.payments.schedule.ScheduledIncomingStubDocument;
import resto.back.payments.schedule.ScheduledPaymentStubDocument;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.store.CostDocumentRecordBuilder;
import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.DisassembleDocument;
import resto.back.store.DisassembleDocumentItem;
import resto.back.store.DocumentRecordBuilder;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.InventoryDocumentRecordBuilder;
import resto.back.store.OutgoingDocumentRecordBuilder;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductReplacementDocument;
import resto.back.store.ProductReplacementItem;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.SalesDocumentRecordBuilder;
import resto.back.store.TransformationDocument;
import resto.back.store.TransformationDocumentItem;
import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.production.ConsolidatedOrderDocument;
import resto.chain.production.ConsolidatedOrderItem;
import resto.chain.production.PreparedRegisterDocument;
import resto.chain.production.PreparedRegisterItem;
import resto.chain.production.ProductionOrderDocument;
import resto.chain.production.ProductionOrderItem;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.external.ExternalDocumentNumbersLoader;
import resto.external.egais.model.balance.EgaisBalanceStubDocument;
import resto.external.egais.model.entities.EgaisQueryFormAStubDocument;
import resto.external.egais.model.entities.EgaisQueryOrganizationStubDocument;
import resto.external.egais.model.entities.EgaisQueryProductStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkFixStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkUnFixStubDocument;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStubDocument;
import resto.external.egais.model.shop.EgaisRequestRepealStubDocument;
import resto.external.egais.model.shop.EgaisSalesDocumentStub;
import resto.external.egais.model.shop.EgaisShopIncomingStubDocument;
import resto.external.egais.model.shop.EgaisShopTransferStubDocument;
import resto.external.egais.model.shop.EgaisShopWriteoffStubDocument;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;

/**
 * Each constant passes its arguments in this order: document class, item class, name, short name,
 * regional feature, record builder, numbers loader, manual payment type, automatic payment type,
 * then the remaining transaction types. The payment helper calls keep that order identical for
 * every constant, even where a slot is empty.
 */
@DataClassEntityField
public enum DocumentType implements LocalizableName, LocalizableShortName, WithEnumDbString {

    /**
     * Fills all three transaction slots, so the merged list is INVOICE_PAYMENT,
     * INVOICE_PAYMENT_AUTO, INVOICE, NDS_INCOMING, in that order. Each of these four resolves back
     * to this type through fromTransactionType unless a later constant also lists it.
     */
    INCOMING_INVOICE(
            IncomingInvoice.class,
            IncomingInvoiceItem.class,
            "Приходная накладная",
            "п/н",
            null,
            new IncomingInvoiceDocumentRecordBuilder(),
            null,
            manualPaymentTransactionTypes(TransactionType.INVOICE_PAYMENT),
            autoPaymentTransactionTypes(TransactionType.INVOICE_PAYMENT_AUTO),
            transactionTypes(TransactionType.INVOICE, TransactionType.NDS_INCOMING)
    ),
    /**
     * Has no payment types, so getPaymentTransactionTypesStrict throws for it. Only
     * INVENTORY_CORRECTION and PENALTY map back here.
     */
    INCOMING_INVENTORY(
            IncomingInventory.class,
            IncomingInventoryItem.class,
            "Инвентаризация",
            "инв",
            null,
            new InventoryDocumentRecordBuilder(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.INVENTORY_CORRECTION, TransactionType.PENALTY)
    ),
    /**
     * Both payment slots are set, so the strict payment list is INCOMING_SERVICE_PAYMENT,
     * INCOMING_SERVICE_PAYMENT_AUTO, IMPORTED_BANK_STATEMENT.
     */
    INCOMING_SERVICE(
            IncomingService.class,
            IncomingServiceItem.class,
            "Акт приема услуг",
            "в/с",
            null,
            new IncomingServiceDocumentRecordBuilder(),
            null,
            manualPaymentTransactionTypes(TransactionType.INCOMING_SERVICE_PAYMENT),
            autoPaymentTransactionTypes(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO),
            transactionTypes(TransactionType.INCOMING_SERVICE)
    ),
    /**
     * Only a manual payment type is given, so the strict payment list is OUTGOING_SERVICE_PAYMENT
     * followed by IMPORTED_BANK_STATEMENT. DISCOUNT is also listed by later constants, so the
     * reverse lookup for DISCOUNT does not land here.
     */
    OUTGOING_SERVICE(
            OutgoingService.class,
            OutgoingServiceItem.class,
            "Акт оказания услуг",
            "в/с",
            null,
            new IncomingServiceDocumentRecordBuilder(),
            null,
            manualPaymentTransactionTypes(TransactionType.OUTGOING_SERVICE_PAYMENT),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.OUTGOING_SERVICE, TransactionType.CREDIT, TransactionType.CARD, TransactionType.DISCOUNT)
    ),
    /**
     * The cost record builder receives WRITEOFF, the same type that the last argument lists.
     */
    WRITEOFF_DOCUMENT(
            WriteoffDocument.class,
            WriteoffDocumentItem.class,
            "Акт списания",
            "а/с",
            null,
            new CostDocumentRecordBuilder<>(TransactionType.WRITEOFF),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.WRITEOFF)
    ),
    /**
     * The record builder is given SESSION_WRITEOFF, which is also in the transaction list.
     * NDS_SALES, LOCAL_TAX_SALES and DISCOUNT are shared with constants declared later, so
     * fromTransactionType does not return this type for them.
     */
    SALES_DOCUMENT(
            SalesDocument.class,
            SalesDocumentItem.class,
            "Акт реализации",
            "а/р",
            null,
            new SalesDocumentRecordBuilder(TransactionType.SESSION_WRITEOFF),
            null,
            manualPaymentTransactionTypes(TransactionType.OUTGOING_SALES_DOCUMENT_PAYMENT),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.SALES_REVENUE, TransactionType.SESSION_WRITEOFF, TransactionType.NDS_SALES, TransactionType.LOCAL_TAX_SALES, TransactionType.DISCOUNT)
    ),
    /**
     * SESSION_ACCEPTANCE is the only transaction type that maps back to this constant. With no
     * payment types, the strict payment query throws.
     */
    SESSION_ACCEPTANCE(
            ClosedSessionDocument.class,
            ClosedSessionDocumentItem.class,
            "Принятие смены",
            "п/с",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.SESSION_ACCEPTANCE)
    ),
    INTERNAL_TRANSFER(
            InternalTransfer.class,
            InternalTransferItem.class,
            "Внутреннее перемещение",
            "в/п",
            null,
            new CostDocumentRecordBuilder<>(TransactionType.TRANSFER),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.TRANSFER)
    ),
    /**
     * OutgoingDocumentRecordBuilder receives OUTGOING_INVOICE, which is also the first non-payment
     * type in the list. Only the manual payment slot is set.
     */
    OUTGOING_INVOICE(
            OutgoingInvoice.class,
            OutgoingInvoiceItem.class,
            "Расходная накладная",
            "р/н",
            null,
            new OutgoingDocumentRecordBuilder<>(TransactionType.OUTGOING_INVOICE),
            null,
            manualPaymentTransactionTypes(TransactionType.OUTGOING_DOCUMENT_PAYMENT),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.OUTGOING_INVOICE, TransactionType.OUTGOING_INVOICE_REVENUE, TransactionType.NDS_SALES, TransactionType.DISCOUNT)
    ),
    RETURNED_INVOICE(
            ReturnedInvoice.class,
            ReturnedInvoiceItem.class,
            "Возвратная накладная",
            "в/н",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.RETURNED_INVOICE,
                    TransactionType.RETURNED_INVOICE_COST_AFFECTED,
                    TransactionType.RETURNED_INVOICE_REVENUE)
    ),
    /**
     * Lists five types. NDS_SALES is overwritten in the reverse map by SALES_RETURN_DOCUMENT,
     * which is declared later. LOCAL_TAX_SALES stays mapped here because this is the last constant
     * that lists it.
     */
    INCOMING_RETURNED_INVOICE(
            IncomingReturnedInvoice.class,
            IncomingReturnedInvoiceItem.class,
            "Возврат от покупателя",
            "взвр/пок",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(
                    TransactionType.INCOMING_RETURNED_INVOICE,
                    TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD,
                    TransactionType.INCOMING_RETURNED_INVOICE_REVENUE,
                    TransactionType.NDS_SALES,
                    TransactionType.LOCAL_TAX_SALES
            )
    ),
    PRODUCTION_DOCUMENT(
            ProductionDocument.class,
            ProductionDocumentItem.class,
            "Акт приготовления",
            "а/пр",
            null,
            new CostDocumentRecordBuilder<>(TransactionType.PRODUCTION),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.PRODUCTION)
    ),
    TRANSFORMATION_DOCUMENT(
            TransformationDocument.class,
            TransformationDocumentItem.class,
            "Акт переработки",
            "а/пб",
            null,
            new CostDocumentRecordBuilder<>(TransactionType.TRANSFORMATION),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.TRANSFORMATION)
    ),
    /**
     * With an empty transaction list and no payment types, this type never becomes a value of the
     * reverse map, so fromTransactionType never returns it. The same holds for every other
     * constant that calls transactionTypes() with no arguments.
     */
    PRODUCTION_ORDER(
            ProductionOrderDocument.class,
            ProductionOrderItem.class,
            "Заказ в производство",
            "з/п",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    CONSOLIDATED_ORDER(
            ConsolidatedOrderDocument.class,
            ConsolidatedOrderItem.class,
            "Консолидированный заказ",
            "к/з",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    PREPARED_REGISTER(
            PreparedRegisterDocument.class,
            PreparedRegisterItem.class,
            "Ведомость полуфабрикатов",
            "в/пф",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    MENU_CHANGE(
            TreeMenuChangeDocument.class,
            TreeMenuChangeDocumentItem.class,
            "Приказ об изменении прейскуранта",
            "п/м",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    PRODUCT_REPLACEMENT(
            ProductReplacementDocument.class,
            ProductReplacementItem.class,
            "Замена товаров",
            "з/т",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    @Deprecated
    SALES_RETURN_DOCUMENT(
            StubDocument.class,
            StubDocumentItem.class,
            "Акт приема возврата",
            "п/в",
            null,
            new SalesDocumentRecordBuilder(TransactionType.SALES_RETURN_WRITEOFF),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.SALES_RETURN_PAYMENT, TransactionType.SALES_RETURN_WRITEOFF, TransactionType.NDS_SALES, TransactionType.DISCOUNT)
    ),
    DISASSEMBLE_DOCUMENT(
            DisassembleDocument.class,
            DisassembleDocumentItem.class,
            "Акт разбора",
            "а/рб",
            null,
            new CostDocumentRecordBuilder<>(TransactionType.DISASSEMBLE),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.DISASSEMBLE)
    ),
    /**
     * Obsolete like SALES_RETURN_DOCUMENT. It shares PetroleumStubDocument with
     * FUEL_GAGING_DOCUMENT, so a class-based lookup with that class returns both.
     */
    @Deprecated
    FUEL_ACCEPTANCE(
            PetroleumStubDocument.class,
            StubDocumentItem.class,
            "Акт приема топлива",
            "п/тпл",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    @Deprecated
    FUEL_GAGING_DOCUMENT(
            PetroleumStubDocument.class,
            StubDocumentItem.class,
            "Акт замера топлива",
            "з/тпл",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    /**
     * Passes DocumentItem.None as the item class. ADVANCE and PAYOUT resolve back to this type.
     */
    PAYROLL(
            Payroll.class,
            DocumentItem.None.class,
            "Платёжная ведомость",
            "з/в",
            null,
            new PayrollDocumentListRecordBuilder(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes(TransactionType.ADVANCE, TransactionType.PAYOUT)
    ),
    /**
     * Shares AbstractScheduledPaymentRequest with SCHEDULED_INCOMING_REQUEST, so
     * getAllDocumentTypesAssignableFrom with that class, or with a supertype of it, yields both
     * constants. The class alone cannot tell them apart.
     */
    SCHEDULED_PAYMENT_REQUEST(
            AbstractScheduledPaymentRequest.class,
            DocumentItem.None.class,
            "Заявка на запланированный платеж",
            "з/пл",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    SCHEDULED_INCOMING_REQUEST(
            AbstractScheduledPaymentRequest.class,
            DocumentItem.None.class,
            "Заявка на запланированное поступление",
            "з/по",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    /**
     * First of the constants tied to RegionalFeatureId.EGAIS. For these, checkAllowedByLicense
     * consults LicenseService, and the comparator places them after types without a feature. The
     * record builder is null, so the constructor accepts this constant only if its class is a
     * StubDocument subtype. Numbering comes from an ExternalDocumentNumbersLoader built for the
     * same class.
     */
    EGAIS_BALANCE_QUERY(
            EgaisBalanceStubDocument.class,
            StubDocumentItem.class,
            "Запрос остатков ЕГАИС",
            "з/ое",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisBalanceStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_QUERY_ORGANIZATION(
            EgaisQueryOrganizationStubDocument.class,
            StubDocumentItem.class,
            "Запрос справочника организаций ЕГАИС",
            "з/оре",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisQueryOrganizationStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_QUERY_PRODUCT(
            EgaisQueryProductStubDocument.class,
            StubDocumentItem.class,
            "Запрос справочника продукции ЕГАИС",
            "з/пе",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisQueryProductStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_QUERY_FORM_A(
            EgaisQueryFormAStubDocument.class,
            StubDocumentItem.class,
            "Запрос справки 1 ЕГАИС",
            "з/ае",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisQueryFormAStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_OUTGOING_INVOICE(
            EgaisOutgoingInvoiceStubDocument.class,
            StubDocumentItem.class,
            "Исходящая накладная ЕГАИС",
            "и/не",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisOutgoingInvoiceStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_SHOP_INCOMING(
            EgaisShopIncomingStubDocument.class,
            StubDocumentItem.class,
            "Постановка на баланс ЕГАИС",
            "п/бе",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisShopIncomingStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_SHOP_TRANSFER(
            EgaisShopTransferStubDocument.class,
            StubDocumentItem.class,
            "Перемещение ЕГАИС",
            "п/е",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisShopTransferStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_SHOP_WRITEOFF(
            EgaisShopWriteoffStubDocument.class,
            StubDocumentItem.class,
            "Акт списания ЕГАИС",
            "а/се",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisShopWriteoffStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_SALES_DOCUMENT(
            EgaisSalesDocumentStub.class,
            StubDocumentItem.class,
            "Продажа чистых порций",
            "п/чп",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisSalesDocumentStub.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_REQUEST_REPEAL(
            EgaisRequestRepealStubDocument.class,
            StubDocumentItem.class,
            "Запрос на отмену документа ЕГАИС",
            "з/од",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisRequestRepealStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_MARK_FIX(
            EgaisMarkFixStubDocument.class,
            StubDocumentItem.class,
            "Акт фиксации штрихкодов ЕГАИС",
            "а/фе",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisMarkFixStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EGAIS_MARK_UNFIX(
            EgaisMarkUnFixStubDocument.class,
            StubDocumentItem.class,
            "Акт отмены фиксации штрихкодов ЕГАИС",
            "а/ое",
            RegionalFeatureId.EGAIS,
            null,
            new ExternalDocumentNumbersLoader(EgaisMarkUnFixStubDocument.class),
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    EDI_ORDER(
            EdiOrderDocument.class,
            EdiOrderItem.class,
            "Внешний заказ EDI",
            "з/ктр",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    VAT_INVOICE(
            AbstractVatInvoice.class,
            AbstractVatInvoiceItem.class,
            "VAT Invoice",
            "c/ф",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    SCHEDULED_PAYMENT(
            ScheduledPaymentStubDocument.class,
            StubDocumentItem.class,
            "Запланированный платеж",
            "плат",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    SCHEDULED_INCOMING(
            ScheduledIncomingStubDocument.class,
            StubDocumentItem.class,
            "Запланированное поступление",
            "пост",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    OUTGOING_SCHEDULED_PAYMENT_ORDER(
            OutgoingScheduledPaymentOrderStubDocument.class,
            StubDocumentItem.class,
            "Расходный платежный ордер",
            "р/по",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    INCOMING_SCHEDULED_PAYMENT_ORDER(
            IncomingScheduledPaymentOrderStubDocument.class,
            StubDocumentItem.class,
            "Приходный платежный ордер",
            "п/по",
            null,
            new DefaultDocumentRecordBuilder<>(),
            null,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    /**
     * Both the regional feature and the record builder are null, so the constructor's stub check
     * applies as it does for the EGAIS types. The loader is read from OutgoingCashOrder's static
     * NUMBERS_LOADER while this constant is constructed.
     */
    OUTGOING_CASH_ORDER(
            OutgoingCashOrder.class,
            StubDocumentItem.class,
            "Расходный кассовый ордер",
            "р/ко",
            null,
            null,
            OutgoingCashOrder.NUMBERS_LOADER,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    ),
    /**
     * Mirrors OUTGOING_CASH_ORDER, taking its loader from IncomingCashOrder.
     */
    INCOMING_CASH_ORDER(
            IncomingCashOrder.class,
            StubDocumentItem.class,
            "Приходный кассовый ордер",
            "п/ко",
            null,
            null,
            IncomingCashOrder.NUMBERS_LOADER,
            manualPaymentTransactionTypes(),
            autoPaymentTransactionTypes(),
            transactionTypes()
    );

    /**
     * Компаратор для сортировки типов документов: сначала неустаревшие, потом устаревшие,
     * внутри - по региональному функционалу (без него - первыми), затем по локализованному названию.
     */
    public static final Comparator<DocumentType> COMPARATOR_GROUPED_LOCALIZED = Comparator
            .comparing(DocumentType::isObsolete)
            .thenComparing(DocumentType::getRegionalFeatureId, Comparator.nullsFirst(Comparator.comparing(RegionalFeatureId::getIndex)))
            .thenComparing((Function<DocumentType, String>) LocalizationUtil::getEnumName);

    /**
     * Filled once in the static block from the cached obsolete flags. It is wrapped as
     * unmodifiable, so callers of getNonObsoleteValues cannot alter it.
     */
    private static final Set<DocumentType> NON_OBSOLETE_VALUES;
    /**
     * Reverse index from each transaction type to the document type that lists it. When several
     * constants list the same type, the last one in declaration order is kept, because later puts
     * overwrite earlier ones.
     */
    private static final Map<TransactionType, DocumentType> TRANSACTION_TO_DOCUMENT_TYPES;

    @NotNull
    @Transient
    private final Class<? extends AbstractDocument<?>> documentClass;

    /**
     * The item class, which is DocumentItem.None for PAYROLL and for both scheduled payment
     * request types.
     */
    @NotNull
    @Transient
    private final Class<? extends DocumentItem> documentItemClass;

    /**
     * A null value means checkAllowedByLicense always allows the type and
     * COMPARATOR_GROUPED_LOCALIZED sorts it ahead of feature-bound types.
     */
    @Nullable
    private final RegionalFeatureId regionalFeatureId;

    /**
     * Null when the document has no manual payment. When present, it is also the first element of
     * transactionTypes.
     */
    @Nullable
    private final TransactionType manualPaymentTransactionsType;
    /**
     * When present, placed right after the manual payment type in transactionTypes.
     */
    @Nullable
    private final TransactionType autoPaymentTransactionsType;

    /**
     * Read-only merged list with payment types first, then the type-specific ones. It is never
     * null and never contains null, but it may be empty.
     */
    @NotNull
    private final List<TransactionType> transactionTypes;

    /**
     * Null only where the document class is a StubDocument subtype, as the constructor enforces.
     */
    @Transient
    private final DocumentRecordBuilder<?, ?> recordBuilder;

    /**
     * Set only for the EGAIS and cash order constants, which are exactly the ones passing no
     * record builder.
     */
    @Transient
    private final DocumentNumbersLoader numbersLoader;

    // кэш наличия аннотации `@Deprecated` у константы
    private final boolean obsolete;

    /**
     * Takes a raw AbstractDocument class so constants can pass plain class literals. It runs once
     * per constant during enum initialization, so an exception thrown here leaves the whole enum
     * unusable.
     */
    @SuppressWarnings("unchecked")
    DocumentType(@NotNull Class<? extends AbstractDocument> documentClass,
                 @NotNull Class<? extends DocumentItem> documentItemClass,
                 @NotNull String name,
                 @NotNull String shortName,
                 @Nullable RegionalFeatureId regionalFeatureId,
                 @Nullable DocumentRecordBuilder<?, ?> recordBuilder,
                 @Nullable DocumentNumbersLoader numbersLoader,
                 @Nullable TransactionType manualPaymentTransactionTypes,
                 @Nullable TransactionType autoPaymentTransactionTypes,
                 @NotNull List<TransactionType> transactionTypes) {
        // The cast is unchecked because class literals are raw and cannot carry the generic bound
        // of the field.
        this.documentClass = (Class<? extends AbstractDocument<?>>) documentClass;
        this.documentItemClass = documentItemClass;
        this.regionalFeatureId = regionalFeatureId;
        this.recordBuilder = recordBuilder;
        this.numbersLoader = numbersLoader;

        // Enforces that only stub documents may go without a record builder. For example,
        // WRITEOFF_DOCUMENT supplies a builder and never reaches the second test, while
        // EGAIS_BALANCE_QUERY passes null and survives only through the StubDocument check.
        if (recordBuilder == null && !StubDocument.class.isAssignableFrom(documentClass)) {
            throw RestoException.format("recordBuilder == null");
        }

        this.manualPaymentTransactionsType = manualPaymentTransactionTypes;
        this.autoPaymentTransactionsType = autoPaymentTransactionTypes;

        // Builds the merged list so that fromTransactionType also resolves payment types. For
        // INCOMING_INVOICE, INVOICE_PAYMENT and INVOICE_PAYMENT_AUTO come first, followed by
        // INVOICE and NDS_INCOMING. Nulls from the no-argument helpers are skipped, so no null
        // element enters the list.
        List<TransactionType> tempTransactionTypes = new ArrayList<>();
        if (manualPaymentTransactionTypes != null) {
            tempTransactionTypes.add(manualPaymentTransactionTypes);
        }
        if (autoPaymentTransactionTypes != null) {
            tempTransactionTypes.add(autoPaymentTransactionTypes);
        }

        // Copying into a new list detaches the field from the fixed-size, array-backed list that
        // the transactionTypes helper returns.
        tempTransactionTypes.addAll(transactionTypes);
        this.transactionTypes = Collections.unmodifiableList(tempTransactionTypes);
        // Reads @Deprecated from the public static field that backs this constant. The Enum base
        // constructor has already set name(), so the reflective lookup works inside this
        // constructor even though the field's value is not assigned yet.
        boolean isObsolete;
        try {
            Field field = this.getClass().getField(this.name());

            isObsolete = field.isAnnotationPresent(Deprecated.class);
        } catch (NoSuchFieldException ex) {
            // поле не найдено - считаем тип не устаревшим
            isObsolete = false;
        }

        // Caching the flag means isObsolete, the static block and the comparator never repeat the
        // reflective lookup.
        this.obsolete = isObsolete;
    }

    /**
     * This overload pair returns either its argument or null. That lets every constant fill each
     * payment slot with a call, and the method name shows which slot a value goes into.
     */
    @NotNull
    private static TransactionType manualPaymentTransactionTypes(@NotNull TransactionType transactionType) {
        return transactionType;
    }

    @Nullable
    private static TransactionType manualPaymentTransactionTypes() {
        return null;
    }

    /**
     * The same pattern as the manual pair, for the automatic payment slot.
     */
    @NotNull
    private static TransactionType autoPaymentTransactionTypes(@NotNull TransactionType transactionType) {
        return transactionType;
    }

    @Nullable
    private static TransactionType autoPaymentTransactionTypes() {
        return null;
    }

    /**
     * Wraps the varargs array in a fixed-size list. A call with no arguments yields an empty list,
     * never null.
     */
    @NotNull
    private static List<TransactionType> transactionTypes(TransactionType... transactionTypes) {
        return Arrays.asList(transactionTypes);
    }

    /**
     * Returns the same shared unmodifiable set on every call.
     */
    @NotNull
    public static Set<DocumentType> getNonObsoleteValues() {
        return NON_OBSOLETE_VALUES;
    }

    static {
        // Runs after all constants and the comparator are initialized, so values() and every
        // cached obsolete flag are complete here. Iterating the EnumSet follows declaration order.
        Set<DocumentType> result = EnumSet.noneOf(DocumentType.class);
        for (DocumentType value : values()) {
            if (!value.isObsolete()) {
                result.add(value);
            }
        }
        NON_OBSOLETE_VALUES = Collections.unmodifiableSet(result);

        // EnumMap rejects null keys, but no list contains a null, since the constructor skips
        // absent payment types.
        Map<TransactionType, DocumentType> map = new EnumMap<>(TransactionType.class);
        for (DocumentType type : values()) {
            if (type.getTransactionTypes() != null && !type.getTransactionTypes().isEmpty()) {
                for (TransactionType trType : type.getTransactionTypes()) {
                    // A later constant overwrites an earlier one for the same key. DISCOUNT is
                    // listed by OUTGOING_SERVICE, SALES_DOCUMENT, OUTGOING_INVOICE and
                    // SALES_RETURN_DOCUMENT, so it ends up mapped to SALES_RETURN_DOCUMENT, the
                    // last of them.
                    map.put(trType, type);
                }
            }
        }
        TRANSACTION_TO_DOCUMENT_TYPES = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null for a null input or for a transaction type that no constant lists. EnumMap.get
     * returns null for a null key rather than throwing.
     */
    @Nullable
    public static DocumentType fromTransactionType(@Nullable TransactionType transactionType) {
        return TRANSACTION_TO_DOCUMENT_TYPES.get(transactionType);
    }

    /**
     * Scans all constants, obsolete ones included, and keeps those whose document class is the
     * given class or a subtype of it. The result is a fresh mutable HashSet with no defined order.
     * For example, passing AbstractScheduledPaymentRequest.class returns both scheduled request
     * types.
     */
    @NotNull
    public static Collection<DocumentType> getAllDocumentTypesAssignableFrom(@NotNull Class<? extends AbstractDocument> documentClass) {
        Collection<DocumentType> documentTypes = Sets.newHashSet();

        for (DocumentType documentType : values()) {
            if (documentClass.isAssignableFrom(documentType.getDocumentClass())) {
                documentTypes.add(documentType);
            }
        }
        return documentTypes;
    }

    /**
     * @return не устаревшие типы документов, разрешённые по лицензии
     */
    @NotNull
    public static Set<DocumentType> checkActiveValues() {
        // Starts from the non-obsolete set and keeps the types that checkAllowedByLicense
        // approves. LicenseService is asked again on every call, so the result follows the current
        // license state. A new mutable EnumSet is returned each time.
        Set<DocumentType> result = EnumSet.noneOf(DocumentType.class);

        for (DocumentType docType : getNonObsoleteValues()) {
            if (docType.checkAllowedByLicense()) {
                result.add(docType);
            }
        }

        return result;
    }

    /**
     * Sorts the active types with COMPARATOR_GROUPED_LOCALIZED, so types without a regional
     * feature come before EGAIS ones, each group in localized-name order. A TreeSet treats
     * comparator-equal elements as one, so two types with the same feature and the same localized
     * name would keep only the first added.
     */
    @NotNull
    public static SortedSet<DocumentType> checkOrderedActiveDocumentTypes() {
        SortedSet<DocumentType> result = new TreeSet<>(COMPARATOR_GROUPED_LOCALIZED);
        result.addAll(checkActiveValues());
        return result;
    }


    /**
     * Типы транзакций оплаты документа вместе с импортом банковской выписки;
     * если тип оплаты не задан ни один, бросает исключение.
     */
    @NotNull
    public List<TransactionType> getPaymentTransactionTypesStrict() {
        // Guava's newArrayList copies both fields, nulls included, into a growable list, and
        // removeIf then drops the missing ones. INCOMING_INVOICE gives INVOICE_PAYMENT,
        // INVOICE_PAYMENT_AUTO, IMPORTED_BANK_STATEMENT. OUTGOING_INVOICE gives
        // OUTGOING_DOCUMENT_PAYMENT, IMPORTED_BANK_STATEMENT. WRITEOFF_DOCUMENT has neither
        // payment type and throws.
        List<TransactionType> result = Lists.newArrayList(manualPaymentTransactionsType, autoPaymentTransactionsType);
        result.removeIf(Objects::isNull);

        if (result.isEmpty()) {
            throw RestoException.format("At least one payment type must be specified for invoice document type %s (document class: %s)",
                    this, getDocumentClass().getSimpleName());
        }

        // Appended only after the emptiness check, so bank statement import can never satisfy the
        // at-least-one rule by itself. The returned list is new and mutable on every call.
        result.add(TransactionType.IMPORTED_BANK_STATEMENT);

        return result;
    }

    /**
     * Возвращает true, если тип документа не требует регионального функционала или он разрешён по лицензии
     */
    public boolean checkAllowedByLicense() {
        // Short-circuits: when the feature is null, LicenseService is not called at all.
        return null == getRegionalFeatureId() || LicenseService.isRegionalFeatureEnabled(getRegionalFeatureId());
    }

    /**
     * Stores the constant's name, so renaming a constant breaks the match with values already
     * stored under the old name.
     */
    @NotNull
    public String getEnumDbString() {
        return this.name();
    }

    @NotNull
    public Class<? extends AbstractDocument<?>> getDocumentClass() {
        return documentClass;
    }

    @NotNull
    public Class<? extends DocumentItem> getDocumentItemClass() {
        return documentItemClass;
    }

    @Nullable
    public RegionalFeatureId getRegionalFeatureId() {
        return regionalFeatureId;
    }

    @Nullable
    public TransactionType getManualPaymentTransactionsType() {
        return manualPaymentTransactionsType;
    }

    @Nullable
    public TransactionType getAutoPaymentTransactionsType() {
        return autoPaymentTransactionsType;
    }

    @NotNull
    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     * Declared with a raw type, so callers receive an unparameterized builder. It is null for the
     * stub-backed constants that the constructor check lets through.
     */
    @Nullable
    public DocumentRecordBuilder getRecordBuilder() {
        return recordBuilder;
    }

    /**
     * Non-null only for the EGAIS and cash order constants.
     */
    @Nullable
    public DocumentNumbersLoader getNumbersLoader() {
        return numbersLoader;
    }

    /**
     * Returns the flag cached in the constructor. It is the comparator's first key, where false
     * sorts before true, so current types come ahead of obsolete ones.
     */
    public boolean isObsolete() {
        return obsolete;
    }
}
