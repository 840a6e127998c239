/*
 * Lists the supported external document kinds. Each constant wraps an EgaisDocumentTypes
 * descriptor and may name the stub document class its documents are matched to. The document,
 * item, number and date accessors forward to the wrapped descriptor, so a constant can stand
 * wherever ExternalDocumentTypeInfo is expected. getByMappedStubDocumentClass does the reverse
 * lookup from a stub class to its single constant, and the resolver in this package calls it.
 */
package resto.external;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.stub.StubDocument;
import resto.db.DataClass;
import resto.db.hibernate.ComparableProperty;
import resto.external.egais.EgaisDocumentTypes;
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

@DataClass
public enum ExternalDocumentTypes implements ExternalDocumentTypeInfo {
    /**
     * Incoming invoices have no stub mapping, so getMappedStubDocumentClass returns null and the
     * reverse lookup never yields this constant.
     */
    EGAIS_INCOMING_INVOICE(EgaisDocumentTypes.EGAIS_INCOMING_INVOICE, null),
    EGAIS_OUTGOING_INVOICE(EgaisDocumentTypes.EGAIS_OUTGOING_INVOICE, EgaisOutgoingInvoiceStubDocument.class),
    EGAIS_BALANCE(EgaisDocumentTypes.EGAIS_BALANCE, EgaisBalanceStubDocument.class),
    EGAIS_SHOP_INCOMING(EgaisDocumentTypes.EGAIS_SHOP_INCOMING, EgaisShopIncomingStubDocument.class),
    EGAIS_SHOP_TRANSFER(EgaisDocumentTypes.EGAIS_SHOP_TRANSFER, EgaisShopTransferStubDocument.class),
    EGAIS_SHOP_WRITEOFF(EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF, EgaisShopWriteoffStubDocument.class),
    EGAIS_SALES_DOCUMENT(EgaisDocumentTypes.EGAIS_SALES_DOCUMENT, EgaisSalesDocumentStub.class),
    EGAIS_REQUEST_REPEAL(EgaisDocumentTypes.EGAIS_REQUEST_REPEAL, EgaisRequestRepealStubDocument.class),
    EGAIS_QUERY_ORGANIZATION(EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION, EgaisQueryOrganizationStubDocument.class),
    EGAIS_QUERY_PRODUCT(EgaisDocumentTypes.EGAIS_QUERY_PRODUCT, EgaisQueryProductStubDocument.class),
    EGAIS_QUERY_FORM_A(EgaisDocumentTypes.EGAIS_QUERY_FORM_A, EgaisQueryFormAStubDocument.class),
    EGAIS_MARK_FIX(EgaisDocumentTypes.EGAIS_MARK_FIX, EgaisMarkFixStubDocument.class),
    EGAIS_MARK_UNFIX(EgaisDocumentTypes.EGAIS_MARK_UNFIX, EgaisMarkUnFixStubDocument.class);

    /**
     * Every interface accessor delegates to this descriptor, which is set once in the constructor.
     */
    @NotNull
    private final ExternalDocumentTypeInfo<? extends AbstractExternalDocument<?>, ? extends AbstractExternalDocumentItem> wrappedExternalDocumentType;
    @Transient
    @Nullable
    private final Class<? extends StubDocument> mappedStubDocumentClass;

    <TDoc extends AbstractExternalDocument<TDocItem>, TDocItem extends AbstractExternalDocumentItem>
    ExternalDocumentTypes(
        @NotNull ExternalDocumentTypeInfo<TDoc, TDocItem> externalDocumentType,
        @Nullable Class<? extends StubDocument> mappedStubDocumentClass
    ) {
        // The constructor's type parameters keep the wrapped descriptor's document and item types
        // consistent, and the field then widens them to wildcards.
        this.wrappedExternalDocumentType = externalDocumentType;
        this.mappedStubDocumentClass = mappedStubDocumentClass;
    }

    @Override
    @NotNull
    public Class<? extends AbstractExternalDocument<?>> getDocumentClass() {
        return wrappedExternalDocumentType.getDocumentClass();
    }

    @Override
    @NotNull
    public Class<? extends AbstractExternalDocumentItem> getDocumentItemClass() {
        return wrappedExternalDocumentType.getDocumentItemClass();
    }

    /**
     * The value is nullable and is passed through unchanged from the wrapped descriptor.
     */
    @Override
    @Nullable
    public ComparableProperty<String> getDocumentNumberProperty() {
        return wrappedExternalDocumentType.getDocumentNumberProperty();
    }

    @Override
    @NotNull
    public ComparableProperty<Date> getDocumentDateProperty() {
        return wrappedExternalDocumentType.getDocumentDateProperty();
    }

    /**
     * Returns the wrapped descriptor itself rather than this enum constant.
     */
    @NotNull
    public ExternalDocumentTypeInfo<? extends AbstractExternalDocument<?>, ? extends AbstractExternalDocumentItem> getWrappedExternalDocumentType() {
        return wrappedExternalDocumentType;
    }

    /**
     * Этот метод возвращает класс stub document, в который будет сматчен документ этого типа, или null.
     */
    @Nullable
    public Class<? extends StubDocument> getMappedStubDocumentClass() {
        return mappedStubDocumentClass;
    }

    @NotNull
    public static ExternalDocumentTypes getByMappedStubDocumentClass(@NotNull Class<? extends StubDocument> mappedStubDocumentClass) {
        // Keeps every constant whose mapped class equals the argument. equals is called on the
        // non-null argument, so constants with a null mapping, such as EGAIS_INCOMING_INVOICE, are
        // simply filtered out.
        List<ExternalDocumentTypes> externalDocumentTypes = Arrays.stream(ExternalDocumentTypes.values())
            .filter(val -> mappedStubDocumentClass.equals(val.getMappedStubDocumentClass()))
            .collect(Collectors.toList());
        // Zero matches means the stub class is unmapped, and two or more would be ambiguous; both
        // cases throw. For example, EgaisBalanceStubDocument.class gives size 1 and returns
        // EGAIS_BALANCE, while StubDocument.class gives size 0 and throws.
        if (externalDocumentTypes.size() != 1)
            throw RestoException.format(
                "Found %d external document types, however exactly one was expected to be found mapped stub document class: %s",
                externalDocumentTypes.size(), mappedStubDocumentClass);
        // Index 0 is the sole match, as the check above requires.
        return externalDocumentTypes.get(0);
    }

}
