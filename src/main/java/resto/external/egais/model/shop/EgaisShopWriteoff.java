/*
 * Persisted shop write-off document whose lines are EgaisShopWriteoffItem rows. It carries a
 * register, a write-off type, sorted links to internal documents, an optional last automatic
 * update time and an optional group id. Its status and deleted flag decide how reprocessLocal and
 * reprocessMarks treat it, and both hand the work to services from RestoServiceLocator. Every item
 * lookup streams over getItems() and picks one item by num, and newRequestRepealOutgoing turns the
 * items into a repeal request. Setters for the register, type, links, update time and group id
 * put the assignment between the inherited updating() and update() calls.
 */
package resto.external.egais.model.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.WithEgaisRegister;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.numbers.EgaisDocumentLink;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealItem;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.repeal.WithRequestRepealOutgoing;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
	// The clustered index on dateIncoming places table rows in that column's order.
	@TableIndex(columnNames = { "dateIncoming" }, clustered = true)
})
public class EgaisShopWriteoff extends EgaisAbstractInternalDocument<EgaisShopWriteoffItem> 
		implements WithRequestRepealOutgoing, WithEgaisRegister {

	// Stored by enum constant name in a column of at most 10 characters; reprocessMarks only
	// processes marks when this is STORE.
	@NotNull
	@Column(length = 10)
	@Enumerated(EnumType.STRING)
	@org.jetbrains.annotations.NotNull
	private EgaisRegister egaisRegister;

	// Mapped through the custom EgaisShopWriteoffTypeMapping type into a column of at most 40
	// characters.
	@NotNull
	@Type(type = "resto.external.egais.model.shop.EgaisShopWriteoffTypeMapping")
	@Column(length = 40)
	@org.jetbrains.annotations.NotNull
	private EgaisShopWriteoffType egaisWriteoffType;

	// The links belong to this document. Saves and deletes cascade, and a link dropped from the
	// list is deleted as an orphan. The list loads eagerly, with one subselect for all loaded
	// documents, and is kept in LinkComparator order. The document_id column on the link rows may
	// not be null.
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "document_id", nullable = false)
	@Fetch(FetchMode.SUBSELECT)
	@Cascade({ org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	@Sort(type = SortType.COMPARATOR, comparator = EgaisDocumentLink.LinkComparator.class)
	@org.jetbrains.annotations.NotNull
	private List<EgaisShopWriteoffLink> internalDocuments = new ArrayList<>();

	/** Дата и время последнего автоматического обновления документа. */
	@DefaultNull
	@Nullable
	private Date dateLastAutomaticUpdate = null;

	/**
	 * Идентификатор группы документов.
	 */
	@DefaultNull
	@Type(type="resto.db.hibernate.type.GuidType")
	@Nullable
	private Guid groupId;

	// Framework constructor: the required register and type stay null until the persistence layer
	// fills them.
	@ConstructorWithoutArgs(publicInSharp = true)
	protected EgaisShopWriteoff() {
		egaisRegister = null;
		egaisWriteoffType = null;
	}

	public EgaisShopWriteoff(@org.jetbrains.annotations.NotNull Guid id,
	                         @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
	                         @org.jetbrains.annotations.NotNull EgaisRegister egaisRegister,
	                         @org.jetbrains.annotations.NotNull EgaisShopWriteoffType egaisWriteoffType,
	                         boolean isAutomatic,
	                         @org.jetbrains.annotations.NotNull String sourceRarId,
	                         @Nullable DepartmentEntity department
	) {
		// The parent takes the id, automatic flag, department, status and source id; only the
		// register and type are kept here, and the link list starts empty.
		super(id, isAutomatic, department, status, sourceRarId);
		this.egaisRegister = egaisRegister;
		this.egaisWriteoffType = egaisWriteoffType;
	}

	@Override
	public void reprocessLocal() {
		// The flag is true only when the status is accountable and the document is not deleted, so
		// a deleted or non-accountable write-off is reprocessed as not counting.
		RestoServiceLocator.get(EgaisInventoryCalculator.class)
				.reprocessDocument(getStatus().isAccountable() && !isDeleted(), this);
	}

	@Override
	public void reprocessMarks() {
		EgaisMarkTableProcessing marks = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
		// Documents outside the STORE register, with a non-accountable status, or deleted keep no
		// processed marks: they are only unprocessed.
		if (getEgaisRegister() != EgaisRegister.STORE || !getStatus().isAccountable() || isDeleted()) {
			marks.unprocessMarks(this);
			return;
		}

		// Every mark of this document is unprocessed before the loop, so each run starts from none
		// and a mark no longer on any item does not stay processed.
		marks.unprocessMarks(this);
		for (EgaisShopWriteoffItem item : getItems()) {
			if (item.getBRegId() != null && item.getMarks() != null) {
				// A null packed flag counts as packed; otherwise isReallyPacked decides, and an
				// item failing the check keeps its marks unprocessed.
				boolean process = item.getProductInfo().getPacked() == null || item.getProductInfo().isReallyPacked();

				if (process) {
					// The bRegId, the marks, this document and the item go along together, so each
					// processed mark is tied to this exact line.
					marks.processMarks(false, item.getBRegId(), item.getMarks(), this, item);
				}
			}
		}

	}
	

	@Nullable
	public EgaisShopWriteoffItem getItemByMark(@org.jetbrains.annotations.NotNull EgaisMark egaisMark) {
		// Among items whose mark list contains the mark (by EgaisMark equality), the lowest num
		// wins. For example, if items num 3 and num 1 both hold it, num 1 is returned; if none
		// does, the result is null.
		return getItems().stream()
				.filter(i -> i.getMarks() != null && i.getMarks().contains(egaisMark))
				.sorted(Comparator.comparing(EgaisShopWriteoffItem::getNum)).findFirst().orElse(null);
	}

	@Nullable
	public EgaisShopWriteoffItem getItemBybRegId(@org.jetbrains.annotations.NotNull String alcCode, @Nullable String bRegId) {
		// Objects.equals makes a null bRegId match only items whose bRegId is also null; among the
		// matches the lowest num is returned.
		return getItems().stream()
				.filter(i -> alcCode.equals(i.getProductInfo().getAlcCode()))
				.filter(i -> Objects.equals(bRegId, i.getBRegId()))
				.sorted(Comparator.comparing(EgaisShopWriteoffItem::getNum)).findFirst().orElse(null);
	}

	@Nullable
	public EgaisShopWriteoffItem getItemBybRegIdWithNoMarks(@org.jetbrains.annotations.NotNull String alcCode, @Nullable String bRegId) {
		// Works like getItemBybRegId but also skips items that have marks; a null mark list and an
		// empty one both count as no marks.
		return getItems().stream()
				.filter(i -> alcCode.equals(i.getProductInfo().getAlcCode()))
				.filter(i -> Objects.equals(bRegId, i.getBRegId()))
				.filter(i -> i.getMarks() == null || i.getMarks().isEmpty())
				.sorted(Comparator.comparing(EgaisShopWriteoffItem::getNum)).findFirst().orElse(null);
	}
	@Nullable
	public EgaisShopWriteoffItem getItemByAlcCode(@org.jetbrains.annotations.NotNull String alcCode) {
		// Returns the first item by ascending num with this alcCode, whatever its amount, bRegId
		// or marks.
		return getItems().stream()
				.filter(i -> alcCode.equals(i.getProductInfo().getAlcCode()))
				.sorted(Comparator.comparing(EgaisShopWriteoffItem::getNum)).findFirst().orElse(null);
	}

	/**
	 * Возвращает последний по номеру элемент с таким алкогольным кодом и ненулевым списанием
	 * (по количеству или объёму), либо null, если такого нет.
	 * @param alcCode алкогольный код, по которому ищем элемент в списании
	 */
	@Nullable
	public EgaisShopWriteoffItem getNonZeroItemByAlcCodeReversed(@org.jetbrains.annotations.NotNull String alcCode) {
		// An item counts when its amount is above zero or its volume is a positive number, and the
		// sort runs by num descending. For example, given num 2 with amount 0 and volume 5 and num
		// 4 with amount 1, num 4 is returned; an item with amount 0 and a null volume is never
		// returned.
		return getItems().stream()
				.filter(i -> alcCode.equals(i.getProductInfo().getAlcCode()) &&
						(DecimalUtils.guardNulls(i.getAmount()).signum() > 0 || i.getVolume() != null && i.getVolume() > 0))
				.sorted(Comparator.comparing(EgaisShopWriteoffItem::getNum, Comparator.reverseOrder())).findFirst().orElse(null);

	}

	@Override
	@org.jetbrains.annotations.NotNull
	public EgaisDocumentTypes getType() {
		return EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF;
	}

	@Override
	@org.jetbrains.annotations.NotNull
	public List<Enum<?>> getStatusesUntyped() {
		// The document has a single status, so the list holds exactly that one element and callers
		// cannot change it.
		return Collections.<Enum<?>>singletonList(getStatus());
	}

	/**
	 * Дата документа для целей сортировки по FIFO.
	 * Для документов в статусе <code>UPDATING</code> она может отличаться от даты добавления.
	 *
	 * @return Дата документа для целей сортировки по FIFO, или null, если она не задана.
	 */
	@Nullable
	@Override
	public Date getDateEffectiveForFifo() {
		final EgaisInternalDocumentStatus status = getStatus();
		// The next-day date applies only while the status is UPDATING and an automatic update time
		// is recorded; in every other case the parent's date is used.
		if (status == EgaisInternalDocumentStatus.UPDATING && dateLastAutomaticUpdate != null) {
			return DateUtils.toStartOfTheNextDay(dateLastAutomaticUpdate);
		} else {
			return super.getDateEffectiveForFifo();
		}
	}

	@Override
	@org.jetbrains.annotations.NotNull
	public EgaisRequestRepeal newRequestRepealOutgoing() {
		// The request starts in REQUESTED status, and each item becomes a repeal item through
		// convertItem.
		return EgaisRequestRepeal.forDocument(
				this, EgaisRequestRepealStatus.REQUESTED, this::convertItem);
	}

	@org.jetbrains.annotations.NotNull
	private EgaisRequestRepealItem convertItem(@org.jetbrains.annotations.NotNull EgaisShopWriteoffItem item) {
		// Each repeal item gets a fresh Guid but keeps the source item's num, product data, unit,
		// container, price, marks, volume and bRegId. The amount passes through
		// DecimalUtils.guardNulls first, as in getNonZeroItemByAlcCodeReversed.
		return new EgaisRequestRepealItem(Guid.next(),
				item.getNum(),
				item.getProductInfo(),
				item.getProduct(),
				item.getSupplierProduct(),
				item.getAmountUnit(),
				item.getContainerId(),
				item.getPrice(),
				DecimalUtils.guardNulls(item.getAmount()),
				item.getMarks(),
				item.getVolume(),
				item.getBRegId()
		);
	}

	@Override
	@org.jetbrains.annotations.NotNull
	public EgaisRegister getEgaisRegister() {
		return egaisRegister;
	}

	public void setEgaisRegister(@org.jetbrains.annotations.NotNull EgaisRegister egaisRegister) {
		updating();
		this.egaisRegister = egaisRegister;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public EgaisShopWriteoffType getEgaisWriteoffType() {
		return egaisWriteoffType;
	}

	public void setEgaisWriteoffType(@org.jetbrains.annotations.NotNull EgaisShopWriteoffType egaisWriteoffType) {
		// The assignment sits between the inherited updating() and update() calls, the same order
		// the setters below keep.
		updating();
		this.egaisWriteoffType = egaisWriteoffType;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public List<EgaisShopWriteoffLink> getInternalDocuments() {
		return internalDocuments;
	}

	public void setInternalDocuments(@org.jetbrains.annotations.NotNull List<EgaisShopWriteoffLink> internalDocuments) {
		updating();
		this.internalDocuments = internalDocuments;
		update();
	}

	@Nullable
	public Date getDateLastAutomaticUpdate() {
		return dateLastAutomaticUpdate;
	}

	// Only getDateEffectiveForFifo reads this, and only while the status is UPDATING; a null here
	// makes that method use the parent's date.
	public void setDateLastAutomaticUpdate(@Nullable Date dateLastAutomaticUpdate) {
		updating();
		this.dateLastAutomaticUpdate = dateLastAutomaticUpdate;
		update();
	}

	@Nullable
	public Guid getGroupId() {
		return groupId;
	}

	public void setGroupId(@Nullable Guid groupId) {
		updating();
		this.groupId = groupId;
		update();
	}
}
