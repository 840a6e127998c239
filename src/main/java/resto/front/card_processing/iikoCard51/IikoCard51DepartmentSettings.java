/*
 * Holds one department's card-processing settings: the POS server location and address, a password
 * with its generation time, FindFace guest-identification options, and a last-update time for the
 * settings. The fields fall into two groups, each with its own timestamp. PASSWORD covers the
 * password and whenPasswordGenerated; OTHER covers everything else and is dated by
 * whenSettingsUpdated. whichFieldGroupsAreNewerThanIn compares the two timestamps against another
 * instance and returns the groups in which this instance is newer. That set can be passed to
 * copyFrom on the older instance, which copies only those groups. Each group therefore merges by
 * its own timestamp, independently of the other.
 */
package resto.front.card_processing.iikoCard51;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.DecimalUtils;

@Access(AccessType.FIELD)
@DataClassEntityField
public class IikoCard51DepartmentSettings {

    /**
     * Starts as SERVER and is declared non-null, so readers of the location never need a null
     * check.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51PosServerLocation posServerLocation = IikoCard51PosServerLocation.SERVER;

    /**
     * Starts as an empty string rather than null.
     */
    @Updatable
    private String posServerAddress = "";

    /**
     * Пароль. Копируется вместе с {@link #whenPasswordGenerated} в группе {@link FieldGroup#PASSWORD}.
     */
    @Updatable
    private String password = "";

    /**
     * Когда пароль сгенерирован.
     */
    @Updatable
    @DefaultNumber(0)
    private long whenPasswordGenerated;

    /**
     * Включен ли FindFace на розничном подразделении
     */
    @Updatable
    @DefaultBool(false)
    private boolean findFaceEnabled;

    /**
     * Токен авторизации FindFace
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String findFaceAuthorizationToken;

    /**
     * Минимальный порог для идентификации гостя
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal findFaceIdentificationThreshold;

    /**
     * Папка, в которой хранятся образцы для сравнения
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String findFaceFolder;

    /**
     * Режим валидации - требуется ли выполнять валидацию FindFace при идентификации гостя
     */
    @Updatable
    @DefaultBool(false)
    private boolean requireGuestVerification;

    /**
     * Режим валидации при создании - требуется ли выполнять валидацию FindFace при создании гостя
     */

    @Updatable
    @DefaultBool(false)
    private boolean requireCreateGuestVerification;
    /**
     * При отказе в проверке FindFace запрещать авторизацию гостя в приложении
     */
    @Updatable
    @DefaultBool(false)
    private boolean denyAuthorizationOnVerificationFail;

    /**
     * Когда настройки сохранены.
     */
    @Updatable
    @DefaultNumber(0)
    private long whenSettingsUpdated;

    /**
     * The no-argument constructor leaves every field at the defaults declared above.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard51DepartmentSettings() {
    }

    /**
     * Returns the groups in which this instance is strictly newer than that. The result is a fresh
     * EnumSet, and it is empty when neither timestamp is greater. Example: that has
     * whenSettingsUpdated 100 and whenPasswordGenerated 50, while this has 200 and 50. The result
     * is {OTHER}, because the equal password times do not count as newer.
     */
    @org.jetbrains.annotations.NotNull
    public EnumSet<FieldGroup> whichFieldGroupsAreNewerThanIn(@org.jetbrains.annotations.NotNull IikoCard51DepartmentSettings that) {
        // The comparison is strict, so equal timestamps leave the group out and repeated merges of
        // identical data copy nothing. Both timestamps default to 0, so any positive time counts
        // as newer than an instance that was never stamped.
        final boolean thisSettingsIsNewer = that.getWhenSettingsUpdated() < this.getWhenSettingsUpdated();
        final boolean thisPasswordIsNewer = that.getWhenPasswordGenerated() < this.getWhenPasswordGenerated();

        // Starts empty and gains each group on its own, so both groups, one group or none may come
        // back.
        final EnumSet<FieldGroup> result = EnumSet.noneOf(FieldGroup.class);

        if (thisSettingsIsNewer) {
            result.add(FieldGroup.OTHER);
        }

        if (thisPasswordIsNewer) {
            result.add(FieldGroup.PASSWORD);
        }

        return result;
    }

    /**
     * Copies from source only the groups named in fieldGroups and returns the same set object. Its
     * generic type S lets callers keep their own Set type, such as an EnumSet. Each group's
     * timestamp is copied together with its data. After copying, this instance's timestamp equals
     * the source's for every copied group, so whichFieldGroupsAreNewerThanIn between the two no
     * longer reports those groups.
     */
    @org.jetbrains.annotations.NotNull
    public <S extends Set<FieldGroup>> S copyFrom(@org.jetbrains.annotations.NotNull IikoCard51DepartmentSettings source,
                                                  @org.jetbrains.annotations.NotNull S fieldGroups) {
        // The POS server location and address belong to OTHER, together with the FindFace fields
        // copied further down.
        if (fieldGroups.contains(FieldGroup.OTHER)) {
            this.setPosServerLocation(source.getPosServerLocation());
            this.setPosServerAddress(source.getPosServerAddress());
        }

        // The password and its generation time always move together, so the timestamp keeps
        // describing the password actually stored.
        if (fieldGroups.contains(FieldGroup.PASSWORD)) {
            this.setPassword(source.getPassword());
            this.setWhenPasswordGenerated(source.getWhenPasswordGenerated());
        }

        // Ends by copying whenSettingsUpdated, which dates the whole OTHER group, including the
        // location and address copied above.
        if (fieldGroups.contains(FieldGroup.OTHER)) {
            this.setFindFaceEnabled(source.isFindFaceEnabled());
            this.setFindFaceAuthorizationToken(source.getFindFaceAuthorizationToken());
            this.setFindFaceIdentificationThreshold(source.getFindFaceIdentificationThreshold());
            this.setFindFaceFolder(source.getFindFaceFolder());
            this.setRequireGuestVerification(source.isRequireGuestVerification());
            this.setRequireCreateGuestVerification(source.isRequireCreateGuestVerification());
            this.setDenyAuthorizationOnVerificationFail(source.isDenyAuthorizationOnVerificationFail());
            this.setWhenSettingsUpdated(source.getWhenSettingsUpdated());
        }

        return fieldGroups;
    }

    /**
     * Never null, because of the SERVER default and the non-null setter contract.
     */
    @org.jetbrains.annotations.NotNull
    public IikoCard51PosServerLocation getPosServerLocation() {
        return posServerLocation;
    }

    public void setPosServerLocation(@org.jetbrains.annotations.NotNull IikoCard51PosServerLocation posServerLocation) {
        this.posServerLocation = posServerLocation;
    }

    public String getPosServerAddress() {
        return posServerAddress;
    }

    public void setPosServerAddress(String posServerAddress) {
        this.posServerAddress = posServerAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getWhenPasswordGenerated() {
        return whenPasswordGenerated;
    }

    public void setWhenPasswordGenerated(long whenPasswordGenerated) {
        this.whenPasswordGenerated = whenPasswordGenerated;
    }

    public boolean isFindFaceEnabled() {
        return findFaceEnabled;
    }

    public void setFindFaceEnabled(boolean findFaceEnabled) {
        this.findFaceEnabled = findFaceEnabled;
    }

    @Nullable
    public String getFindFaceAuthorizationToken() {
        return findFaceAuthorizationToken;
    }

    public void setFindFaceAuthorizationToken(@Nullable String findFaceAuthorizationToken) {
        this.findFaceAuthorizationToken = findFaceAuthorizationToken;
    }

    @Nullable
    public BigDecimal getFindFaceIdentificationThreshold() {
        return findFaceIdentificationThreshold;
    }

    public void setFindFaceIdentificationThreshold(@Nullable BigDecimal findFaceIdentificationThreshold) {
        this.findFaceIdentificationThreshold = findFaceIdentificationThreshold;
    }

    @Nullable
    public String getFindFaceFolder() {
        return findFaceFolder;
    }

    public void setFindFaceFolder(@Nullable String findFaceFolder) {
        this.findFaceFolder = findFaceFolder;
    }

    public boolean isRequireGuestVerification() {
        return requireGuestVerification;
    }

    public void setRequireGuestVerification(boolean requireGuestVerification) {
        this.requireGuestVerification = requireGuestVerification;
    }

    public boolean isRequireCreateGuestVerification() {
        return requireCreateGuestVerification;
    }

    public void setRequireCreateGuestVerification(boolean requireCreateGuestVerification) {
        this.requireCreateGuestVerification = requireCreateGuestVerification;
    }

    public boolean isDenyAuthorizationOnVerificationFail() {
        return denyAuthorizationOnVerificationFail;
    }

    public void setDenyAuthorizationOnVerificationFail(boolean denyAuthorizationOnVerificationFail) {
        this.denyAuthorizationOnVerificationFail = denyAuthorizationOnVerificationFail;
    }

    public long getWhenSettingsUpdated() {
        return whenSettingsUpdated;
    }

    public void setWhenSettingsUpdated(long whenSettingsUpdated) {
        this.whenSettingsUpdated = whenSettingsUpdated;
    }

    /**
     * Two instances are equal only when all twelve fields match, both timestamps included.
     * Settings that differ only in when they were saved are therefore unequal. The threshold is
     * compared through DecimalUtils.areEqual rather than BigDecimal.equals, and the enum location
     * is compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IikoCard51DepartmentSettings)) return false;
        final IikoCard51DepartmentSettings that = (IikoCard51DepartmentSettings) o;
        return getWhenPasswordGenerated() == that.getWhenPasswordGenerated() &&
               isFindFaceEnabled() == that.isFindFaceEnabled() &&
                       isRequireGuestVerification() == that.isRequireGuestVerification() &&
                       isRequireCreateGuestVerification() == that.isRequireCreateGuestVerification() &&
                       isDenyAuthorizationOnVerificationFail() == that.isDenyAuthorizationOnVerificationFail() &&
                       getWhenSettingsUpdated() == that.getWhenSettingsUpdated() &&
                       getPosServerLocation() == that.getPosServerLocation() &&
                       Objects.equals(getPosServerAddress(), that.getPosServerAddress()) &&
                       Objects.equals(getPassword(), that.getPassword()) &&
                       Objects.equals(getFindFaceAuthorizationToken(), that.getFindFaceAuthorizationToken()) &&
                       DecimalUtils.areEqual(
                               getFindFaceIdentificationThreshold(),
                               that.getFindFaceIdentificationThreshold()
                       ) &&
                       Objects.equals(getFindFaceFolder(), that.getFindFaceFolder());
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve values that equals compares.
        return Objects.hash(
                getPosServerLocation(), getPosServerAddress(), getPassword(), getWhenPasswordGenerated(),
                isFindFaceEnabled(), getFindFaceAuthorizationToken(), DecimalUtils.hashCode(getFindFaceIdentificationThreshold()),
                getFindFaceFolder(), isRequireGuestVerification(), isRequireCreateGuestVerification(),
                isDenyAuthorizationOnVerificationFail(), getWhenSettingsUpdated()
        );
    }

    @Override
    public String toString() {
        return "IikoCard51DepartmentSettings{" +
               "posServerLocation=" + posServerLocation +
               ", posServerAddress='" + posServerAddress + '\'' +
               ", password='***'" +
               ", whenPasswordGenerated=" + whenPasswordGenerated +
               ", findFaceEnabled=" + findFaceEnabled +
               ", findFaceAuthorizationToken='" + findFaceAuthorizationToken + '\'' +
               ", findFaceIdentificationThreshold=" + findFaceIdentificationThreshold +
               ", findFaceFolder='" + findFaceFolder + '\'' +
               ", requireGuestVerification=" + requireGuestVerification +
               ", requireCreateGuestVerification=" + requireCreateGuestVerification +
                       ", denyAuthorizationOnVerificationFail=" + denyAuthorizationOnVerificationFail +
               ", whenSettingsUpdated=" + whenSettingsUpdated +
               '}';
    }

    /**
     * Names the two independently dated field sets that whichFieldGroupsAreNewerThanIn reports and
     * copyFrom accepts.
     */
    public enum FieldGroup {
        PASSWORD,
        OTHER
    }
}
