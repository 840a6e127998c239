/*
 * Decides which locale the server runs with and keeps it consistent with the locale recorded in
 * the database's DBVersion table. init captures the JVM default locale and must run first, because
 * getLocale, checkLocale and the no-argument update methods all read that captured value.
 * checkLocale reads userLanguage and userCountry from the first DBVersion row. If that row has no
 * language and autodetection is enabled, it falls back to FuzzyLocaleDetector, and it throws
 * LocaleMismatchException when the two locales disagree. The update methods write a locale back,
 * adding both columns first if they are absent.
 */
package resto.localization;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;

import resto.RestoProperties;
import resto.db.DBUtil;
import resto.db.datasource.RestoDataSource;
import resto.utils.log4j.RestoLogger;

/**
 * Главный класс для работы с локалью.
 * <p>
 * Хранит локаль JVM, считанную в {@link #init()}, и реализует контракт {@link LocaleAccessor} на основе базы данных.
 */
@SuppressWarnings("UnusedDeclaration")
public class DbLocaleAccessor implements LocaleAccessor
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoProperties properties;
    private Locale defaultLocale;

    public DbLocaleAccessor(RestoProperties properties)
    {
        this.properties = properties;
    }

    /**
     * Инициализация сервиса локали.
     * <p>
     * Считывает локаль JVM, заданную через {@code -Duser.language} и {@code -Duser.country}
     *
     * @see #checkLocale()
     */
    public void init()
    {
        // Captured once; later changes to Locale.getDefault() are not seen by this instance.
        Locale vmDefaultLocale = Locale.getDefault();
        LOG.info.format(
            "The current JVM locale: -Duser.language=%s, -Duser.country=%s.",
            vmDefaultLocale.getLanguage(),
            vmDefaultLocale.getCountry()
        );
        this.defaultLocale = vmDefaultLocale;
    }


    /**
     * Проверяет, совпадает ли локаль, заданная через JVM, с локалью, заданной в базе данных.
     * <p>
     * Если локаль в таблице БД не задана и включено автоопределение, то локаль определяется
     * по названиям системных единиц измерения.
     * <p>
     * При несовпадении локалей бросается {@link LocaleMismatchException}.
     *
     * @see #init()
     */
    @Override
    public void checkLocale() {
        // Delegates to the private overload so that the read and any detection run in auto-commit
        // mode on the user connection.
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, this::checkLocale);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void checkLocale(Connection con) {
        Locale dbLocale = getDbLocale(con);

        // An empty language means the database has no locale yet: no DBVersion table, no rows, or
        // blank columns.
        if (StringUtils.isEmpty(dbLocale.getLanguage()) ) {
            if (properties.isAutodetectLanguageOnServerStart()) {
                LOG.info(String.format("Auto detect language on server start is ON."));
                final FuzzyLocaleDetector fuzzyLocaleDetector = new FuzzyLocaleDetector(properties);
                // detect throws when it cannot settle on exactly one locale, so a failed detection
                // aborts the check instead of leaving dbLocale empty.
                fuzzyLocaleDetector.detect(con);
                dbLocale = fuzzyLocaleDetector.getDetectedLocale();
            } else {
                LOG.info(String.format("Auto detect language on server start is OFF."));
            }
        }

        // The language can still be empty here only when autodetection is off, and the check then
        // passes without any comparison.
        if (StringUtils.isNotEmpty(dbLocale.getLanguage())) {
            Locale vmLocale = defaultLocale;
            // Only language and country are compared, and the variant is ignored. Example:
            // database ru/RU against JVM en/US throws, while database en/US against JVM en/US
            // passes.
            if (!Objects.equals(dbLocale.getLanguage(), vmLocale.getLanguage())
                    || !Objects.equals(dbLocale.getCountry(), vmLocale.getCountry())) {
                throw new LocaleMismatchException(vmLocale, dbLocale);
            }
        }
    }

    void updateDbLocale() {
        updateDbLocale(defaultLocale, false);
    }

    void updateDbLocale(Locale locale) {
        updateDbLocale(locale, false);
    }

    /**
     * Записывает в БД локаль по умолчанию, если локаль в БД не задана.
     */
    public void updateDbLocaleIfEmpty() {
        updateDbLocale(defaultLocale, true);
    }

    /**
     * With updateIfEmpty false, every DBVersion row is overwritten. With true, only rows whose
     * userLanguage is NULL or '' are touched, so an existing locale is kept.
     */
    private void updateDbLocale(Locale locale, boolean updateIfEmpty) {
        final String userLanguage = Objects.requireNonNull(locale.getLanguage()).trim();
        // A missing country is written as an empty string rather than NULL.
        final String userCountry = locale.getCountry() == null ? "" : locale.getCountry().trim();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, (con) -> {
            final String charTypeName = DBUtil.getCharTypeName(con);
            DBUtil.createColumnIfNotExists(con, "DBVersion", "userLanguage",
                    charTypeName);
            DBUtil.createColumnIfNotExists(con, "DBVersion", "userCountry",
                    charTypeName);

            String sql = "UPDATE DBVersion SET userLanguage=?, userCountry=?";
            if (updateIfEmpty) {
                sql += " WHERE userLanguage IS NULL OR userLanguage=''";
            }
            int updateCount = DBUtil.prepareAndExecuteUpdate(con, sql, userLanguage, userCountry);
            // A zero count, for example when the locale is already set and updateIfEmpty is true,
            // logs nothing.
            if (updateCount > 0) {
                LOG.info.format("Locale was saved in DBVersion: %s", locale);
            }
        });
    }

    @NotNull
    private Locale getDbLocale(Connection con)
    {
        String dbUserLanguage = "";
        String dbUserCountry = "";
        if (DBUtil.tableExists(con, "DBVersion")) {
            // Only the first returned row is read; any further rows are ignored.
            List<Map<String, Object>> resultList = DBUtil.executeQueryAndMapRows(con, "SELECT * FROM DBVersion");
            if (!CollectionUtils.isEmpty(resultList)) {
                Map<String, Object> result = resultList.iterator().next();
                // Column names pass through DBUtil.toSafeCase to match the key case in the row
                // map; values are trimmed, and a null value becomes "".
                dbUserLanguage = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userLanguage")));
                dbUserCountry = StringUtils.trimToEmpty((String) result.get(DBUtil.toSafeCase("userCountry")));
            }
        }

        return new Locale(dbUserLanguage, dbUserCountry);
    }

    @Override
    public Locale getLocale()
    {
        return defaultLocale;
    }

    public static LocaleAccessor createDefaultAccessor()
    {
        return DEFAULT_LOCALE_ACCESSOR;
    }
}
