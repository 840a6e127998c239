/*
 * Copies a User's personal fields to and from its string property map, so the data travels with
 * the user as properties during replication. The direction is fixed per instance at construction:
 * export writes the fields into properties through fillProperties, and import reads them back
 * through fillFromProperties. Both static methods can also be called directly. They share the key
 * constants and the "M"/"F" gender encoding, so a change to one side must be matched on the other.
 */
package resto.replication.processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.Gender;
import resto.front.User;
import resto.replication.ReplicationContext;

/**
 * Обрабатывает пользователей, полученных по сети. При экспорте записывает поля User в свойства пользователя,
 * при импорте заполняет поля User из свойств.
 */
public class UserBackCompatibilityProcessor extends AbstractDataProcessor<User> {
    /**
     * Property keys shared by export and import; renaming one means data written under the old key
     * is no longer read back.
     */
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PATRONYMIC = "patronymic";
    private static final String ADDRESS = "address";
    private static final String PHONE = "phone";
    private static final String ALT_PHONE = "alt_phone";
    private static final String GENDER = "gender";
    private static final String NOTE = "note";
    private static final String COMPANY = "company";
    private static final String INN = "INN";
    private static final String DOCUMENT_NUMBER = "document_number";

    /**
     * True writes fields into properties, false reads fields from properties; it is never changed
     * after construction.
     */
    private final boolean forExport;

    public UserBackCompatibilityProcessor(boolean forExport) {
        super(User.class);
        this.forExport = forExport;
    }

    @NotNull
    @Override
    public EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {
        if(forExport) {
            fillProperties(user);
        } else {
            fillFromProperties(user);
        }
        // Always replicates: this processor only rewrites the user and never filters it out.
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * A null field removes its key instead of storing a value, so a value left from an earlier
     * export does not linger after the field is cleared.
     */
    public static void fillProperties(User targetUser) {
        putPropertyOrRemoveIfNull(FIRST_NAME, targetUser.getFirstName(), targetUser);
        putPropertyOrRemoveIfNull(LAST_NAME, targetUser.getLastName(), targetUser);
        putPropertyOrRemoveIfNull(PATRONYMIC, targetUser.getMiddleName(), targetUser);
        putPropertyOrRemoveIfNull(ADDRESS, targetUser.getAddress(), targetUser);
        putPropertyOrRemoveIfNull(PHONE, targetUser.getPhone(), targetUser);
        putPropertyOrRemoveIfNull(ALT_PHONE, targetUser.getCellPhone(), targetUser);
        putPropertyOrRemoveIfNull(NOTE, targetUser.getNote(), targetUser);
        putPropertyOrRemoveIfNull(COMPANY, targetUser.getCompany(), targetUser);
        putPropertyOrRemoveIfNull(INN, targetUser.getTaxpayerIdNumber(), targetUser);
        putPropertyOrRemoveIfNull(DOCUMENT_NUMBER, targetUser.getHireDocumentNumber(), targetUser);

        // NOT_SPECIFIED removes the key, and fillFromProperties reads a missing key back as
        // NOT_SPECIFIED, so the round trip keeps the gender.
        switch (targetUser.getGender()) {
            case NOT_SPECIFIED:
                targetUser.getProperties().remove(GENDER);
                break;
            case MALE:
                targetUser.getProperties().put(GENDER, "M");
                break;
            case FEMALE:
                targetUser.getProperties().put(GENDER, "F");
                break;
        }
    }

    private static void putPropertyOrRemoveIfNull(@NotNull String key, String value, User user) {
        if (value == null) {
            user.getProperties().remove(key);
        } else {
            user.getProperties().put(key, value);
        }
    }

    /**
     * Every field is overwritten, including with null when its key is absent, so the properties
     * become the only source: a map without "phone" leaves the user with a null phone.
     */
    public static void fillFromProperties(User targetUser) {
        Map<String, String> properties = targetUser.getProperties();

        targetUser.setFirstName(properties.get(FIRST_NAME));
        targetUser.setLastName(properties.get(LAST_NAME));
        targetUser.setMiddleName(properties.get(PATRONYMIC));
        targetUser.setAddress(properties.get(ADDRESS));
        targetUser.setPhone(properties.get(PHONE));
        targetUser.setCellPhone(properties.get(ALT_PHONE));
        targetUser.setNote(properties.get(NOTE));
        targetUser.setCompany(properties.get(COMPANY));
        targetUser.setTaxpayerIdNumber(properties.get(INN));
        targetUser.setHireDocumentNumber(properties.get(DOCUMENT_NUMBER));
        String gender = properties.get(GENDER);
        // Only the exact strings "M" and "F" give a gender; anything else, such as lowercase "m"
        // or a missing key, becomes NOT_SPECIFIED.
        targetUser.setGender("M".equals(gender) ? Gender.MALE : "F".equals(gender) ? Gender.FEMALE : Gender.NOT_SPECIFIED);
    }
}
