/*
 * Persists one organization returned by an organization query. The organization info is required,
 * while its state, waybill format version and address list are optional. orgInfo and flAddressList
 * are not plain columns: they go through resto.db.hibernate.type.XMLSerializableType,
 * parameterized with this class name and the field name. The two strings are ordinary columns, and
 * the row hands the base a stub product.
 */
package resto.external.egais.model.entities;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAddress;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;

/**
 * Класс строки документа запроса организаций
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisQueryOrganizationItem extends EgaisAbstractDocumentItem {
    /**
     * Информация об организации
     */
    @NotNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisQueryOrganizationItem"),
                    @Parameter(name = "fieldName", value = "orgInfo")
            }
    )
    @org.jetbrains.annotations.NotNull
    private EgaisOrganizationInfo orgInfo;

    /**
     * Статус организации
     */
    @DefaultNull
    @Nullable
    private String orgState;

    /**
     * Версия формата накладных
     */
    @DefaultNull
    @Nullable
    private String versionWb;

    /**
     * Список адресов
     */
    @DefaultNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisQueryOrganizationItem"),
                    @Parameter(name = "fieldName", value = "flAddressList")
            }
    )
    @Nullable
    private List<EgaisAddress> flAddressList;

    /**
     * Конструктор для Hibernate.
     *
     */
    protected EgaisQueryOrganizationItem() {
        // Only orgInfo is assigned here. The three nullable fields keep Java's default null until
        // Hibernate loads the row.
        orgInfo = null;
    }

    public EgaisQueryOrganizationItem(final Guid id,
                                      final int num,
                                      @org.jetbrains.annotations.NotNull final EgaisOrganizationInfo orgInfo,
                                      @Nullable final String orgState,
                                      @Nullable final String versionWb,
                                      @Nullable final List<EgaisAddress> flAddressList) {
        // Gives the base EgaisProductInfo.STUB and null, because this row holds organization data
        // rather than a product.
        super(id, num, EgaisProductInfo.STUB, null);
        this.orgInfo = orgInfo;
        this.orgState = orgState;
        this.versionWb = versionWb;
        // The caller's list is stored by reference, not copied, and getFlAddressList returns that
        // same reference. A change made through either side therefore shows in the entity.
        this.flAddressList = flAddressList;
    }

    /**
     * The XML type mappings give className and fieldName as string literals
     * (EgaisQueryOrganizationItem, orgInfo, flAddressList). A rename of the class or of these
     * fields does not update them.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisOrganizationInfo getOrgInfo() {
        return orgInfo;
    }

    public void setOrgInfo(@org.jetbrains.annotations.NotNull final EgaisOrganizationInfo orgInfo) {
        this.orgInfo = orgInfo;
    }

    @Nullable
    public String getOrgState() {
        return orgState;
    }

    public void setOrgState(@Nullable final String orgState) {
        this.orgState = orgState;
    }

    @Nullable
    public String getVersionWb() {
        return versionWb;
    }

    public void setVersionWb(@Nullable final String versionWb) {
        this.versionWb = versionWb;
    }

    @Nullable
    public List<EgaisAddress> getFlAddressList() {
        return flAddressList;
    }

    /**
     * Accepts null as well as an empty list and stores either one exactly as given.
     */
    public void setFlAddressList(@Nullable final List<EgaisAddress> flAddressList) {
        this.flAddressList = flAddressList;
    }
}
