/*
 * Persistent internal incoming document for the EGAIS module. Its items are EgaisShopIncomingItem
 * rows, and it stores an incoming type, an optional write-off registration id and a sorted list of
 * linked documents. reprocessLocal and reprocessMarks look up shared services through
 * RestoServiceLocator. Each passes those services whether the document currently counts, meaning
 * its status is accountable and it is not deleted. newRequestRepealOutgoing turns the document
 * into a repeal request, mapping every item through convertItem. Changing the type goes through
 * the base class's updating()/update() pair.
 */
package resto.external.egais.model.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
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
import resto.external.egais.model.numbers.EgaisDocumentLink;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealItem;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.repeal.WithRequestRepealOutgoing;
import resto.utils.DecimalUtils;

/**
 * Документ внутреннего прихода
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = "dateIncoming", clustered = true))
public class EgaisShopIncoming extends EgaisAbstractInternalDocument<EgaisShopIncomingItem>
        implements WithRequestRepealOutgoing {
    /**
     * внутренний тип
     */
    @NotNull
    @Type(type = "resto.external.egais.model.shop.EgaisShopIncomingTypeMapping")
    @Column(length = 40)
    private @org.jetbrains.annotations.NotNull EgaisShopIncomingType egaisIncomingType;

    /**
     * Определить, сделали ли мы по нему списание.
     * Нет списания, если DefaultNull.
     */
    @Nullable
    @DefaultNull
    private String mixedWriteoffRegId;

    /**
     * Links are cascaded with delete-orphan, so removing an entry from this list deletes its row.
     * They are loaded eagerly with one subselect for all loaded documents and kept ordered by
     * EgaisDocumentLink.LinkComparator. Starting from an empty list means a newly constructed
     * document never holds null here.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "document_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = EgaisDocumentLink.LinkComparator.class)
    private @org.jetbrains.annotations.NotNull List<EgaisShopIncomingLink> internalDocuments = new ArrayList<>();

    /**
     * Constructor used by the persistence layer only. With field access, the stored type value is
     * written straight into the field after this runs, so the null assigned here is replaced on
     * load.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisShopIncoming() {
        egaisIncomingType = null;
    }

    public EgaisShopIncoming(@org.jetbrains.annotations.NotNull Guid id,
                             @org.jetbrains.annotations.NotNull EgaisShopIncomingType egaisIncomingType,
                             @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
                             boolean isAutomatic,
                             @org.jetbrains.annotations.NotNull String sourceRarId,
                             @Nullable DepartmentEntity department) {
        // The base constructor takes its arguments in a different order from this constructor's
        // parameters (isAutomatic, department, status, sourceRarId). Keep that order in mind when
        // editing either signature.
        super(id, isAutomatic, department, status, sourceRarId);
        this.egaisIncomingType = egaisIncomingType;
    }

    @Override
    public void reprocessLocal() {
        // The flag tells the inventory calculator whether this document should count. For example,
        // an accountable document that has been deleted passes false, and so does a
        // non-accountable one.
        RestoServiceLocator.get(EgaisInventoryCalculator.class).reprocessDocument(
                getStatus().isAccountable() && !isDeleted(),
                this
        );
    }

    @Override
    public void reprocessMarks() {
        EgaisMarkTableProcessing markTables = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        // Marks are only unprocessed here, when the document no longer counts. A document that
        // counts leaves the mark tables untouched in this method.
        if (!getStatus().isAccountable() || isDeleted()) {
            markTables.unprocessMarks(this);
        }
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_SHOP_INCOMING;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // The document has a single status, so the untyped status list always has exactly one
        // element.
        return Collections.singletonList(getStatus());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisRequestRepeal newRequestRepealOutgoing() {
        // The new repeal request starts in REQUESTED status and gets one repeal item per document
        // item, built by convertItem.
        return EgaisRequestRepeal.forDocument(this, EgaisRequestRepealStatus.REQUESTED, this::convertItem);
    }

    @org.jetbrains.annotations.NotNull
    private EgaisRequestRepealItem convertItem(@org.jetbrains.annotations.NotNull EgaisShopIncomingItem item) {
        // Each repeal item gets a fresh Guid. A null amount is passed through
        // DecimalUtils.guardNulls before use, and the two positional nulls leave those constructor
        // slots empty. The sourceBRegId comes from EgaisShopIncomingItem, which always returns
        // null.
        return new EgaisRequestRepealItem(
                Guid.next(),
                item.getNum(),
                item.getProductInfo(),
                item.getProduct(),
                item.getSupplierProduct(),
                item.getAmountUnit(),
                item.getContainerId(),
                item.getPrice(),
                DecimalUtils.guardNulls(item.getAmount()),
                null,
                null,
                item.getSourceBRegId()
        );
    }

    @org.jetbrains.annotations.NotNull
    public EgaisShopIncomingType getEgaisIncomingType() {
        return egaisIncomingType;
    }

    public void setEgaisIncomingType(@org.jetbrains.annotations.NotNull EgaisShopIncomingType egaisIncomingType) {
        // The assignment is bracketed by the base class's updating() and update() hooks, the same
        // pattern used by EgaisShopTransfer.setDirection.
        updating();
        this.egaisIncomingType = egaisIncomingType;
        update();
    }

    @Nullable
    public String getMixedWriteoffRegId() {
        return mixedWriteoffRegId;
    }

    public void setMixedWriteoffRegId(@Nullable String mixedWriteoffRegId) {
        // Assigned directly, without the updating()/update() bracket that setEgaisIncomingType
        // uses.
        this.mixedWriteoffRegId = mixedWriteoffRegId;
    }
}
