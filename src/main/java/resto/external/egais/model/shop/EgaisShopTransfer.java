/*
 * Persistent internal transfer document. Its items are EgaisShopTransferItem, and its direction
 * decides which EGAIS register it affects. Reprocessing mirrors the incoming document: the
 * inventory calculator is told whether the document counts (accountable status and not deleted),
 * and mark tables are unprocessed when it does not. getEgaisRegister derives the register from the
 * direction on every call, so no register is stored. The direction setter wraps the change in the
 * base class's updating()/update() hooks.
 */
package resto.external.egais.model.shop;

import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.WithEgaisRegister;

/**
 * Документ внутреннего перемещения
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = "dateIncoming", clustered = true))
public class EgaisShopTransfer extends EgaisAbstractInternalDocument<EgaisShopTransferItem> implements WithEgaisRegister {
    /**
     * направление перемещения
     */
    @Column(length = EgaisShopTransferDirection.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    private @org.jetbrains.annotations.NotNull EgaisShopTransferDirection direction;

    /**
     * Constructor for the persistence layer; with field access, the stored direction replaces this
     * null on load.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisShopTransfer() {
        direction = null;
    }

    public EgaisShopTransfer(@org.jetbrains.annotations.NotNull Guid id,
                             @org.jetbrains.annotations.NotNull EgaisShopTransferDirection direction,
                             @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
                             boolean isAutomatic,
                             @org.jetbrains.annotations.NotNull String sourceRarId,
                             @Nullable DepartmentEntity department) {
        // The base constructor's argument order (isAutomatic, department, status, sourceRarId)
        // differs from the parameter order here.
        super(id, isAutomatic, department, status, sourceRarId);
        this.direction = direction;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_SHOP_TRANSFER;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        return Collections.singletonList(getStatus());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisRegister getEgaisRegister() {
        // Example: FROM_SHOP yields EgaisRegister.STORE and TO_SHOP yields EgaisRegister.SHOP.
        return direction.toRegister();
    }

    @Override
    public void reprocessLocal() {
        // The flag is true only for an accountable status on a document that is not deleted.
        RestoServiceLocator.get(EgaisInventoryCalculator.class).reprocessDocument(
                getStatus().isAccountable() && !isDeleted(),
                this
        );
    }

    @Override
    public void reprocessMarks() {
        EgaisMarkTableProcessing markTables = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        // The same rule as EgaisShopIncoming: marks are undone only when the document stops
        // counting.
        if (!getStatus().isAccountable() || isDeleted()) {
            markTables.unprocessMarks(this);
        }
    }

    @org.jetbrains.annotations.NotNull
    public EgaisShopTransferDirection getDirection() {
        return direction;
    }

    public void setDirection(@org.jetbrains.annotations.NotNull EgaisShopTransferDirection direction) {
        updating();
        this.direction = direction;
        update();
    }
}
