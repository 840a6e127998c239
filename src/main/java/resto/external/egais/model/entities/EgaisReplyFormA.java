/*
 * Stores the EGAIS reply about form A for one aRegId as a cached root entity. Original client and
 * product info are saved as XML through XMLSerializableType, keyed by this class and field name,
 * while document numbers, GTD data, quantity and dates are plain nullable columns. A constructor
 * sets the required values, and the rest arrive later through setters, with every date passed
 * through DateUtils.copyDate. The entity has no child items, and its string form shows aRegId, the
 * client's registration id and the product's alcCode.
 */
package resto.external.egais.model.entities;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.model.EgaisConstraint;
import resto.external.egais.model.EgaisConstraints;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.utils.DateUtils;

/** Сведения по форме А. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader=CachingHibernateEntityLoader.class)
@TableIndexes({
    // aRegId is declared unique under the same column name for Postgres and other databases, so
    // each aRegId should map to at most one row.
    @TableIndex(postgresColumnNames={"aRegId"}, columnNames={"aRegId"}, unique = true),
})
@SuppressWarnings("unused")
public class EgaisReplyFormA extends CachedEntity {

    /** Номер документа, полученный при запросе */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String aRegId;

    /** Данные контрагента, от которых пришла накладная, указанные в ЕГАИС. */
    @Type(type =  "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisReplyFormA"),
            @Parameter(name = "fieldName", value = "originalClient")
    })
    @Nullable
    private EgaisOrganizationInfo originalClient;

    /** Номер оригинального документа. */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @Nullable
    private String originalDocNumber;

    /** Дата оригинального документа */
    @Nullable
    private Date originalDocDate;

    /** Информация о продукте. */
    @NotNull
    @Type(type =  "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisReplyFormA"),
            @Parameter(name = "fieldName", value = "productInfo")
    })
    @org.jetbrains.annotations.NotNull
    private EgaisProductInfo productInfo;

    /** Дата розлива */
    @Nullable
    private Date bottlingDate;

    /** Количество. С точки зрения ЕГАИС */
    @Nullable
    private BigDecimal quantity;

    /** Рег. номер справки Б */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @Nullable
    private String egaisNumber;

    /** Дата выдачи справки Б */
    @Nullable
    private Date egaisDate;

    /** Номер ТТН ГТЕ */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @Nullable
    private String gtdNumber;

    /** Дата ТТН ГТЕ */
    @Nullable
    private Date gtdDate;

    /** Дата-время загрузки информации */
    @DefaultNull
    @Nullable
    private Date dateUpdated;

    // Persistence-only constructor: both required fields start null and are filled from the row
    // under field access, so getProductInfo and toStringOverride are only meaningful after
    // loading.
    protected EgaisReplyFormA() {
        aRegId = null;
        productInfo = null;     // @NotNull
    }

    // Sets only the values a valid row needs; all optional columns, including dateUpdated, stay
    // null until their setters run.
    public EgaisReplyFormA(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String aRegId, @org.jetbrains.annotations.NotNull EgaisProductInfo productInfo) {
        super(id);
        this.aRegId = aRegId;
        this.productInfo = productInfo;
    }

    @Override
    public int getItemsCount() {
        // The reply is a single flat record, so it always reports zero items.
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public String getaRegId() {
        return aRegId;
    }

    public void setaRegId(@org.jetbrains.annotations.NotNull String aRegId) {
        // A changed aRegId must still be unique across the table because of the unique index.
        this.aRegId = aRegId;
    }

    @Nullable
    public EgaisOrganizationInfo getOriginalClient() {
        return originalClient;
    }

    public void setOriginalClient(@Nullable EgaisOrganizationInfo originalClient) {
        // With null here, toStringOverride prints originalClientRegId=null instead of calling
        // getClientRegId.
        this.originalClient = originalClient;
    }

    @Nullable
    public String getOriginalDocNumber() {
        return originalDocNumber;
    }

    public void setOriginalDocNumber(@Nullable String originalDocNumber) {
        this.originalDocNumber = originalDocNumber;
    }

    @Nullable
    public Date getOriginalDocDate() {
        return originalDocDate;
    }

    public void setOriginalDocDate(@Nullable Date originalDocDate) {
        // Stores the result of DateUtils.copyDate, not the caller's Date; the getter returns the
        // stored field itself, so changing the returned Date changes the entity.
        this.originalDocDate = DateUtils.copyDate(originalDocDate);
    }

    @org.jetbrains.annotations.NotNull
    public EgaisProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(@org.jetbrains.annotations.NotNull EgaisProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    @Nullable
    public Date getBottlingDate() {
        return bottlingDate;
    }

    public void setBottlingDate(@Nullable Date bottlingDate) {
        this.bottlingDate = DateUtils.copyDate(bottlingDate);
    }

    @Nullable
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(@Nullable BigDecimal quantity) {
        // Stored as given; BigDecimal is immutable, so sharing the instance is harmless.
        this.quantity = quantity;
    }

    @Nullable
    public String getEgaisNumber() {
        return egaisNumber;
    }

    public void setEgaisNumber(@Nullable String egaisNumber) {
        // The NOT_EMPTY_STRING_50 constraint on this field is not checked here; the setter stores
        // any value, null included.
        this.egaisNumber = egaisNumber;
    }

    @Nullable
    public Date getEgaisDate() {
        return egaisDate;
    }

    public void setEgaisDate(@Nullable Date egaisDate) {
        this.egaisDate = DateUtils.copyDate(egaisDate);
    }

    @Nullable
    public String getGtdNumber() {
        return gtdNumber;
    }

    public void setGtdNumber(@Nullable String gtdNumber) {
        this.gtdNumber = gtdNumber;
    }

    @Nullable
    public Date getGtdDate() {
        return gtdDate;
    }

    public void setGtdDate(@Nullable Date gtdDate) {
        this.gtdDate = DateUtils.copyDate(gtdDate);
    }

    @Nullable
    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(@Nullable Date dateUpdated) {
        // Copied like the other dates; no constructor sets it.
        this.dateUpdated = DateUtils.copyDate(dateUpdated);
    }

    @Override
    protected String toStringOverride() {
        // With no client set this gives e.g. "<base> {aRegId=A1, originalClientRegId=null,
        // alcCode=C1}", where defaultToString supplies the leading part; productInfo is read
        // without a null check, so it must be set first.
        return String.format("%s {aRegId=%s, originalClientRegId=%s, alcCode=%s}",
                defaultToString(this),
                aRegId,
                originalClient == null ? null : originalClient.getClientRegId(),
                productInfo.getAlcCode()
        );
    }
}
