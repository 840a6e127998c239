/*
 * Persistent entity for one time-table row that binds a key to a line of an EGAIS document. The
 * key is a source id, a bRegId and an optional mark. The row also holds the mark count, an
 * optional volume change and a limit on the end date. All state is final and set only by the
 * public constructor. The no-argument constructor exists for the persistence layer, which fills
 * the fields directly because access type is FIELD. Rows are cached through
 * CachingHibernateEntityLoader and clustered on dateTo and sourceRarId.
 */
package resto.external.egais.marktable;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.chain.menu.dao.WithDocumentIdNumberNotNull;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.utils.DateUtils;

/**
 * Данные по привязке кода KM из документа ЕГАИС по Ф2 к строке документа ЕГАИС с количеством
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = {"dateTo", "sourceRarId"}, clustered = true))
public class EgaisMarkTableItem extends AbstractKeyedTimeTableItem<EgaisMarkTableItemKey> implements WithDocumentIdNumberNotNull {
    // Property paths used by EgaisMarkTableItemCriteriaBuilder to query and project the key's
    // parts; EGAIS_MARK points at the mark string inside the embedded EgaisMark.
    public static final Property<String> SOURCE_RAR_ID = new Property<>("sourceRarId");
    public static final Property<String> B_REG_ID = new Property<>("bRegId");
    public static final Property<String> EGAIS_MARK = new Property<>("egaisMark.mark");

    /** ключ записи таблицы соответствий */
    @NotNull
    @Embedded
    @AttributeOverrides({
            // Flattens the embedded key into three plain columns, sourceRarId, bRegId and
            // egaisMark, which are the column names the Property constants above rely on.
            @AttributeOverride(name = "sourceRarId", column = @Column(name = "sourceRarId", length = 64)),
            @AttributeOverride(name = "bRegId", column = @Column(name = "bRegId", length = 64)),
            @AttributeOverride(name = "egaisMark.mark", column = @Column(name = "egaisMark")),
    })
    @org.jetbrains.annotations.NotNull
    private final EgaisMarkTableItemKey key;
    /**
     * поля ЕГАИС-кода ключа в строковом виде (служебное поле)
     */
    @Column(length = 40)
    @DefaultNull
    @Nullable
    private final String egaisMarkFields;
    /**
     * ограничение даты окончания действия
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date dateToLimit;
    /** количество кодов маркировки */
    private final int markCount;
    /** изменение объёма */
    @DefaultNull
    @Nullable
    private final Integer deltaVolume;
    /** тип документа ЕГАИС, в котором задана связь */
    @NotNull
    @Column(length = 30)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private final EgaisDocumentTypes documentType;
    /** глобальный уникальный идентификатор документа */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentId;
    /** глобальный уникальный идентификатор элемента документа */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentItemId;
    /** номер соответствующего документа */
    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String documentNumber;
    /** номер строки документа */
    @DefaultNumber(1)
    @NotNull
    private final Integer documentItemNumber;
    /** ИД документа в ЕГАИС */
    @Nullable
    @Column(length = 64)
    private final String documentRegId;

    // Used only by the persistence layer. Every field starts as null or zero, and the stored
    // values are written straight into the final fields afterwards.
    @ConstructorWithoutArgs
    protected EgaisMarkTableItem() {
        key = null;
        egaisMarkFields = null;
        dateToLimit = null;
        markCount = 0;
        deltaVolume = null;
        documentType = null;
        documentId = null;
        documentItemId = null;
        documentNumber = null;
        documentItemNumber = null;
        documentRegId = null;
    }

    // documentItemNumber is declared @NotNull for bean validation but is not annotated for the IDE
    // here, so a null passes the constructor and fails only at validation time.
    public EgaisMarkTableItem(Guid id, @org.jetbrains.annotations.NotNull Date applyingDate,
                              @org.jetbrains.annotations.NotNull EgaisMarkTableItemKey key,
                              @org.jetbrains.annotations.NotNull Date dateToLimit, int markCount, @Nullable Integer deltaVolume,
                              @org.jetbrains.annotations.NotNull EgaisDocumentTypes documentType,
                              @org.jetbrains.annotations.NotNull Guid documentId,
                              @org.jetbrains.annotations.NotNull Guid documentItemId,
                              @org.jetbrains.annotations.NotNull String documentNumber, Integer documentItemNumber,
                              @Nullable String documentRegId) {
        // The applying date is normalised by HibernateUtil.roundDateStrict before it becomes the
        // row's start date. A caller that later compares a raw date with this row's start must
        // therefore pass an already normalised value, as the equality check in EgaisMarkTable
        // requires.
        super(id, HibernateUtil.roundDateStrict(applyingDate));
        this.key = key;
        // egaisMarkFields is derived from the key's mark here and nowhere else. Because the key is
        // final, the two can never drift apart; formatFieldsNullable is given the possibly null
        // mark.
        egaisMarkFields = EgaisMark.formatFieldsNullable(key.getEgaisMark());
        this.dateToLimit = DateUtils.copyDate(dateToLimit);
        // markCount is a primitive, so a row built by the no-argument constructor reads 0 until
        // the stored value is loaded.
        this.markCount = markCount;
        // A null deltaVolume is allowed and is stored as a database NULL.
        this.deltaVolume = deltaVolume;
        this.documentType = documentType;
        this.documentId = documentId;
        this.documentItemId = documentItemId;
        this.documentNumber = documentNumber;
        this.documentItemNumber = documentItemNumber;
        this.documentRegId = documentRegId;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisMarkTableItemKey getKey() {
        return key;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateToLimit() {
        return dateToLimit;
    }

    public int getMarkCount() {
        return markCount;
    }

    @Nullable
    public Integer getDeltaVolume() {
        return deltaVolume;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getDocumentType() {
        return documentType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public Integer getDocumentItemNumber() {
        return documentItemNumber;
    }

    @Nullable
    public String getDocumentRegId() {
        return documentRegId;
    }

    @Override
    protected String toStringOverride() {
        // documentItemNumber is formatted with %d; if it is null, Formatter prints "null" instead
        // of failing. The output starts with the base class text, then the count, the document
        // type, the document id, the document number, the item number and the item id.
        return String.format("%s {count = %s, document = %s[%s] #%s, documentItem = #%d[%s]}",
                             super.toStringOverride(), markCount, documentType, documentId, documentNumber, documentItemNumber, documentItemId);
    }
}
