/*
 * Holds one form B certificate as a cache-backed persistent entity. It records the sender under
 * two ids: the one used when the certificate was read, and the one printed in the document. It
 * also records the waybill's registration id, number and date, the shipper, the recipient, an
 * optional supplier and a list of item rows. The three organization blocks and the item list are
 * stored as XML through XMLSerializableType, each column identified by its className and fieldName
 * parameters, and the table gets a clustered index on wbDate and wbNumber instead of inherited
 * ones. The public constructor fixes the waybill identity and parties; identity, fix number, fix
 * date and supplier are filled in afterwards through setters.
 */
package resto.external.egais.model;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Справка Б согласно формату данных.
 * Справка Б в общем виде это список продукции.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(
        inheritIndexes = false,
        value = @TableIndex(columnNames = {"wbDate", "wbNumber"}, clustered = true)
)
public class EgaisBTicket extends CachedEntity {

    /**
     * Регистрационный номер предприятия-отпралителя на источнике данных.
     */
    @NotNull
    private String sourceRarId;

    /**
     * Регистрационный номер предприятия-отправителя, который фигурирует в документе.
     *
     * {@link #sourceRarId} и {@link #senderRarId} могут различаться,
     * например, в текстовом файле может быть указан ритейл-регистрационный номер ИП,
     * а {@code XML}-версия прийдёт только от родительской организации.
     */
    @NotNull
    private String senderRarId;

    /**
     * Идентификационный номер справки Б.
     */
    @Nullable
    private String identity;

    /**
     * Номер справки 2.
     */
    @Nullable
    private String egaisFixNumber;

    /**
     * Дата создания ТТН. Из накладной.
     */
    @Nullable
    private Date egaisFixDate;

    /**
     * Регистрационный номер накладной.
     */
    @NotNull
    private String wbRegId;

    /**
     * Номер документа.
     *
     * ТТН уникальна по отправителю, регистарционному номеру и дате прихода
     * (а не формирования как сказано в требованиях к оборудованию).
     */
    @NotNull
    private String wbNumber;

    /**
     * Дата документа создания в 1С.
     *
     * ТТН уникальна по отправителю, регистарционному номеру и дате прихода
     * (а не формирования как сказано в требованиях к оборудованию).
     * Данное поле задаёт дату входящего документа,
     * {@link #egaisFixDate} - дату создания документа в 1С.
     */
    @NotNull
    private Date wbDate;

    /**
     * Информация об отправителе.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisBTicket"),
                    @Parameter(name = "fieldName", value = "shipperInfo")
            }
    )
    @NotNull
    private EgaisOrganizationInfo shipperInfo;

    /**
     * Информация об получателе.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisBTicket"),
                    @Parameter(name = "fieldName", value = "recipientInfo")
            }
    )
    @NotNull
    private EgaisOrganizationInfo recipientInfo;

    /**
     * Информация об поставщике документа. Элемент согласно формату данных {@code Supplier}.
     *
     * В документах по перемещению не используется.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisBTicket"),
                    @Parameter(name = "fieldName", value = "supplierInfo")
            }
    )
    @Nullable
    private EgaisOrganizationInfo supplierInfo;

    /**
     * Позиции справки Б.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisBTicket"),
                    @Parameter(name = "fieldName", value = "items")
            }
    )
    @NotNull
    private List<EgaisBTicketItem> items = Lists.newArrayList();

    /**
     * Скрытый конструктор для Hibernate.
     */
    protected EgaisBTicket() {
        // Leaves every field marked NotNull as null, so an instance made here carries nulls in
        // sourceRarId, wbNumber, wbDate and the parties until Hibernate populates it from a row.
        this.sourceRarId = null;
        this.senderRarId = null;
        this.wbRegId = null;
        this.wbNumber = null;
        this.wbDate = null;
        this.shipperInfo = null;
        this.recipientInfo = null;
    }

    /**
     * Создаёт новую справку Б с указанными идентификатором и номером.
     *
     * @param sourceRarId     - регистарционный номер отправителя в соответсвии с информацией для
     *                        чтения (в названии файла или получении из сервиса)
     * @param senderRarId     - регистарционный номер отправителя в документе
     * @param wbNumber        - номер документа из справки Б.
     * @param wbDate          - дата документа из справки Б.
     * @param shipperInfo     - информация об отправителе.
     * @param recipientInfo   - информация о получателе.
     */
    public EgaisBTicket(@NotNull final String sourceRarId,
                        @NotNull final String senderRarId,
                        @NotNull final String wbRegId,
                        @NotNull final String wbNumber,
                        @NotNull final Date wbDate,
                        @NotNull final EgaisOrganizationInfo shipperInfo,
                        @NotNull final EgaisOrganizationInfo recipientInfo) {
        // Each ticket built here takes its id from Guid.next() before any field is set; identity,
        // egaisFixNumber, egaisFixDate and supplierInfo stay null, and items stays the empty list
        // from its initializer.
        super(Guid.next());
        this.sourceRarId = sourceRarId;
        this.senderRarId = senderRarId;
        this.wbRegId = wbRegId;
        this.wbNumber = wbNumber;
        // The date goes through DateUtils.copyDate rather than being stored as given, as
        // setEgaisFixDate also does; every other argument, including both organization objects, is
        // kept by reference.
        this.wbDate = DateUtils.copyDate(wbDate);

        this.shipperInfo = shipperInfo;
        this.recipientInfo = recipientInfo;
    }

    /**
     * Количество позиций в справке.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * Помечает объект как удалённый.
     */
    @Override
    public void delete() {
        super.delete();
    }

    public @NotNull String getSourceRarId() {
        return sourceRarId;
    }

    public void setSourceRarId(@NotNull final String sourceRarId) {
        // updating() runs before the field changes and update() after it; every setter in this
        // class keeps that order, and a new setter should follow the same bracket.
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    public @NotNull String getSenderRarId() {
        return senderRarId;
    }

    public void setSenderRarId(@NotNull final String senderRarId) {
        updating();
        this.senderRarId = senderRarId;
        update();
    }

    public @Nullable String getIdentity() {
        return identity;
    }

    // Null is accepted here and in the other nullable setters, which lets a caller clear the
    // value.
    public void setIdentity(@Nullable final String identity) {
        updating();
        this.identity = identity;
        update();
    }

    public @Nullable String getEgaisFixNumber() {
        return egaisFixNumber;
    }

    public void setEgaisFixNumber(@Nullable final String egaisFixNumber) {
        updating();
        this.egaisFixNumber = egaisFixNumber;
        update();
    }

    public @Nullable Date getEgaisFixDate() {
        return egaisFixDate;
    }

    public void setEgaisFixDate(@Nullable final Date egaisFixDate) {
        updating();
        this.egaisFixDate = DateUtils.copyDate(egaisFixDate);
        update();
    }

    // wbRegId, wbDate, wbNumber, shipperInfo and recipientInfo have no setters in this class, so
    // the constructor fixes them for the life of the object.
    public @NotNull String getWbRegId() {
        return wbRegId;
    }

    public @NotNull Date getWbDate() {
        return wbDate;
    }

    public @NotNull String getWbNumber() {
        return wbNumber;
    }

    public @NotNull EgaisOrganizationInfo getShipperInfo() {
        return shipperInfo;
    }

    public @NotNull EgaisOrganizationInfo getRecipientInfo() {
        return recipientInfo;
    }

    public @Nullable EgaisOrganizationInfo getSupplierInfo() {
        return supplierInfo;
    }

    public void setSupplierInfo(@Nullable final EgaisOrganizationInfo supplierInfo) {
        updating();
        // Stays null unless set here, because the constructor never takes a supplier.
        this.supplierInfo = supplierInfo;
        update();
    }

    // Returns the stored list itself; with no setter for items, rows are added or removed through
    // this list.
    public @NotNull List<EgaisBTicketItem> getItems() {
        return items;
    }

    @Override
    protected String toStringOverride() {
        // %tF renders wbDate as year-month-day with no time part; on an instance from the
        // Hibernate constructor whose wbDate is still null, Formatter prints null instead of
        // throwing, and the base class text comes first.
        return String.format("%s{source %s, sender %s, wbRegId %s, wbNumber %s, wbDate %tF}",
                super.toStringOverride(), sourceRarId, senderRarId, wbRegId, wbNumber, wbDate);
    }
}
