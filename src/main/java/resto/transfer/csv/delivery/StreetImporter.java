/*
 * Imports streets from CSV, matching each row to an existing street by the upper-cased pair of
 * street name and city name, and creating streets and their cities when no match exists.
 * AbstractImporter drives the run through the overridden hooks: getExistingEntities loads every
 * street, getKey and KEY_FUNCTION produce comparable keys for rows and stored streets,
 * createNewEntity builds missing ones, and getOrCreateEntity records touched cities. The counters
 * filled along the way feed the summary in getAdditionalReportInfo, and importData merges every
 * resulting street through StreetDao inside one revision-updating session.
 */
package resto.transfer.csv.delivery;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.Pair;

public class StreetImporter extends AbstractImporter<Street, Pair<String, String>, StreetImporter> {

    /**
     * ID городов, импортированных в текущем процессе создания/обновления/импорта улиц
     */
    private final Collection<Guid> citiesIdsInCurrentImport = new HashSet<>();
    /**
     * Количество улиц в БД с учётом улиц, созданных при импорте
     */
    private int streetsCount = 0;
    /**
     * Сервис для обработки городов при импорте.
     */
    private final CityImporterHelper cityImporterHelper;

    /**
     * Ключ улицы: название улицы и название города в верхнем регистре
     */
    private static final Function<Street, Pair<String, String>> KEY_FUNCTION =
            new Function<Street, Pair<String, String>>() {
                @Override
                public Pair<String, String> apply(Street street) {
                    // Stored streets without a city get a null city part, so they never equal a
                    // row key, whose city part getKey always fills.
                    String cityName = street.getCity() == null ? null : street.getCity().getName().toUpperCase();
                    return Pair.create(street.getName().toUpperCase(), cityName);
                }
            };
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CityDao cityDao;

    public StreetImporter() {
        this(
                RestoServiceLocator.get(EntityManager.class),
                RestoServiceLocator.get(StreetDao.class),
                RestoServiceLocator.get(CityDao.class));
    }

    protected StreetImporter(
            @NotNull EntityManager entityManager,
            @NotNull StreetDao streetDao,
            @NotNull CityDao cityDao) {
        super(Street.class, Arrays.asList(StreetFormat.values()), KEY_FUNCTION,
                LocalizationUtil.getMessage(RestoServerResources.StreetReference),
                LocalizationUtil.getMessage(RestoServerResources.DownloadDirectoryStreets),
                "streets", entityManager);
        this.streetDao = streetDao;
        this.cityDao = cityDao;
        cityImporterHelper = new CityImporterHelper(cityDao, entityManager);
    }


    /**
     * Импорт данных.
     *
     * @param input  источник данных
     * @param params параметры  исполнения
     * @return результат обработки
     */
    @Override
    @NotNull
    public Collection<Street> importData(final DataSource input, final Map<String, Object> params) {
        // The inherited import and the merge loop run inside a single
        // HibernateSession.execAndUpdateRevision call, so all merges share it.
        return HibernateSession.execAndUpdateRevision(() -> {
            final Collection<Street> importedStreets = super.importData(input, params);
            for (Street street : importedStreets) {
                streetDao.mergeStreet(street);
            }
            return importedStreets;
        });
    }

    @Override
    protected Pair<String, String> getKey(Map<Field, String> fieldValues) {
        // A blank or missing city cell falls back to the default city's name, so the row "Lenina;"
        // yields the key ("LENINA", default city name upper-cased) and matches a stored street
        // whose city is the default city.
        String cityKey = StringUtils.hasText(fieldValues.get(StreetFormat.CITY)) ? fieldValues.get(StreetFormat.CITY) :
                cityDao.getDefaultCity().getName();
        cityKey = cityKey.toUpperCase();
        String streetKey = fieldValues.get(StreetFormat.STREET).toUpperCase();
        return Pair.create(streetKey, cityKey);
    }

    @Override
    protected Street createNewEntity(Pair<String, String> key, Map<Field, String> fieldValues) {
        // The raw city cell, possibly empty, is length-checked and handed to CityImporterHelper,
        // which supplies the City for the new street.
        City city = cityImporterHelper.getCity(validateCity(fieldValues.get(StreetFormat.CITY)));
        // Each created street raises the running total that getExistingEntities started from the
        // stored count.
        streetsCount++;
        Street street = new Street(fieldValues.get(StreetFormat.STREET), city);
        LocalRevisionHelper.updateRevisionPart(street);
        return street;
    }

    @NotNull
    @Override
    @SuppressWarnings({"unchecked"})
    protected Iterable<Street> getExistingEntities() {
        // Resetting the count here makes the report total equal the stored streets plus each one
        // createNewEntity adds.
        final Collection<Street> allStreets = streetDao.getAllStreets(-1);
        streetsCount = allStreets.size();
        return allStreets;
    }

    @Override
    protected StreetImporter getAssistant() {
        return this;
    }


    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    public boolean isAutoEntityManagerPersistence() {
        return false;
    }

    @Override
    public String getAdditionalReportInfo() {
        // The city figure counts the distinct city ids gathered by getOrCreateEntity.
        return String.format("Загружено городов: %d.<br/>Итого улиц в БД после импорта: %d.", citiesIdsInCurrentImport
                .size(), streetsCount);
    }

    @Override
    protected Street getOrCreateEntity(Map<Field, String> fieldValues) {
        Street entity = super.getOrCreateEntity(fieldValues);
        // Both matched and newly created streets contribute their city id; the set drops repeats,
        // so fifty rows in one city count once.
        if (entity != null) {
            City city = entity.getCity();
            if (city != null) {
                citiesIdsInCurrentImport.add(city.getId());
            }
        }
        return entity;
    }

    private static String validateCity(String cityName) {
        // A null name passes through unchanged; only names over 255 characters are rejected.
        if (cityName != null && cityName.length() > 255) {
            throw Exceptions.illegalArgument("Название города не должно быть длиннее 255 символов.");
        }
        return cityName;
    }
}
