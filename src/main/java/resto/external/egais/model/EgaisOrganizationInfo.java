/*
 * Immutable description of an organization involved in alcohol products, holding its identifiers,
 * names, tax codes and address in final fields that are exposed through getters. An instance comes
 * either from the full constructor or from the protected no-argument constructor. Equality and
 * hashing cover ten fields but leave out the address and the retail flag. toString prints only
 * five of the fields.
 */
package resto.external.egais.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Информация об организации входящей в алкогольную продукцию.
 */
@DataClassEntityField
public class EgaisOrganizationInfo {

    /**
     * No getter exposes this flag, and equals, hashCode and toString all ignore it.
     */
    @Nullable private final Boolean isRetail;

    @Nullable private final String identityId;

    /**
     * Тип организации
     */
    @Nullable private final EgaisOrganizationType egaisOrganizationType;

    /**
     * Идентификатор организации в системе Егаис
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @NotNull
    private final String clientRegId;

    /**
     * Полное наименование организации
     */
    @EgaisConstraint(EgaisConstraints.ANY_STRING_255)
    @Nullable private final String fullName;

    /**
     * Краткое наименование организации
     */
    @EgaisConstraint(EgaisConstraints.ANY_STRING_64)
    @Nullable private final String shortName;

    /**
     * ИНН
     */
    @EgaisConstraint(EgaisConstraints.INN)
    @Nullable private final String inn;

    /**
     * КПП
     */
    @EgaisConstraint(EgaisConstraints.KPP)
    @Nullable private final String kpp;

    /**
     * Carries the same constraint as clientRegId, yet it is nullable, and the full constructor
     * stores whatever value it receives.
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @Nullable private final String tsnum;

    /**
     * УНП
     */
    @Nullable private final String unp;

    /**
     * РНН
     */
    @Nullable private final String rnn;

    /**
     * Адрес
     */
    @Nullable private final EgaisAddress address;


    /**
     * Every field is final and must be assigned exactly once, so this constructor sets each one to
     * null. Each field then stays null for the whole lifetime of the instance.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisOrganizationInfo() {
        isRetail = null;
        identityId = null;
        egaisOrganizationType = null;
        clientRegId = null;
        fullName = null;
        shortName = null;
        inn = null;
        kpp = null;
        tsnum = null;
        unp = null;
        rnn = null;
        address = null;
    }

    /**
     * The parameter order differs from the field order: the type comes after clientRegId and
     * before identityId, so positional callers must match this list. isRetail is not a parameter
     * and is always set to null.
     */
    public EgaisOrganizationInfo(@NotNull String clientRegId,
                                 @Nullable EgaisOrganizationType egaisOrganizationType,
                                 @Nullable String identityId,
                                 @Nullable String fullName,
                                 @Nullable String shortName,
                                 @Nullable String inn,
                                 @Nullable String kpp,
                                 @Nullable String tsnum,
                                 @Nullable String unp,
                                 @Nullable String rnn,
                                 @Nullable EgaisAddress address) {
        this.isRetail = null;
        this.clientRegId = clientRegId;
        this.egaisOrganizationType = egaisOrganizationType;
        this.identityId = identityId;
        this.fullName = fullName;
        this.shortName = shortName;
        this.inn = inn;
        this.kpp = kpp;
        this.tsnum = tsnum;
        this.unp = unp;
        this.rnn = rnn;
        this.address = address;
    }

    @Nullable
    public String getIdentityId() {
        return identityId;
    }

    @Nullable
    public EgaisOrganizationType getEgaisOrganizationType() {
        return egaisOrganizationType;
    }

    @NotNull
    public String getClientRegId() {
        return clientRegId;
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    @Nullable
    public String getInn() {
        return inn;
    }

    @Nullable
    public String getKpp() {
        return kpp;
    }

    @Nullable
    public String getTsnum() {
        return tsnum;
    }

    @Nullable
    public String getUnp() {
        return unp;
    }

    @Nullable
    public String getRnn() {
        return rnn;
    }

    @Nullable
    public EgaisAddress getAddress() {
        return address;
    }

    /**
     * Uses getClass instead of instanceof, so a subclass instance never equals a base-class
     * instance. address and isRetail are not compared, so two instances that differ only in
     * address are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EgaisOrganizationInfo that = (EgaisOrganizationInfo) o;
        return Objects.equals(identityId, that.identityId) &&
                Objects.equals(egaisOrganizationType, that.egaisOrganizationType) &&
                Objects.equals(clientRegId, that.clientRegId) &&
                Objects.equals(fullName, that.fullName) &&
                Objects.equals(shortName, that.shortName) &&
                Objects.equals(inn, that.inn) &&
                Objects.equals(kpp, that.kpp) &&
                Objects.equals(tsnum, that.tsnum) &&
                Objects.equals(unp, that.unp) &&
                Objects.equals(rnn, that.rnn);
    }

    /**
     * Hashes exactly the ten fields that equals compares, which keeps the hashes of equal objects
     * equal. Adding a field to one method needs the same change in the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(identityId, egaisOrganizationType, clientRegId, fullName, shortName, inn, kpp, tsnum, unp, rnn);
    }

    /**
     * Only shortName, inn, kpp, tsnum and clientRegId are printed, and null values appear as the
     * text null.
     */
    @Override
    public String toString() {
        return "EgaisOrganizationInfo{" +
                "shortName='" + shortName + '\'' +
                ", inn='" + inn + '\'' +
                ", kpp='" + kpp + '\'' +
                ", tsnum='" + tsnum + '\'' +
                ", clientRegId='" + clientRegId + '\'' +
                '}';
    }
}
