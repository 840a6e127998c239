/*
 * Imports production orders sent by a franchise partner: the order keeps the sender's id, number,
 * date and comment, its supplier is the counteragent that represents the sending connection group,
 * and each line is to be produced by the local store the sender addressed (its franchise outer
 * entity). The order is saved as a document, with its normal validation.
 */
package resto.franchise.importing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.production.ProductionOrderDocument;
import resto.chain.production.ProductionOrderItem;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.franchise.dto.ProductionOrderDocumentDto;

/**
 * Imports a partner's production order as a ProductionOrderDocument whose id is the sender's id.
 * findExisting looks the document up by that id, and create makes a new document with the same id,
 * number and date. update rewrites the header and rebuilds every line: each line gets the product
 * resolved through the generator, an optional measure unit, the local container matched by
 * findContainerId, and the one target store resolved for the whole DTO. save passes the finished
 * document to DocumentService.
 */
public class ProductionOrderDocumentImporter extends FranchiseEntityImporter<ProductionOrderDocumentDto, ProductionOrderDocument> {

    /**
     * Gives the connection group whose representative user becomes the document's supplier on
     * every update.
     */
    @NotNull
    private final FranchiseEntityUpdateContext context;

    public ProductionOrderDocumentImporter(@NotNull FranchiseImportEntityGenerator generator,
                                           @NotNull FranchiseEntityUpdateContext context) {
        super(generator, ProductionOrderDocument.class);
        this.context = context;
    }

    @Override
    @Nullable
    public ProductionOrderDocument findExisting(@NotNull java.util.UUID id) {
        // The lookup is limited to the PRODUCTION_ORDER document type, which is what makes the
        // cast hold.
        return (ProductionOrderDocument) DocumentService.getDocument(DocumentType.PRODUCTION_ORDER, Guid.fromUUID(id));
    }

    @Override
    @NotNull
    protected ProductionOrderDocument create(@NotNull ProductionOrderDocumentDto dto) {
        // Only the date and number are passed here; the other constructor arguments stay null, and
        // update sets the supplier, comment and lines.
        ProductionOrderDocument document = new ProductionOrderDocument(null, dto.getDateIncoming(), dto.getDocumentNumber(), null, null);
        // Reusing the sender's id lets findExisting return this same document when the order
        // arrives again.
        document.setId(Guid.fromUUID(dto.getId()));
        return document;
    }

    @Override
    protected void update(@NotNull ProductionOrderDocument entity, @NotNull ProductionOrderDocumentDto dto) {
        entity.setDocumentNumber(dto.getDocumentNumber());
        entity.setDateIncoming(dto.getDateIncoming());
        entity.setComment(dto.getComment());
        entity.setSupplier(context.getConnectionGroup().getRepresentativeUser());
        // The store is resolved once per order and shared by all lines; with no storeToId in the
        // DTO, every line gets a null store.
        Store store = dto.getStoreToId() == null ? null
                : RestoServiceLocator.get(EntityManager.class).get(Store.class, Guid.fromUUID(dto.getStoreToId()));
        // Existing lines are dropped before the DTO's lines are added, so a re-import replaces the
        // lines rather than adding to them, and lines the sender removed are gone.
        entity.clearItems();
        for (ProductionOrderDocumentDto.Item itemDto : dto.getItems()) {
            Product product = generator.getEntityStrict(Product.class, itemDto.getProductId());
            MeasureUnit unit = itemDto.getAmountUnitId() == null ? null
                    : RestoServiceLocator.get(EntityManager.class).get(MeasureUnit.class, Guid.fromUUID(itemDto.getAmountUnitId()));
            // A missing amount becomes zero, and a missing unit id leaves the unit null.
            entity.addItem(new ProductionOrderItem(entity, itemDto.getNum(), product,
                    itemDto.getAmount() == null ? BigDecimal.ZERO : itemDto.getAmount(), unit,
                    findContainerId(product, itemDto.getContainerId()), store, itemDto.getComment()));
        }
    }

    @Override
    protected void save(@NotNull ProductionOrderDocument entity) {
        DocumentService.saveOrUpdateDocument(entity, null);
    }

    @Nullable
    static Guid findContainerId(@NotNull Product product, @Nullable java.util.UUID franchiseId) {
        // With no container id in the line, the item gets no container.
        if (franchiseId == null) {
            return null;
        }
        Guid guid = Guid.fromUUID(franchiseId);
        // The id may be the container's franchise unique id or its local id, so both forms match;
        // the first match wins and its local id is returned. When nothing matches, the result is
        // null.
        for (Container container : product.getContainers()) {
            if (guid.equals(container.getFranchiseUniqueId()) || guid.equals(container.getId())) {
                return container.getId();
            }
        }
        return null;
    }
}
