/*
 * Converts each User's free-form "properties" map into dedicated typed properties and then deletes
 * the map. Map keys are found by comparing their text, not by map lookup. Most fields are copied
 * as strings under new names, gender is reduced to FEMALE or MALE, and hired_date is parsed using
 * two date formats in turn. Users with no properties map are left untouched, and every converted
 * user is saved individually.
 */
package resto.db.upgrade.script.v1_4;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Апгрейд для store - преобразует поля properties, которые руками в xml и не вменяемые вида
 * <p/>
 * <p/>
 * <properties>
 * <v k="session_id">8589788</v>
 * <v k="password">***</v>
 * <v k="hired_date">09.01.2008 00:00:00</v>
 * <v k="1cid"></v>
 * <v k="first_name">ееее</v>
 * <v k="last_name">ееее</v>
 * <v k="patronymic">ееее</v>
 * <v k="phone">ееей</v>
 * <v k="alt_phone">ее</v>
 * <v k="address">ееее</v>
 * <v k="gender">M</v>
 * <v k="available">1</v>
 * <v k="company">ееее</v>
 * <v k="INN">222222</v>
 * <v k="document_type">5</v>
 * <v k="document_number">22134</v>
 * <v k="note">ееее</v>
 * </properties>
 */
public class DeleteUserPropertiesUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Name of the legacy map property; it is read first and deleted at the end.
     */
    private static final String PROPERTIES = "properties";
    /**
     * The constants below are the legacy key texts as they appear in the map. runUpgradeScript
     * pairs each one with its new property name.
     */
    private static final String HIRED_DATE = "hired_date";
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


    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> users = dao.loadAll("User");
        for (final XMLEntity user : users) {
            // Users without the map are neither changed nor saved.
            if (!user.hasProperty(PROPERTIES)) {
                continue;
            }
            // The map is keyed by XMLValue objects whose string value is the legacy key, so every
            // lookup goes through getByText.
            Map<XMLValue, XMLValue> props = user.getProperty(PROPERTIES).getMapValue();
            setHireDate(user, props);
            setGender(user, props);
            setStringValue(user, props, FIRST_NAME, "firstName");
            setStringValue(user, props, LAST_NAME, "lastName");
            setStringValue(user, props, PATRONYMIC, "middleName");
            setStringValue(user, props, ADDRESS, "address");
            setStringValue(user, props, PHONE, "phone");
            setStringValue(user, props, ALT_PHONE, "cellPhone");
            setStringValue(user, props, NOTE, "note");
            setStringValue(user, props, COMPANY, "company");
            setStringValue(user, props, INN, "taxpayerIdNumber");
            setStringValue(user, props, DOCUMENT_NUMBER, "hireDocumentNumber");
            // The whole map is removed, so keys not listed above, such as session_id or
            // document_type in the class example, are not carried over.
            user.deleteProperty(PROPERTIES);
            dao.update(user);
        }
    }

    private static void setGender(XMLEntity user, Map<XMLValue, XMLValue> props) {
        XMLValue value = getByText(props.keySet(), GENDER);
        if (value != null) {
            String oldValue = props.get(value).getStringValue();
            // Only "F" in either case gives FEMALE. Any other value, including "M", empty text or
            // null, gives MALE.
            final String newValue = "F".equalsIgnoreCase(oldValue) ? "FEMALE" : "MALE";
            user.getOrCreateProperty("gender").setStringValue(newValue);
        }
    }

    private static void setStringValue(XMLEntity user, Map<XMLValue, XMLValue> props, String oldPropName, String newPropName) {
        XMLValue value = getByText(props.keySet(), oldPropName);
        if (value != null) {
            // The legacy text is copied verbatim, with no trimming or empty check, and overwrites
            // any value already in the new property.
            user.getOrCreateProperty(newPropName).setStringValue(props.get(value).getStringValue());
        }
    }

    private static void setHireDate(XMLEntity user, Map<XMLValue, XMLValue> props) {
        final XMLValue value = getByText(props.keySet(), HIRED_DATE);
        if (value != null) {
            LOG.debug("Parsing hire date begin");
            final Date date = tryParseDate(props, value);
            LOG.debug("Parsing hire date end");
            // A date that cannot be parsed leaves hireDate unchanged rather than clearing it.
            if (date != null) {
                user.getOrCreateProperty("hireDate").setDateValue(date);
            }
        }
    }

    @Nullable
    private static Date tryParseDate(Map<XMLValue, XMLValue> props, @NotNull XMLValue value) {
        String dateStr = props.get(value).getStringValue();
        // Blank or whitespace-only text returns null before any formatter is tried, so no parse
        // warnings are logged for it.
        if (!StringUtils.hasText(dateStr)) {
            return null;
        }
        // The second format is tried only when the first fails. A date that fails both logs three
        // warnings: one per formatter and a final one below.
        Date result = parseWithFormatter(dateStr, DateUtils.CSHARP_TO_LONG_DATE_FORMATTER);
        if (result == null) {
            result = parseWithFormatter(dateStr, DateUtils.DATE_FORMAT);
        }
        if (result == null) {
            LOG.warn.format("Date '%s' can not be parsed. null will be returned.", dateStr);
        }
        return result;
    }

    @Nullable
    private static Date parseWithFormatter(String dateStr, @NotNull FastDateFormat formatter) {
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn.format(e, "Cannot parse date %s with %s", dateStr, formatter);
            return null;
        }
    }

    @Nullable
    private static Date parseWithFormatter(String dateStr, @NotNull DateFormat formatter) {
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn.format(e, "Cannot parse date %s with %s", dateStr, formatter);
            return null;
        }
    }

    @Nullable
    private static XMLValue getByText(@NotNull Collection<XMLValue> values, @NotNull String tagName) {
        for (XMLValue value : values) {
            if (tagName.equals(value.getStringValue())) {
                return value;
            }
        }
        return null;
    }
}
