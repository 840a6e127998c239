/*
 * Represents one bottle-unsealing event as a cached persistent entity that drives the creation of
 * a shop write-off document. An event is created with a status, an action and a source RAR id.
 * Processing code checks shouldProcess() and then moves the event on with markAsProcessed (linking
 * the created write-off), markAsTryAgain or markAsError. Each mark method records the time of the
 * first attempt only once. Every setter wraps its assignment in
 * updating()/update(), and the mark methods use the same bracket around all of their field
 * changes.
 */
package resto.external.egais.model.markinfo;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffType;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Одно событие распечатывания бутылки.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        // The clustered index on date orders the rows by event time. The documentId index allows
        // looking up the events that a given write-off document was created from.
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = "documentId")
})
@RootCachedEntity(loader = RestoEventLoader.class)
public class EgaisUnsealEvent extends RestoEvent implements EgaisEventBase {

    // Typed handle naming the sourceRarId field, so that code can refer to that column by name
    // instead of by a string literal.
    public static final Property<String> SOURCE_RAR_ID = new Property("sourceRarId");

    // Only the descriptive fields are set here; id and date go to RestoEvent. The fields group,
    // restaurantSection, dateFirstTry, processingError, documentId, documentNumber and
    // modifiedInfo start as null, and deleted starts as false. They are filled later by the
    // processing and setter methods.
    public EgaisUnsealEvent(Guid id,
                            @org.jetbrains.annotations.NotNull DepartmentEntity department,
                            @org.jetbrains.annotations.NotNull Date date,
                            @org.jetbrains.annotations.NotNull EgaisUnsealEventStatus status,
                            @org.jetbrains.annotations.NotNull EgaisUnsealEventAction action,
                            @org.jetbrains.annotations.NotNull String sourceRarId,
                            @Nullable EgaisShopWriteoffType writeoffType,
                            @Nullable Product product,
                            @Nullable String productBarCode,
                            @Nullable String egaisAlcCode,
                            @Nullable String egaisMarkCode,
                            @Nullable BigDecimal unpackedAmount,
                            @Nullable Integer volume,
                            @Nullable User barman) {
        super(id, date);
        this.department = department;
        this.action = action;
        this.status = status;
        this.sourceRarId = sourceRarId;
        this.writeoffType = writeoffType;
        this.product = product;
        this.productBarCode = productBarCode;
        this.egaisAlcCode = egaisAlcCode;
        this.egaisMarkCode = egaisMarkCode;
        this.unpackedAmount = unpackedAmount;
        this.volume = volume;
        this.barman = barman;
    }

    // No-argument constructor, as JPA requires, for loading from the database; the entity uses
    // field access, so persistence fills the fields directly. The three not-null fields are
    // explicitly nulled here until the load supplies their values.
    protected EgaisUnsealEvent() {
        action = null;
        status = null;
        sourceRarId = null;
    }

    public int getItemsCount() {
        return 0;
    }

    /**
     * @return true, если событие надо обработать.
     */
    public boolean shouldProcess() {
        // Delegates to the status flag, which is true only for NEW and TRY_AGAIN, so events in
        // EXPIRED, ERROR or PROCESSED are skipped.
        return status.shouldProcess();
    }

    /**
     * Перевод события в статус PROCESSED, привязка к созданному документу списания.
     * @param document документ списания.
     * @return рабочий экземпляр.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisUnsealEvent markAsProcessed(@org.jetbrains.annotations.NotNull EgaisShopWriteoff document) {
        // Clears any earlier error and copies both the id and the number from the write-off, so
        // the event keeps a link to its document. dateFirstTry is set only when it is still null,
        // so it keeps the first attempt. For example, a TRY_AGAIN on day 1 followed by PROCESSED
        // on day 3 leaves dateFirstTry at day 1.
        updating();
        processingError = null;
        status = EgaisUnsealEventStatus.PROCESSED;
        documentId = document.getId();
        documentNumber = document.getDocumentNumber();
        if (dateFirstTry == null) {
            dateFirstTry = TerminalSessionImpl.getOpDate();
        }
        update();
        return this;
    }

    /**
     * Перевод события в статус TRY_AGAIN (попробовать еще раз).
     * @param newProcessingError описание ошибки обработки.
     * @return рабочий экземпляр.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisUnsealEvent markAsTryAgain(@Nls @org.jetbrains.annotations.NotNull String newProcessingError) {
        // Stores the error text but leaves documentId and documentNumber as they are. TRY_AGAIN
        // still reports shouldProcess(), so the event will be picked up again.
        updating();
        processingError = newProcessingError;
        status = EgaisUnsealEventStatus.TRY_AGAIN;
        if (dateFirstTry == null) {
            dateFirstTry = TerminalSessionImpl.getOpDate();
        }
        update();
        return this;
    }

    /**
     * Перевод события в статус ERROR (окончательная ошибка).
     * @param newProcessingError описание ошибки обработки.
     * @return рабочий экземпляр.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisUnsealEvent markAsError(@Nls @org.jetbrains.annotations.NotNull String newProcessingError) {
        // ERROR reports shouldProcess() as false, so the event stops being processed. Its
        // mayRenew() flag is true, which marks it as a candidate for being renewed.
        updating();
        processingError = newProcessingError;
        status = EgaisUnsealEventStatus.ERROR;
        if (dateFirstTry == null) {
            dateFirstTry = TerminalSessionImpl.getOpDate();
        }
        update();
        return this;
    }

    /**
     * Признак, что запись скрыта от пользователя. Фактически заменяет физическое удаление.
     */
    @NotNull
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    // Hides the record instead of removing the row, so references to the event by id keep
    // resolving.
    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    /**
     * Состояние обработки события.
     */
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisUnsealEventStatus status;

    // The status is stored as its enum name in a column of length 10. EgaisUnsealEventStatus
    // checks every constant name against that limit when the enum is loaded.
    @org.jetbrains.annotations.NotNull
    public EgaisUnsealEventStatus getStatus() {
        return status;
    }

    // A direct assignment that skips the bookkeeping the mark methods do: it does not set
    // dateFirstTry, clear processingError or link a document.
    public void setStatus(@org.jetbrains.annotations.NotNull EgaisUnsealEventStatus status) {
        updating();
        this.status = status;
        update();
    }

    /**
     * Тип обработки события.
     */
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisUnsealEventAction action;

    @org.jetbrains.annotations.NotNull
    public EgaisUnsealEventAction getAction() {
        return action;
    }

    public void setAction(@org.jetbrains.annotations.NotNull EgaisUnsealEventAction action) {
        updating();
        this.action = action;
        update();
    }

    /**
     * Идентификатор RAR-строки, к которой относится событие.
     */
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    // Changing this moves the event to another RAR line. The value must stay non-null, as
    // toStringOverride and the constructor contract expect.
    public void setSourceRarId(@org.jetbrains.annotations.NotNull String sourceRarId) {
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    /**
     * Тип документа списания.
     */
    @Nullable
    @Type(type = "resto.external.egais.model.shop.EgaisShopWriteoffTypeMapping")
    @Column(length = 40)
    private EgaisShopWriteoffType writeoffType;

    @Nullable
    public EgaisShopWriteoffType getWriteoffType() {
        return writeoffType;
    }

    // The write-off type is persisted through the custom EgaisShopWriteoffTypeMapping type in a
    // column of 40 characters.
    public void setWriteoffType(@Nullable EgaisShopWriteoffType writeoffType) {
        updating();
        this.writeoffType = writeoffType;
        update();
    }

    /**
     * Товар для документа списания.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @Nullable
    public Product getProduct() {
        return product;
    }

    public void setProduct(@Nullable Product product) {
        updating();
        this.product = product;
        update();
    }

    /**
     * Штрихкод распознанного товара.
     */
    @Nullable
    private String productBarCode;

    @Nullable
    public String getProductBarCode() {
        return productBarCode;
    }

    public void setProductBarCode(@Nullable String productBarCode) {
        updating();
        this.productBarCode = productBarCode;
        update();
    }

    /**
     * ЕГАИС-код распознанной продукции.
     */
    @Nullable
    private String egaisAlcCode;

    @Nullable
    public String getEgaisAlcCode() {
        return egaisAlcCode;
    }

    public void setEgaisAlcCode(@Nullable String egaisAlcCode) {
        updating();
        this.egaisAlcCode = egaisAlcCode;
        update();
    }

    /**
     * ЕГАИС-код распечатанной марки.
     */
    @Nullable
    private String egaisMarkCode;

    @Nullable
    public String getEgaisMarkCode() {
        return egaisMarkCode;
    }

    public void setEgaisMarkCode(@Nullable String egaisMarkCode) {
        updating();
        this.egaisMarkCode = egaisMarkCode;
        update();
    }

    /**
     * Распечатанный объем бутылки/пакета.
     */
    @Nullable
    private BigDecimal unpackedAmount;

    @Nullable
    public BigDecimal getUnpackedAmount() {
        return unpackedAmount;
    }

    // The setter keeps its name as spelled here, while the getter it pairs with is
    // getUnpackedAmount.
    public void setUnpcakedAmount(@Nullable BigDecimal unpackedAmount) {
        updating();
        this.unpackedAmount = unpackedAmount;
        update();
    }

    /**
     * Емкость тары.
     */
    @Nullable
    private Integer volume;

    @Nullable
    public Integer getVolume() {
        return volume;
    }

    public void setVolume(@Nullable Integer volume) {
        updating();
        this.volume = volume;
        update();
    }

    /**
     * Бармен.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User barman;

    @Nullable
    public User getBarman() {
        return barman;
    }

    public void setBarman(@Nullable User barman) {
        updating();
        this.barman = barman;
        update();
    }

    /**
     * Откуда пришло событие.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Group group;

    @Nullable
    public Group getGroup() {
        return group;
    }

    public void setGroup(@Nullable Group group) {
        updating();
        this.group = group;
        update();
    }

    /**
     * Откуда пришло событие.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection restaurantSection;

    @Nullable
    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(@Nullable RestaurantSection restaurantSection) {
        updating();
        this.restaurantSection = restaurantSection;
        update();
    }

    /**
     * Дата первой попытки обработки.
     */
    @Nullable
    @DefaultNull
    private Date dateFirstTry;

    @Nullable
    public Date getDateFirstTry() {
        return dateFirstTry;
    }

    public void setDateFirstTry(@Nullable Date dateFirstTry) {
        updating();
        // Unlike the mark methods, which store TerminalSessionImpl.getOpDate() directly, this
        // setter passes the value through DateUtils.copyDate before storing it.
        this.dateFirstTry = DateUtils.copyDate(dateFirstTry);
        update();
    }

    /**
     * Описание ошибки обработки.
     */
    @Nullable
    @DefaultNull
    @Nls
    private String processingError;

    @Nullable
    public String getProcessingError() {
        return processingError;
    }

    public void setProcessingError(@Nullable String processingError) {
        updating();
        this.processingError = processingError;
        update();
    }

    /**
     * Ссылка на созданный документ списания.
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid documentId;

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    // markAsProcessed normally sets this together with documentNumber. Setting only one of them
    // here can leave the id and the number describing different documents.
    public void setDocumentId(@Nullable Guid documentId) {
        updating();
        this.documentId = documentId;
        update();
    }

    /**
     * Номер созданного документа списания.
     */
    @Nullable
    @DefaultNull
    private String documentNumber;

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    /**
     * Информация об изменении записи.
     */
    @Nullable
    @DefaultNull
    private OperationInfo modifiedInfo;

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    // Like every other field change, this goes through the updating()/update() bracket.
    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    @Override
    protected String toStringOverride() {
        // StringUtils.abbreviate limits the mark code to 10 characters including the "..." suffix.
        // A 20-character mark prints as its first 7 characters plus "...", and a null mark prints
        // as "null". The other fields are printed in full.
        return String.format("%s {status=%s:%s, rarId=%s, alcCode=%s, mark=%s}",
            super.toStringOverride(),
            status, action,
            sourceRarId,
            egaisAlcCode,
            StringUtils.abbreviate(egaisMarkCode, 10));
    }
}
