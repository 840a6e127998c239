/*
 * Imports outgoing invoices sent by a franchise partner that supplies this server: each becomes an
 * incoming invoice of the local store the partner addressed, from the counteragent that
 * represents the sending connection group, with the same lines, prices, sums and containers. It
 * keeps the sender's id, number and date, and is saved as a document, with its normal validation.
 */
package resto.franchise.importing;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.franchise.dto.OutgoingInvoiceDto;
import resto.franchise.dto.OutgoingInvoiceItemDto;

/**
 * Turns a supplier's outgoing invoice into a local incoming invoice. findExisting and create both
 * use the DTO id as the document id, so a resent invoice is looked up under the same id it was
 * stored with. create fills only the constructor fields. update rewrites the number, date, comment
 * and store and rebuilds all lines. save passes the result to DocumentService rather than a plain
 * entity save.
 */
public class OutgoingInvoiceImporter extends FranchiseEntityImporter<OutgoingInvoiceDto, IncomingInvoice> {

    @NotNull
    private final FranchiseEntityUpdateContext context;

    public OutgoingInvoiceImporter(@NotNull FranchiseImportEntityGenerator generator,
                                   @NotNull FranchiseEntityUpdateContext context) {
        super(generator, IncomingInvoice.class);
        this.context = context;
    }

    @Override
    @Nullable
    public IncomingInvoice findExisting(@NotNull UUID id) {
        // The lookup is narrowed to the incoming-invoice document type, with the DTO id converted
        // to a Guid.
        return (IncomingInvoice) DocumentService.getDocument(DocumentType.INCOMING_INVOICE, Guid.fromUUID(id));
    }

    @Override
    @NotNull
    protected IncomingInvoice create(@NotNull OutgoingInvoiceDto dto) {
        // The constructor takes the connection group's representative user, together with the
        // DTO's date, number and target store.
        IncomingInvoice invoice = new IncomingInvoice(dto.getDateIncoming(), context.getConnectionGroup().getRepresentativeUser(),
                dto.getDocumentNumber(), findStore(dto.getStoreToId()));
        invoice.setId(Guid.fromUUID(dto.getId()));
        return invoice;
    }

    @Override
    protected void update(@NotNull IncomingInvoice entity, @NotNull OutgoingInvoiceDto dto) {
        entity.setDocumentNumber(dto.getDocumentNumber());
        entity.setDateIncoming(dto.getDateIncoming());
        entity.setComment(dto.getComment());
        // The store is resolved once. It serves both as the document default and as the store of
        // every line, so all lines use the same store; a null storeToId gives a null store for
        // both.
        Store store = findStore(dto.getStoreToId());
        entity.setDefaultStore(store);
        // Lines are cleared and rebuilt from the DTO on each update, so a line the sender dropped
        // does not survive here.
        entity.clearItems();
        for (OutgoingInvoiceItemDto itemDto : dto.getItems()) {
            Product product = generator.getEntityStrict(Product.class, itemDto.getProductId());
            // The product is resolved strictly. The price and amount units go through findUnit,
            // where a null id gives a null unit instead of a lookup.
            entity.addItem(new IncomingInvoiceItem(entity, itemDto.getNum(), product, store,
                    itemDto.getPrice(), itemDto.getAmount(), itemDto.getSum(),
                    findUnit(itemDto.getPriceUnitId()), findUnit(itemDto.getAmountUnitId()),
                    ProductionOrderDocumentImporter.findContainerId(product, itemDto.getContainerId())));
        }
    }

    @Override
    protected void save(@NotNull IncomingInvoice entity) {
        DocumentService.saveOrUpdateDocument(entity, null);
    }

    @Nullable
    private static Store findStore(@Nullable UUID storeId) {
        return storeId == null ? null : RestoServiceLocator.get(EntityManager.class).get(Store.class, Guid.fromUUID(storeId));
    }

    @Nullable
    private static MeasureUnit findUnit(@Nullable UUID unitId) {
        return unitId == null ? null : RestoServiceLocator.get(EntityManager.class).get(MeasureUnit.class, Guid.fromUUID(unitId));
    }
}
