/*
 * Keeps one organization's registration record: a required registration ID and full name, plus
 * nullable state, version, address and two organization-info snapshots, each with the date it was
 * last updated. Instances are persisted and cached through the CachedEntity base, and the
 * registration ID is the unique lookup key. Every setter wraps its
 * assignment in updating() before and update() after. validate() checks that at least one info
 * snapshot is present and that each present snapshot carries the same registration ID as the
 * entity.
 */
package resto.external.egais.model.entities;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.model.EgaisAddress;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * The entity is persisted by field access and loaded through CachingHibernateEntityLoader as a
 * root cached entity. The unique index on clientRegId means two rows can never share a
 * registration ID, so an insert with a duplicate is rejected by the database.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"clientRegId"}, postgresColumnNames = {"clientRegId"}, unique = true)
})
public class EgaisOrganizationEntity extends CachedEntity implements Named, Validatable {

    // Marks the record as deleted instead of removing the row, so lookups by clientRegId still
    // find it.
    @NotNull private boolean deleted;

    // Required key checked against both info snapshots in validate(). It is limited to 64
    // characters by the column length and covered by the unique index declared on the class.
    @NotNull // Уникальный ключ
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull private String clientRegId;

    @NotNull
    @org.jetbrains.annotations.NotNull private String fullName;

    @DefaultNull
    @Nullable private String orgState;

    @DefaultNull
    @Nullable private Date dateUpdatedVersionWb;

    @DefaultNull
    @Nullable private String versionWb;

    @DefaultNull
    @Nullable private Date dateUpdatedOrgInfoV1;

    // The whole info object is persisted through the custom Hibernate type named in @Type, which
    // receives this class name and field name as parameters, not through a mapped relation.
    // orgInfoV2 and flAddressList are stored the same way.
    @DefaultNull
    @Nullable @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisOrganizationEntity"),
                    @Parameter(name = "fieldName", value = "orgInfoV1")})
    private EgaisOrganizationInfo orgInfoV1;

    @DefaultNull
    @Nullable private Date dateUpdatedOrgInfoV2;

    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisOrganizationEntity"),
                    @Parameter(name = "fieldName", value = "orgInfoV2")})
    private EgaisOrganizationInfo orgInfoV2;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisOrganizationEntity"),
                    @Parameter(name = "fieldName", value = "flAddressList")})
    @Nullable private List<EgaisAddress> flAddressList;

    @DefaultNull
    @Nullable private String licenseNumberPrintText;

    @DefaultNull
    @Nullable private OperationInfo modified;

    // Used only by Hibernate. Until loading fills the fields, clientRegId and fullName stay null
    // despite their not-null annotations.
    protected EgaisOrganizationEntity() {
        // hibernate
        super();
    }

    // The id goes to the CachedEntity base. All other fields start as null or false, so validate()
    // reports an error until orgInfoV1 or orgInfoV2 is set.
    public EgaisOrganizationEntity(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String clientRegId, @org.jetbrains.annotations.NotNull String fullName) {
        super(id);
        this.clientRegId = clientRegId;
        this.fullName = fullName;
    }

    // Always 0, because the entity holds no child items of its own.
    @Override
    public int getItemsCount() {
        return 0;
    }

    // Named callers see the full name, since no separate short name exists.
    @Override
    public String getName() {
        return getFullName();
    }

    // Errors accumulate in info instead of stopping at the first one, so a single call can report
    // several. With clientRegId "A", orgInfoV1 null and orgInfoV2 holding "B", only the mismatch
    // error is added. With both snapshots null, only the empty-info error is added, because both
    // consistency checks are skipped. Objects.equals also reports a snapshot whose own ID is null.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (orgInfoV1 == null && orgInfoV2 == null) {
            info.error("empty organization info is not allowed");
        }

        if (orgInfoV1 != null && !Objects.equals(orgInfoV1.getClientRegId(), clientRegId)) {
            info.error(String.format("clientRegId is not consistent: '%s' requested, but '%s' found in orgInfoV1", clientRegId, orgInfoV1.getClientRegId()));
        }

        if (orgInfoV2 != null && !Objects.equals(orgInfoV2.getClientRegId(), clientRegId)) {
            info.error(String.format("clientRegId is not consistent: '%s' requested, but '%s' found in orgInfoV2", clientRegId, orgInfoV2.getClientRegId()));
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    // updating() has to run before the field changes and update() after it, the same bracket the
    // other setters use.
    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getClientRegId() {
        return clientRegId;
    }

    public void setClientRegId(@org.jetbrains.annotations.NotNull String clientRegId) {
        updating();
        this.clientRegId = clientRegId;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getFullName() {
        return fullName;
    }

    public void setFullName(@org.jetbrains.annotations.NotNull String fullName) {
        updating();
        this.fullName = fullName;
        update();
    }

    @Nullable
    public String getOrgState() {
        return orgState;
    }

    public void setOrgState(@Nullable String orgState) {
        updating();
        this.orgState = orgState;
        update();
    }

    @Nullable
    public Date getDateUpdatedVersionWb() {
        return dateUpdatedVersionWb;
    }

    // The field keeps the result of DateUtils.copyDate, not the argument reference. A null
    // argument is accepted.
    public void setDateUpdatedVersionWb(@Nullable Date dateUpdatedVersionWb) {
        updating();
        this.dateUpdatedVersionWb = DateUtils.copyDate(dateUpdatedVersionWb);
        update();
    }

    @Nullable
    public String getVersionWb() {
        return versionWb;
    }

    public void setVersionWb(@Nullable String versionWb) {
        updating();
        this.versionWb = versionWb;
        update();
    }

    @Nullable
    public Date getDateUpdatedOrgInfoV1() {
        return dateUpdatedOrgInfoV1;
    }

    public void setDateUpdatedOrgInfoV1(@Nullable Date dateUpdatedOrgInfoV1) {
        updating();
        this.dateUpdatedOrgInfoV1 = DateUtils.copyDate(dateUpdatedOrgInfoV1);
        update();
    }

    @Nullable
    public EgaisOrganizationInfo getOrgInfoV1() {
        return orgInfoV1;
    }

    public void setOrgInfoV1(@Nullable EgaisOrganizationInfo orgInfoV1) {
        updating();
        this.orgInfoV1 = orgInfoV1;
        update();
    }

    @Nullable
    public Date getDateUpdatedOrgInfoV2() {
        return dateUpdatedOrgInfoV2;
    }

    public void setDateUpdatedOrgInfoV2(@Nullable Date dateUpdatedOrgInfoV2) {
        updating();
        this.dateUpdatedOrgInfoV2 = DateUtils.copyDate(dateUpdatedOrgInfoV2);
        update();
    }

    @Nullable
    public EgaisOrganizationInfo getOrgInfoV2() {
        return orgInfoV2;
    }

    public void setOrgInfoV2(@Nullable EgaisOrganizationInfo orgInfoV2) {
        updating();
        this.orgInfoV2 = orgInfoV2;
        update();
    }

    @Nullable
    public List<EgaisAddress> getFlAddressList() {
        return flAddressList;
    }

    public void setFlAddressList(@Nullable List<EgaisAddress> flAddressList) {
        updating();
        this.flAddressList = flAddressList;
        update();
    }

    @Nullable
    public String getLicenseNumberPrintText() {
        return licenseNumberPrintText;
    }

    public void setLicenseNumberPrintText(@Nullable String licenseNumberPrintText) {
        updating();
        this.licenseNumberPrintText = licenseNumberPrintText;
        update();
    }

    @Nullable
    public OperationInfo getModified() {
        return modified;
    }

    public void setModified(@Nullable OperationInfo modified) {
        updating();
        this.modified = modified;
        update();
    }

    // Appends the registration ID, the quoted full name and versionWb to the base text. A null
    // versionWb is printed as "null" by String.format.
    @Override
    protected String toStringOverride() {
        return String.format("%s {%s '%s', %s}", super.toStringOverride(), getClientRegId(), getFullName(), getVersionWb());
    }
}
