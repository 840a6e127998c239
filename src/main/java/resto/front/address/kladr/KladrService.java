/*
 * Matches a city's streets in the local database against street lists fetched from an address
 * classifier API. Fetched data is cached in two static maps guarded by one read/write lock. The
 * all-cities list stays cached for the life of the class, and per-city street maps stay cached
 * until a confirmed sync evicts them. Street names on both sides are reduced to a SearchStreet key
 * (name plus type) so that spelling variants land in the same bucket. A preview call
 * (synchronizeCityWithKladr) loads and counts the streets, and confirmSynchronizeCityWithKladr
 * then dedupes, merges, creates and restores Street rows and evicts that city's cache.
 */
package resto.front.address.kladr;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("UnusedDeclaration")
@RemoteService(name = "kladrService")
public class KladrService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Guards both kladrCities and kladrCityStreets. Readers take the read lock and fall back to
     * the write lock only on a cache miss, then re-check under it.
     */
    private static final ReadWriteLock RW_LOCK = new ReentrantReadWriteLock();

    /**
     * Default street type: createSearchStreetObject assigns it when no type word is recognised,
     * and getIikoStreetName leaves it out of generated names.
     */
    private static final String STREET = "улица";

    /**
     * Null until the first successful getAllCities call, then kept forever. It is keyed by
     * classifier city id.
     */
    private static HashMap<String, KladrObject> kladrCities = null;

    //maps kladr city id to SearchStreet and KladrObject
    private static Map<String, Map<SearchStreet, Set<KladrObject>>> kladrCityStreets = new HashMap<>();

    /**
     * Maps abbreviated type words (already stripped of dots) to the full type word, so "ул." and
     * "улица" give the same SearchStreet type.
     */
    private static final HashMap<String, String> ABBREVIATIONS = new HashMap<>();

    static {
        ABBREVIATIONS.put("ул", STREET);
        ABBREVIATIONS.put("бул", "бульвар");
        ABBREVIATIONS.put("б-р", "бульвар");
        ABBREVIATIONS.put("шос", "шоссе");
        ABBREVIATIONS.put("ш", "шоссе");
        ABBREVIATIONS.put("ш-е", "шоссе");
        ABBREVIATIONS.put("пр-кт", "проспект");
        ABBREVIATIONS.put("пр-т", "проспект");
        ABBREVIATIONS.put("пр-д", "проезд");
        ABBREVIATIONS.put("пл", "площадь");
        ABBREVIATIONS.put("пл-дь", "площадь");
        ABBREVIATIONS.put("пер", "переулок");
        ABBREVIATIONS.put("наб", "набережная");
    }

    /**
     * Maps long prefix and ordinal-suffix forms to their short form inside tryExtractPrefixes.
     * Keys are lowercase because the matched text is lowercased before lookup.
     */
    private static final HashMap<String, String> VALUABLE_ABBREVIATIONS = new HashMap<>();

    static {
        VALUABLE_ABBREVIATIONS.put("мал", "м");
        VALUABLE_ABBREVIATIONS.put("бол", "б");
        VALUABLE_ABBREVIATIONS.put("ая", "я");
        VALUABLE_ABBREVIATIONS.put("ой", "й");
        VALUABLE_ABBREVIATIONS.put("ий", "й");
        VALUABLE_ABBREVIATIONS.put("ый", "й");
    }

    /**
     * Map key used to bucket streets from both sources. Two streets collide when their normalised
     * name and type match, ignoring case.
     */
    private static class SearchStreet {
        @NotNull
        private final String name;
        /**
         * Mutable only so createSearchStreetObject(KladrObject) can replace the default type. It
         * must not change after the object is used as a map key, because hashCode depends on it.
         */
        @NotNull
        private String type;

        private SearchStreet(@NotNull String name, @NotNull String type) {
            this.name = name;
            this.type = type;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            SearchStreet otherSearchStreet = (SearchStreet)(obj);
            if (!name.equalsIgnoreCase(otherSearchStreet.name)) return false;
            return type.equalsIgnoreCase(otherSearchStreet.type);
        }

        /**
         * Lowercases both fields so that objects equal under equalsIgnoreCase also hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(name.toLowerCase(), type.toLowerCase());
        }
    }

    /**
     * Double-checked lazy load. The fast path returns the cached map under the read lock only. If
     * the API call throws RestoException, it is logged and rethrown and nothing is cached, so the
     * next call retries.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotNull
    public static Map<String, KladrObject> getAllCities() {
        RW_LOCK.readLock().lock();
        try {
            if (kladrCities != null)
                return kladrCities;
        } finally {
            RW_LOCK.readLock().unlock();
        }

        // Re-checks after taking the write lock because another thread may have filled the cache
        // in the gap after the read lock was released.
        RW_LOCK.writeLock().lock();
        try {
            if (kladrCities != null)
                return kladrCities;
            LOG.info("Kladr cities list is empty, getting it...");
            KladrApiClient apiClient = RestoServiceLocator.get(KladrApiClient.class);
            kladrCities = apiClient.getAllCities();
            return kladrCities;
        } catch (RestoException ex) {
            LOG.error.stacktrace(ex);
            throw ex;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Unlike getAllCities, this is not cached: every call goes to the client registered as
     * KladrInCloudApiClient.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotNull
    public static Map<String, KladrObject> getCitiesByName(@Arg("cityName") String cityName) {
        try {
            LOG.info(String.format("Getting kladr cities by name: \"%s\"", cityName));
            KladrApiClient apiClient = RestoServiceLocator.get(KladrInCloudApiClient.class);
            return apiClient.getCitiesByName(cityName);
        } catch (RestoException ex) {
            LOG.error.stacktrace(ex);
            throw ex;
        }
    }

    /**
     * Preview step. It loads (or reuses) the cached classifier streets for the city and reports
     * their total count, plus whether the local city already has non-deleted streets. It writes
     * nothing to the database.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static KladrSynchronizationResult synchronizeCityWithKladr(@Arg("cityId") @NotNull Guid cityId,
                                                            @Arg("kladrCityId") @NotNull String kladrCityId) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        KladrObject kladrCity = getAllCities().get(kladrCityId);
        // The name serves only as log text, so an id missing from the cities list just yields an
        // empty name here.
        String kladrCityName = kladrCity != null ? kladrCity.getName() : "";
        Map<SearchStreet, Set<KladrObject>> kladrStreets = getKladrStreetsByCity(kladrCityId, kladrCityName);

        if (kladrStreets == null) {
            LOG.error.format("Failed loading KLADR streets for city %s [%s].", kladrCityName, kladrCityId);
            return KladrSynchronizationResult.createFail();
        }

        City city = cityDao.getCityById(cityId);
        Collection<Street> cityStreets = streetDao.getNotDeletedStreetsByCity(city);
        // Counts classifier objects, not keys: a key bucket holding 3 same-named streets adds 3.
        int kladrStreetsAmount = kladrStreets.values().stream().mapToInt(Set::size).sum();

        if (!cityStreets.isEmpty())
            return new KladrSynchronizationResult(true, kladrStreetsAmount);
        else
            return new KladrSynchronizationResult(false, kladrStreetsAmount);
    }

    /**
     * Returns the cached map for the city, downloading it on first use. The download runs while
     * the write lock is held, so no reader can see a half-filled map.
     */
    private static Map<SearchStreet, Set<KladrObject>> getKladrStreetsByCity(String kladrCityId, String kladrCityName) {
        Map<SearchStreet, Set<KladrObject>> kladrStreets;
        RW_LOCK.readLock().lock();
        try {
           kladrStreets = kladrCityStreets.get(kladrCityId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
        if (kladrStreets == null) {
            RW_LOCK.writeLock().lock();
            try {
                // another thread may have loaded the streets while waiting for the write lock
                kladrStreets = kladrCityStreets.get(kladrCityId);
                if (kladrStreets == null) {
                    kladrStreets = Maps.newHashMap();
                    downloadKladrStreetsByCity(kladrCityId, kladrCityName, kladrStreets);
                    // Stored only after the download returns; if it throws, nothing is cached and
                    // the next call downloads again.
                    kladrCityStreets.put(kladrCityId, kladrStreets);
                }
            } finally {
                RW_LOCK.writeLock().unlock();
            }
        }
        return kladrStreets;
    }

    /**
     * Fills kladrStreets, grouping each classifier street under its SearchStreet key. Same-key
     * streets (for example equal names in different parent localities) share one set.
     */
    private static void downloadKladrStreetsByCity(String kladrCityId, String kladrCityName,
                                                   Map<SearchStreet, Set<KladrObject>> kladrStreets) {
        LOG.info(String.format("Getting KLADR streets for city %s [%s].", kladrCityName, kladrCityId));
        KladrApiClient apiClient = RestoServiceLocator.get(KladrApiClient.class);
        for (KladrObject kladrStreet: apiClient.getStreetsByCityId(kladrCityId)) {
            // A type must be present before the key is built, because
            // createSearchStreetObject(KladrObject) and getIikoStreetName call
            // getType().toLowerCase(). The short type is used as a fallback, then an empty string.
            if (kladrStreet.getType() == null) {
                String type = kladrStreet.getTypeShort() != null ? kladrStreet.getTypeShort() : "";
                kladrStreet.setType(type);
            }
            SearchStreet searchStreet = createSearchStreetObject(kladrStreet);
            Set<KladrObject> streetsSet = kladrStreets.get(searchStreet);
            if (streetsSet == null) {
                streetsSet = Sets.newHashSet();
                kladrStreets.put(searchStreet, streetsSet);
            }
            streetsSet.add(kladrStreet);
        }
    }

    /**
     * Applies the sync. Local streets are grouped and deduplicated first, the city is linked to
     * the classifier id, then streets are created or merged and unmatched classifier streets are
     * added. Last, the city's cached street map is evicted, so the next preview downloads fresh
     * data.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static KladrSynchronizationResult confirmSynchronizeCityWithKladr(@Arg("cityId") @NotNull Guid cityId,
                                                            @Arg("kladrCityId") @NotNull String kladrCityId) {
        // The name argument is only used for logging, so an empty string is enough when the map
        // has to be downloaded here.
        Map<SearchStreet, Set<KladrObject>> kladrStreetsHashMap = getKladrStreetsByCity(kladrCityId, "");
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        City existingCity = cityDao.getCityById(cityId);
        boolean firstSync = false;
        RmsStreetsSynchronizationResult syncResult = new RmsStreetsSynchronizationResult();

        //Расчет уникальных улиц и удаление дублируемых незасинхронизированных
        HashMap<SearchStreet, HashSet<Street>> rmsStreetsHashMap = Maps.newHashMap();
        // Must run before the merge below: it fills rmsStreetsHashMap with only the surviving
        // (non-duplicate) streets and counts all non-deleted streets into syncResult.
        prepareRmsUniqueStreets(streetDao, existingCity, syncResult, rmsStreetsHashMap);

        // A city with no external id has never been synced. Setting it marks the first sync, which
        // lets mergeStreet delete local streets that have no classifier match.
        if (existingCity.getExternalId() == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            em.runTransacted(() -> {
                existingCity.updating();
                existingCity.setExternalId(kladrCityId);
                existingCity.update();
            });
            firstSync = true;
        }

        List<String> matchedKladrStreets = Lists.newArrayList();
        int kladrStreetsAmount = kladrStreetsHashMap.values().stream().mapToInt(Set::size).sum();
        String cityName = existingCity.getName();

        // Counts local streets before deduplication, so this branch runs only when the city had no
        // non-deleted streets at all.
        if (syncResult.getRmsStreetsCount() == 0) {
            LOG.info(String.format("City %s has no streets in DB, creating %s new streets", cityName, kladrStreetsAmount));
            for (Set<KladrObject> kladrSet : kladrStreetsHashMap.values()) {
                boolean isDuplicated = kladrSet.size() != 1;
                for (KladrObject kladrStreet: kladrSet) {
                    Street newStreet = convertKladrStreetToIikoStreet(kladrStreet, existingCity, isDuplicated);
                    streetDao.saveOrUpdateStreet(newStreet);
                }
            }
        } else {
            LOG.info(String.format("City %s has %s streets in DB, start synchronization with KLADR.", cityName, syncResult.getRmsStreetsCount()));

            //Получаем коллекцию KladrObject для последующей их передачи в mergeStreet.
            Set<KladrObject> kladrObjects = new HashSet<>();
            // Flattens all buckets so mergeStreet can find a street by external id even when its
            // name now falls in a different key bucket.
            for (Set<KladrObject> kladrSet : kladrStreetsHashMap.values()) {
                kladrObjects.addAll(kladrSet);
            }

            //Замена имен мест уникальных улиц по идентификатору
            for(Map.Entry<SearchStreet, HashSet<Street>> entry : rmsStreetsHashMap.entrySet()) {
                for (Street rmsStreet: entry.getValue()) {
                    mergeStreet(rmsStreet, kladrStreetsHashMap.get(entry.getKey()), matchedKladrStreets, syncResult, firstSync, existingCity, kladrObjects);
                }
            }

            // Runs after every merge so matchedKladrStreets already holds every classifier id that
            // was linked or confirmed.
            addNewStreets(existingCity, kladrStreetsHashMap.values(), matchedKladrStreets, syncResult);
        }

        // The cache is evicted even when nothing changed, so it can never disagree with the
        // database after a sync.
        RW_LOCK.writeLock().lock();
        try {
            kladrCityStreets.remove(kladrCityId);
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        int mergedStreetsAmount = matchedKladrStreets.size();

        // The percentage is merged ids over local streets counted before deduplication. For
        // example, 30 merged of 40 gives 75.0%; with no local streets it reports 100.
        LOG.info(String.format("Kladr synchronization result: city %s, %d streets loaded, %d RMS street(s) merged (%.1f%%), %d RMS street(s) deleted.",
                cityName, kladrStreetsAmount, mergedStreetsAmount,
                syncResult.getRmsStreetsCount() > 0
                        ? ((double)mergedStreetsAmount / (double)syncResult.getRmsStreetsCount()) * 100
                        : 100,
                syncResult.getRmsDeletedStreetsCount()));
        return new KladrSynchronizationResult(kladrStreetsAmount, mergedStreetsAmount, syncResult.getRmsDeletedStreetsCount());
    }



    /**
     * Groups non-deleted local streets by the key of their name. In every group with more than one
     * street, it marks the extra copies deleted and removes them from the group, so each group
     * afterwards holds only the streets to be merged.
     */
    private static void prepareRmsUniqueStreets(StreetDao streetDao, City existingCity,
                                                RmsStreetsSynchronizationResult syncResult,
                                                HashMap<SearchStreet, HashSet<Street>> rmsStreetsHashMap) {
        //Кеш-коллекция количества адресов по улице
        HashMap<Street, Integer> addressesCountByStreets = Maps.newHashMap();

        // Counts every non-deleted street, duplicates included, before any are deleted.
        for (Street street : streetDao.getNotDeletedStreetsByCity(existingCity)) {
            syncResult.increaseRmsStreetsCount();
            SearchStreet searchStreetObject = createSearchStreetObject(street.getName());
            HashSet<Street> streetsBySearchObject = rmsStreetsHashMap.get(searchStreetObject);
            if (streetsBySearchObject == null) {
                streetsBySearchObject = Sets.newHashSet();
                rmsStreetsHashMap.put(searchStreetObject, streetsBySearchObject);
            }
            streetsBySearchObject.add(street);
        }

        for(HashSet<Street> set : rmsStreetsHashMap.values()) {
            // Single-street groups are left untouched.
            if (set.size() != 1) { //Есть дубликаты. Удаляем дубли, но с условием externalId
                boolean existsSynchronized = false;

                for(Street s : set) {
                    if (s.getExternalId() != null) {
                        existsSynchronized = true;
                        break;
                    }
                }

                Set<Street> toDeleteFromSet = Sets.newHashSet();
                Iterator<Street> it = set.iterator();

                // When any copy is already linked to the classifier, all unlinked copies are
                // deleted. Several linked copies can all remain.
                if (existsSynchronized) {
                    while (it.hasNext()) {
                        Street s = it.next();
                        if(s.getExternalId() == null) {
                            s.setDeleted(true);
                            streetDao.mergeStreet(s);
                            syncResult.increaseRmsDeletedStreetsCount();
                            it.remove();
                            LOG.info(String.format("%s without externalId has duplicate in the database and will be marked as deleted.", s.toString()));
                        }
                    }
                }
                else { //Находим, кого оставить
                    // With no linked copy, the street with the most addresses is kept. Ties go to
                    // the later one, because the test is >=. For example, with counts A=3, B=5,
                    // C=5 in iteration order, A is deleted, then B is deleted, and C is kept.
                    Street best = it.next();
                    int addressesCountForBest = getCountAddressesByStreet(streetDao, best, addressesCountByStreets);

                    while (it.hasNext()) {
                        Street s = it.next();
                        int addressesCountForCurrent = getCountAddressesByStreet(streetDao, s, addressesCountByStreets);
                        Street streetToDelete;

                        // A displaced best was already passed by the iterator and cannot be
                        // removed through it. It is collected and removed after the loop, which
                        // avoids a ConcurrentModificationException.
                        if (addressesCountForCurrent >= addressesCountForBest) {
                            streetToDelete = best;
                            best             = s;
                            addressesCountForBest = addressesCountForCurrent;

                            toDeleteFromSet.add(streetToDelete);
                        }
                        else {
                            streetToDelete = s;
                            it.remove();
                        }

                        streetToDelete.setDeleted(true);
                        streetDao.mergeStreet(streetToDelete);
                        syncResult.increaseRmsDeletedStreetsCount();
                        LOG.info(String.format("%s has duplicate in the database and will be marked as deleted.", streetToDelete.toString()));
                    }
                }
                // Removes the displaced best streets so that only the kept street stays in the
                // group.
                set.removeAll(toDeleteFromSet);
            }
        }
    }

    /**
     * Memoises the database address count per Street (using Street's equals/hashCode), so each
     * street is queried at most once per call.
     */
    private static int getCountAddressesByStreet(StreetDao streetDao, Street street, HashMap<Street, Integer> addressesCountByStreets) {
        if (!addressesCountByStreets.containsKey(street)) {
            int count = streetDao.getCountAddressesByStreet(street);
            addressesCountByStreets.put(street, count);
            return count;
        } else {
            return addressesCountByStreets.get(street);
        }
    }

    /**
     * Handles classifier streets that no local street was matched to: it restores a deleted local
     * street that carries the same external id, or creates a new one. For matched streets whose
     * name is shared by other classifier streets, it adds a parent-locality suffix when the city
     * holds more than one street with that name.
     */
    private static void addNewStreets(City existingCity, Iterable<Set<KladrObject>> kladrStreets,
                                      Collection<String> matchedKladrStreets,
                                      RmsStreetsSynchronizationResult syncResult) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        for (Set<KladrObject> kladrSet : kladrStreets) {
            boolean isDuplicated = kladrSet.size() != 1; // улица имеет дубликаты в КЛАДРе
            for (KladrObject kladrStreet: kladrSet) {
                // matchedKladrStreets is a list, so this contains check is a linear scan for every
                // classifier street.
                if (!matchedKladrStreets.contains(kladrStreet.getId())) {
                    Street streetFoundByExternalId = streetDao.getStreetByExternalId(kladrStreet.getId());
                    // Restoring a deleted street undoes a deletion. The deleted-street counter is
                    // decremented to match, so it reports net deletions.
                    if (streetFoundByExternalId != null && streetFoundByExternalId.isDeleted()) {
                        streetFoundByExternalId.setDeleted(false);
                        if (isDuplicated) {
                            Collection<Street> streetsByName =
                                    streetDao.getAllStreetByName(streetFoundByExternalId.getName(), existingCity);
                            if (streetsByName.size() != 1) {
                                renameIikoStreet(kladrStreet, existingCity, streetFoundByExternalId);
                                streetDao.mergeStreet(streetFoundByExternalId);
                            }
                        }
                        // Saved again even when not renamed, so the cleared deleted flag is always
                        // stored.
                        streetDao.mergeStreet(streetFoundByExternalId);
                        syncResult.decreaseRmsDeletedStreetsCount();
                        LOG.info(String.format("Deleted %s is found by external id in RMS database and will be restored.", streetFoundByExternalId.toString()));
                    } else {
                        Street newStreet = convertKladrStreetToIikoStreet(kladrStreet, existingCity, isDuplicated);
                        streetDao.saveOrUpdateStreet(newStreet);
                        LOG.info(String.format("%s is not found in RMS database and will be created.", newStreet.toString()));
                    }
                } else if (isDuplicated) {
                    // The suffix is added only when the plain name is actually ambiguous among the
                    // city's streets. renameIikoStreet does not add a suffix that is already
                    // present.
                    Street street = streetDao.getStreetByExternalId(kladrStreet.getId());
                    if (street != null) {
                        Collection<Street> streetsByName = streetDao.getAllStreetByName(street.getName(), existingCity);
                        if (streetsByName.size() != 1) {
                            renameIikoStreet(kladrStreet, existingCity, street);
                            streetDao.mergeStreet(street);
                        }
                    }
                }
            }
        }
    }

    /**
     * Метод производит сравнение данных имеющейся в RMS-е улицы с данными потенциально найденного
     * для нее KLADR объекта. При необходимости производит обновление данных в RMS и их помечание.
     *
     * @param street          Имеющаяся в RMS-е улица.
     * @param cityStreetsSet  Коллекция потенциально соответствующих улице KLADR объектов.
     * @param firstSync       Флаг первой синхронизации. True - что первая.
     * @param existingCity    Изменяемый в RMS-е город.
     * @param kladrStreets    Коллекция KLADR объектов за город.
     */
    private static void mergeStreet(Street street,
                                    Set<KladrObject> cityStreetsSet,
                                    Collection<String> matchedKladrStreets,
                                    RmsStreetsSynchronizationResult syncResult,
                                    boolean firstSync,
                                    City existingCity,
                                    Set<KladrObject> kladrStreets) {

        // Outcomes, in order: the predefined empty street is skipped. A linked street is looked up
        // by id and either renamed or deleted. An unlinked street (or any street when the city
        // list is empty) is linked to a same-key classifier street. On a first sync, an unlinked
        // street with no match is deleted. Anything else is left unchanged.
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        // The predefined empty-street record is never renamed, linked or deleted by a sync.
        if (Objects.equals(street.getId(), PredefinedGuids.EMPTY_STREET_ID.getId()))
            return;

        if (street.getExternalId() != null && !kladrStreets.isEmpty()) {
            // Searches the whole city, not just the same-key bucket, so a linked street still
            // matches after its local name has drifted from the classifier name.
            KladrObject foundStreet = kladrStreets.stream().
                    filter(kladrStreet -> Objects.equals(kladrStreet.getId(), street.getExternalId())).
                    findFirst().orElse(null);

            if (foundStreet != null) {
                // The suffix decision uses the local street's own key bucket, which may be null or
                // hold a different object than foundStreet.
                boolean isDuplicated = cityStreetsSet != null && cityStreetsSet.size() != 1;
                String kladrStreetName = getIikoStreetName(foundStreet, existingCity, isDuplicated);
                if (!street.getName().equalsIgnoreCase(kladrStreetName)) {
                    street.setName(kladrStreetName);
                    streetDao.mergeStreet(street);
                    matchedKladrStreets.add(street.getExternalId());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Street is already synchronized with KLADR, update: RMS: %s, KLADR '%s' (%s).",
                            street, kladrStreetName, foundStreet.getId()));
                    }
                } else {
                    matchedKladrStreets.add(street.getExternalId());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Street is already synchronized with KLADR, missing %s.", street));
                    }
                }
            } else {
                // A linked street whose id is gone from the classifier list counts as removed
                // there.
                street.setDeleted(true);
                streetDao.mergeStreet(street);
                syncResult.increaseRmsDeletedStreetsCount();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                        "Street is already synchronized with KLADR, but it is not found amongst KLADR streets and will be marked as deleted: %s.", street));
                }
            }
        } else if (cityStreetsSet != null) {
            KladrObject foundStreet = null;
            // With several same-key candidates, one whose parent name equals the city name is
            // preferred.
            if (cityStreetsSet.size() != 1) {
                foundStreet = cityStreetsSet.stream().
                        filter(kladrStreet -> kladrStreet.getParentName() != null && kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName())).
                        findFirst().orElse(null);
            }
            // Falls back to the first element. The set is a HashSet, so which candidate comes
            // first is not defined.
            if (foundStreet == null)
                foundStreet = Iterables.get(cityStreetsSet, 0);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Street is found amongst KLADR streets: RMS: %s, KLADR '%s' (%s).", street,
                    foundStreet.getName(), foundStreet.getId()));
            }
            // Stores the name built by getIikoStreetName, the same way as for created and linked
            // streets.
            street.setName(getIikoStreetName(foundStreet, existingCity, cityStreetsSet.size() != 1));
            street.setExternalId(foundStreet.getId());
            streetDao.mergeStreet(street);
            matchedKladrStreets.add(foundStreet.getId());
        } else if (firstSync && street.getExternalId() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Street is not found amongst KLADR street and will be marked as deleted: %s.", street));
            }
            // Applies only on the first sync; on later syncs, unmatched unlinked streets are kept.
            street.setDeleted(true);
            streetDao.mergeStreet(street);
            syncResult.increaseRmsDeletedStreetsCount();
        }
    }

    /**
     * Builds the stored street name: the bare name for the default type, otherwise name plus
     * lowercased type, such as "Ленина проспект". A " (parent)" suffix is added only for
     * duplicated streets whose parent differs from the city. Requires a non-null type.
     */
    @SuppressWarnings("unused")
    private static String getIikoStreetName(@NotNull KladrObject kladrStreet, @NotNull City existingCity, @NotNull boolean isDuplicated) {
        String name = STREET.equalsIgnoreCase(kladrStreet.getType())
                ? kladrStreet.getName()
                : kladrStreet.getName() + " " + kladrStreet.getType().toLowerCase();
        if (isDuplicated && kladrStreet.getParentName() != null && !kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName()))
            name += String.format(" (%s)", kladrStreet.getParentName());
        return name;
    }

    /**
     * Builds an unsaved Street linked to the classifier id; callers save it.
     */
    @SuppressWarnings("unused")
    private static Street convertKladrStreetToIikoStreet(@NotNull KladrObject kladrStreet, @NotNull City existingCity, @NotNull boolean isDuplicated) {
        String name = getIikoStreetName(kladrStreet, existingCity, isDuplicated);
        return new Street(name, existingCity, kladrStreet.getId());
    }

    /**
     * Appends " (parent)" at most once, so repeated syncs do not stack suffixes. Streets whose
     * parent is the city itself are left unchanged.
     */
    @SuppressWarnings("unused")
    private static void renameIikoStreet(@NotNull KladrObject kladrStreet, @NotNull City existingCity, @NotNull Street street) {
        if (kladrStreet.getParentName() != null && !kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName())) {
            String parentName = String.format(" (%s)", kladrStreet.getParentName());
            if (!street.getName().contains(parentName))
                street.setName(street.getName() + parentName);
        }
    }

    /**
     * Group 1 is the text before the type word (empty, or ending in a space), group 2 the type
     * word, and group 3 the text after it (empty, or starting with a space). Because group 1 is
     * greedy, the last type word in the name is the one picked. UNICODE_CASE is needed for
     * case-insensitive Cyrillic matching.
     */
    private static final Pattern STREET_NAME_PATTERN = Pattern.compile(
            "(^|.+ )(" +
            STREET + "|" +
            "ул\\.?|" +
            "бульвар|" +
            "бул\\.?|" +
            "б-р|" +
            "шоссе|" +
            "шос\\.?|" +
            "ш\\.?|" +
            "ш-е|" +
            "проспект|" +
            "пр-кт|" +
            "пр-т|" +
            "пр\\.?|" +
            "площадь|" +
            "пл\\.?|" +
            "пл-дь|" +
            "проезд|" +
            "пр-д|" +
            "переулок|" +
            "пер\\.?|" +
            "тупик|" +
            "набережная|" +
            "наб\\.?|" +
            "аллея|" +
            "квартал|" +
            "просек|" +
            "линия|" +
            "станция|" +
            "территория|" +
            "городок" +
            ")( .+|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Group 2 is a size prefix that must be followed by a dot. Groups 4 and 5 are the number and
     * suffix of an ordinal such as "2-ой". Group 6 is the rest of the name.
     */
    private static final Pattern VALUABLE_PATTERN = Pattern.compile(
            "^((М|Мал|Б|Бол)\\. ?|((\\d{1,2})\\-(я|ая|й|ой|ий|ый)) )(.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Создает из наименования улицы объект SearchStreet.
     * При этом, если тип улицы не удалось распознать, в поле SearchStreet.type будет помещено STREET.
     */
    private static SearchStreet createSearchStreetObject(@NotNull String streetName) {
        Matcher matcher = STREET_NAME_PATTERN.matcher(streetName);

        // The type word must sit at exactly one end. "ул. Ленина" gives group 1 empty and group 3
        // " Ленина", so it passes. A name with text on both sides of the type word, or a bare type
        // word, falls through to the default branch.
        if (matcher.matches() && matcher.group(1).isEmpty() ^ matcher.group(3).isEmpty()) {
            String valuable = (matcher.group(1).isEmpty() ? matcher.group(3) : matcher.group(1)).trim().toLowerCase();
            String type = matcher.group(2).trim().toLowerCase();
            // The dot is stripped only for the lookup. An unmapped type such as "пр." keeps its
            // dot, so "пр." and "пр" give different keys.
            String possibleDeAbbreviation = ABBREVIATIONS.get(type.replace(".", ""));

            if (possibleDeAbbreviation != null)
                type = possibleDeAbbreviation;

            valuable = tryExtractPrefixes(valuable);

            return new SearchStreet(valuable, type);
        }

        // The whole name becomes the key name with the default type. Case is not normalised here,
        // but SearchStreet compares ignoring case.
        String result = tryExtractPrefixes(streetName);

        return new SearchStreet(result, STREET);
    }

    /**
     * Moves a leading size prefix or ordinal to the end in short form, so that prefixed and
     * suffixed spellings give the same key. "Бол. Ордынка" becomes "ордынка б.", the same text as
     * "Ордынка Б." lowercased. Names that do not match are returned unchanged.
     */
    private static String tryExtractPrefixes(String valuable) {
        Matcher mValuable = VALUABLE_PATTERN.matcher(valuable);

        if(!mValuable.matches())
            return valuable;

        String addPart = null;

        // Group 2 is null when the ordinal alternative matched instead.
        if(mValuable.group(2) != null) {
            String size = mValuable.group(2).toLowerCase();
            String prefixDeAbbreviation = VALUABLE_ABBREVIATIONS.get(size);
            if (prefixDeAbbreviation != null)
                size = prefixDeAbbreviation;

            addPart = String.format("%s.", size);
        }
        else if(mValuable.group(3) != null) {
            // Example: "1-ая Тверская" gives number "1", suffix "ая", which maps to "я", so
            // addPart is "1-я" and the result is "тверская 1-я".
            String suffix = mValuable.group(5).toLowerCase();
            String suffixDeAbbreviation = VALUABLE_ABBREVIATIONS.get(suffix);

            if (suffixDeAbbreviation != null) {
                suffix = suffixDeAbbreviation;
            }

            addPart = String.format("%s-%s", mValuable.group(4), suffix);
        }

        valuable = String.format("%s %s", mValuable.group(6), addPart);

        return valuable.toLowerCase();
    }

    /**
     * Builds the key for a classifier object. Its own type replaces the default whenever the
     * parsed type is the default one, whether "улица" was in the name or no type word was found.
     * Requires a non-null type, which downloadKladrStreetsByCity ensures.
     */
    @SuppressWarnings("unused")
    private static SearchStreet createSearchStreetObject(@NotNull KladrObject kladrObject) {
        SearchStreet searchStreet = createSearchStreetObject(kladrObject.getName().toLowerCase());
        if (STREET.equalsIgnoreCase(searchStreet.type))
            searchStreet.type = kladrObject.getType().toLowerCase();
        return searchStreet;
    }

    /**
     * Mutable counters for one confirm call, passed through prepareRmsUniqueStreets, mergeStreet
     * and addNewStreets.
     */
    private static class RmsStreetsSynchronizationResult {
        private int rmsStreetsCount = 0;
        private int rmsDeletedStreetsCount = 0;

        public int getRmsStreetsCount() {
            return rmsStreetsCount;
        }

        public int getRmsDeletedStreetsCount() {
            return rmsDeletedStreetsCount;
        }

        public void increaseRmsStreetsCount() {
            rmsStreetsCount++;
        }

        public void increaseRmsDeletedStreetsCount() {
            rmsDeletedStreetsCount++;
        }

        /**
         * Called when addNewStreets restores a street, so the total reflects net deletions.
         */
        public void decreaseRmsDeletedStreetsCount() {
            rmsDeletedStreetsCount--;
        }
    }

    /**
     * Returns non-deleted cities linked to the classifier, meaning those that have gone through a
     * confirmed sync at least once.
     */
    @NotNull
    public static Collection<City> getSynchronizedWithKladr(CityDao cityDao) {
        Collection<City> result = Lists.newArrayList();
        for (City city : cityDao.getAllCities(-1)) {
            if (!city.isDeleted() && city.getExternalId() != null)
                result.add(city);
        }
        return result;
    }
}
