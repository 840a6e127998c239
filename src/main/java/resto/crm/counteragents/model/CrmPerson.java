/*
 * Concrete counteragent for a private individual, adding name parts, embedded passport data,
 * gender and birthday to the contact and card handling it inherits from CrmCounteragent. It is its
 * own root cached entity, loaded through CachingHibernateEntityLoader. assertContainsCard checks
 * card membership against the inherited card set.
 */
package resto.crm.counteragents.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.Gender;
import resto.utils.DateUtils;

@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class CrmPerson extends CrmCounteragent {

    private String firstName;

    private String middleName;

    private String lastName;

    /**
     * Embedded, so its fields are stored with the person's own data; the field may be null when no
     * passport data is set.
     */
    @Embedded
    private CrmRussianPassportInfo passportInfo;

    /**
     * Starts as NOT_SPECIFIED and the setter requires a non-null value, so a person always has a
     * gender value.
     */
    @NotNull
    private Gender gender = Gender.NOT_SPECIFIED;

    private Date birthday;


    public CrmPerson(@NotNull String name) {
        super(name);
    }

    public CrmPerson(@NotNull Guid id, @NotNull String name) {
        super(id, name);
    }

    /**
     * Relies on the parent's no-argument constructor, which assigns a new Guid and leaves name
     * null.
     */
    protected CrmPerson() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @NotNull
    public Gender getGender() {
        return gender;
    }

    public void setGender(@NotNull Gender gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        // Stores the value returned by DateUtils.copyDate rather than the argument itself.
        this.birthday = DateUtils.copyDate(birthday);
    }

    public CrmRussianPassportInfo getPassportInfo() {
        return passportInfo;
    }

    public void setPassportInfo(CrmRussianPassportInfo passportInfo) {
        this.passportInfo = passportInfo;
    }

    public void assertContainsCard(@NotNull CrmCard crmCard) {
        // Checks membership in the read-only card set from getCards and throws when the card is
        // not linked to this person; the message includes both the card and this person.
        if (!getCards().contains(crmCard))
            throw RestoException.format("CrmCard %s doesn't belong to person %s",
                    crmCard, toString());
    }
}
