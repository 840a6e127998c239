/*
 * Converts cooking places (CookingPlaceType) between internal entities and an external form keyed
 * by an integer id. toExternal reads the integer external key from the export context and skips
 * places that have none. toInternal finds or creates the entity through getOrCreateCookingPlace,
 * restores it if deleted, copies the name and default cooking time, and reports through
 * onInitialized whether anything changed. The external time is in seconds and the internal time is
 * in milliseconds.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.EntityNameIdentifier;
import resto.transfer.mappings.MappingArgs;

/**
 * Объект цеха приготовления
 * */
@DataClass
public class ExternalCookingPlace {

    /**
     * Идентификатор цеха в виде числа
     * */
    private int id;
    /**
     * Наименование цеха
     * */
    private String name;
    /**
     * Null means the import leaves the stored default cooking time as it is.
     */
    @DefaultNull
    private Integer defaultCookingTimeSec;

    public ExternalCookingPlace() {
    }

    public ExternalCookingPlace(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Nullable
    public static ExternalCookingPlace toExternal(CookingPlaceType cookingPlace, ExportContext mapping) {
        ExternalCookingPlace extCookingPlace = new ExternalCookingPlace();
        // A place without an integer external key is not exported: the caller gets null instead of
        // an exception.
        final Integer key = mapping.getIntegerExternalKey(cookingPlace, ExportNotFoundBehavior.RETURN_NULL);
        if(key == null) {
            return null;
        }
        extCookingPlace.id = key;
        extCookingPlace.name = cookingPlace.getName();
        // Integer division drops the remainder, so 90500 ms exports as 90 s and comes back on
        // import as 90000 ms.
        extCookingPlace.defaultCookingTimeSec = cookingPlace.getDefaultCookingTimeMillis() / 1000;
        return extCookingPlace;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Преобразование из External в Internal
     * */
    public CookingPlaceType toInternal(ImportResolvingStrategy resolvingStrategy) {
        // Records whether any field was modified, so onInitialized can tell an untouched entity
        // from an updated one.
        boolean changed = false;
        // The numeric id becomes the string mapping key, and the name serves as a fallback match
        // when no mapping exists yet.
        CookingPlaceType cookingPlace = getOrCreateCookingPlace(String.valueOf(id), name, resolvingStrategy);

        if (cookingPlace.isDeleted()) {
            changed = true;
            cookingPlace.setDeleted(false);
        }
        if (!Objects.equal(name, cookingPlace.getName())) {
            changed = true;
            cookingPlace.setNameLocal(name);
        }

        if (defaultCookingTimeSec != null) {
            // Converts seconds to milliseconds, so 45 becomes 45000. An equal stored value is not
            // counted as a change.
            int newDefaultCookingTime = defaultCookingTimeSec * 1000;
            if (newDefaultCookingTime != cookingPlace.getDefaultCookingTimeMillis()) {
                changed = true;
                cookingPlace.setDefaultCookingTimeMillis(newDefaultCookingTime);
            }
        }

        resolvingStrategy.onInitialized(cookingPlace, changed);
        return cookingPlace;
    }


    /**
     * Builds mapping args from the id alone, without the name identifier that the public overload
     * adds.
     */
    private static MappingArgs getMappingArgs(String id) {
        return MappingArgs.create(EntityMappingElementIdentifier.add(CookingPlaceType.class, String.valueOf(id)));
    }

    public static CookingPlaceType getOrCreateCookingPlace(
            @NotNull String id,
            @Nullable String name,
            @NotNull ImportResolvingStrategy resolvingStrategy) {

        // Holds only a place that was matched by name in the database, so onInitialized can be
        // called for it after the cached lookup returns.
        final List<CookingPlaceType> inited = Lists.newArrayList();
        final CookingPlaceType result = resolvingStrategy.getOrCreateCachedEntity(
                CookingPlaceType.class,
                getMappingArgs(id, name),
                () -> {
                    // When no mapping exists, this searches all stored cooking places for a
                    // case-insensitive name match, so "Kitchen" matches "kitchen". The first match
                    // wins.
                    if (StringUtils.hasText(name)) {
                        for (CookingPlaceType dbCook : RestoServiceLocator.get(EntityManager.class).getAll(CookingPlaceType.class)) {
                            if (dbCook.getName().equalsIgnoreCase(name)) {
                                inited.add(dbCook);
                                return dbCook;
                            }
                        }
                    }
                    // With a blank name or no match, a new place is created with an empty name and
                    // zero time. toInternal then sets the real name, because "" differs from it.
                    return new CookingPlaceType(Guid.next(), "", 0);
                },
                true);
        // A newly created place is never in inited, so this call covers only a reused existing
        // place. toInternal calls onInitialized again with the changed flag.
        for (CookingPlaceType placeType : inited) {
            resolvingStrategy.onInitialized(placeType);
        }
        return result;
    }


    @NotNull
    public static MappingArgs getMappingArgs(@NotNull String id, @Nullable String name) {
        return MappingArgs.create(EntityMappingElementIdentifier.add(CookingPlaceType.class, id))
                .add(EntityNameIdentifier.add(name));
    }

    public void setDefaultCookingTimeSec(Integer defaultCookingTimeSec) {
        this.defaultCookingTimeSec = defaultCookingTimeSec;
    }
}
