/*
 * Guesses the database locale from the names of its system measure units. detect first requires
 * the entity table and adds the lastModifyNode column if it is missing. It then loads every
 * MeasureUnit entity and collects the full names of those marked as system units. For each
 * detectable locale, it reads four unit names from the RestoDbSetupResources bundle, counts how
 * many collected names equal them ignoring case, and keeps the locale with the highest count. A
 * single winner is stored for getDetectedLocale; no match or a tie at the top throws
 * RestoException with instructions for setting the locale by hand.
 */
package resto.localization;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.DBUtil;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class FuzzyLocaleDetector {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String LITER_PROPERTY     =   "DbSetup_measureUnitLt_full";
    private static final String KG_PROPERTY        =   "DbSetup_measureUnitKg_full";
    private static final String PORTION_PROPERTY   =   "DbSetup_measureUnitPortion_full";
    private static final String PIECE_PROPERTY     =   "DbSetup_measureUnitPieces_full";
    public static final String RESTO_DB_SETUP_PATH = "resources/RestoDbSetupResources";

    private final RestoProperties properties;
    /**
     * Stays null until detect finishes with a single winner; a detect call that throws leaves it
     * unchanged.
     */
    @Nullable
    private Locale detectedLocale = null;

    public FuzzyLocaleDetector(RestoProperties properties) {
        this.properties = properties;
    }

    public void detect(Connection con) {
        if (!DBUtil.tableExists(con, "entity")) {
            throw RestoException.format("Could not find table 'entity'. Database is not initialized or corrupted");
        }

        // The schema change is allowed only when database writes are enabled; in read-only mode a
        // missing column stops detection.
        if (!DBUtil.columnExists(con, "entity", "lastModifyNode")) {
            if (!properties.isDbWriteEnabled()) {
                throw RestoException.format("Database needs upgrade but we are in read-only mode.");
            }
            LOG.info("Upgrading entities table...");
            DBUtil.createColumnIfNotExists(con, "entity", "lastModifyNode", "uniqueidentifier NULL");
        }


        final XMLEntityDao xmlDao = new XMLEntityDao(con, -1);
        final List<XMLEntity> measureUnitList = xmlDao.loadAll("MeasureUnit");

        final Set<String> translations = new HashSet<>();
        for (XMLEntity measureUnit : measureUnitList) {
            XMLValue systemProperty = measureUnit.tryGetProperty("system");
            if (systemProperty == null)
                continue;

            // Boolean.valueOf yields true only for the text "true", ignoring case, so any other
            // text or null skips the unit.
            boolean systemUnit = Boolean.valueOf(systemProperty.getText());
            if (!systemUnit)
                continue;

            XMLValue fullNameProperty = measureUnit.tryGetProperty("fullName");
            if (fullNameProperty == null)
                continue;

            String fullName;
            // An atomic fullName is used directly. Otherwise the name comes from its nested
            // customValue, and units whose customValue is absent or null are skipped.
            if (fullNameProperty.isAtomic()) {
                fullName = fullNameProperty.getStringValue();
            } else {
                XMLValue customValueProperty = fullNameProperty.tryGetProperty("customValue");
                if (customValueProperty == null || customValueProperty.isNull())
                    continue;
                fullName = customValueProperty.getStringValue();
            }
            // Collecting into a set means that two units with the same name count once.
            if (fullName != null)
                translations.add(fullName);
        }

        LOG.info("Trying to detect locale by system measure unit names: " + translations);

        ResxMessageSource messageSource = new ResxMessageSource();
        Multimap<Integer, Pair<Locale, Set<String>>> localesMatchedMap = HashMultimap.create();

        int maxMatchedCount = 0;

        for (Locale locale : RestoLocale.getDetectableLocales()) {
            ResourceBundle bundle = messageSource.doGetBundle(RESTO_DB_SETUP_PATH, locale);

            // Both sides are lowercased with the candidate locale's own rules, so case differences
            // never block a match. A missing key makes getString throw MissingResourceException.
            final String literValue = bundle.getString(LITER_PROPERTY).toLowerCase(locale);
            final String kgValue = bundle.getString(KG_PROPERTY).toLowerCase(locale);
            final String portionValue = bundle.getString(PORTION_PROPERTY).toLowerCase(locale);
            final String pieceValue = bundle.getString(PIECE_PROPERTY).toLowerCase(locale);

            final Set<String> systemNames = Sets.newHashSet(literValue, kgValue, portionValue, pieceValue);
            final Set<String> translationsLowerCase = translations.stream()
                    .map(input -> input.toLowerCase(locale))
                    .collect(Collectors.toSet());

            // Example: collected names {"Kg", "Portion", "Box"} against a locale whose four names
            // include "kg" and "portion" give a count of 2.
            final Set<String> matchedNames = Sets.intersection(translationsLowerCase, systemNames);
            final int matchedCount = matchedNames.size();

            if (matchedCount > maxMatchedCount) {
                maxMatchedCount = matchedCount;
            }

            // Locales with no match are never recorded, so key 0 in the multimap never has
            // entries.
            if (matchedCount > 0) {
                localesMatchedMap.put(matchedCount, new Pair<>(locale, matchedNames));
            }
        }

        // If no locale matched, maxMatchedCount is still 0, this lookup is empty and the no-match
        // error follows. Two locales sharing the maximum score lead to the too-many error.
        final Collection<Pair<Locale, Set<String>>> maxLocalesMatched = localesMatchedMap.get(maxMatchedCount);
        if (maxLocalesMatched.size() == 1) {
            detectedLocale = maxLocalesMatched.iterator().next().getFirst();
        } else if (maxLocalesMatched.isEmpty()) {
            throw RestoException.format("Unable to auto-detect locale: no matched translations found for translations %s.%n" +
                    "Please, specify locale of your database manually using following query and then restart the server.%n" +
                    "UPDATE DBVersion SET userLanguage = 'en', userCountry = 'US' WHERE userLanguage IS NULL;%n" +
                    "Available locales: %s", translations, RestoLocale.getSupportedLocales());
        } else {
            throw RestoException.format("Unable to auto-detect locale: too many matched locales found for translations %s: %s.%n" +
                    "Please, specify locale of your database manually using following query and then restart the server.%n" +
                    "UPDATE DBVersion SET userLanguage = 'en', userCountry = 'US' WHERE userLanguage IS NULL;%n" +
                    "Available locales: %s", translations, maxLocalesMatched, RestoLocale.getSupportedLocales());
        }
    }

    @NotNull
    public Locale getDetectedLocale() {
        // Returns null if detect has not yet succeeded on this instance.
        return detectedLocale;
    }
}
