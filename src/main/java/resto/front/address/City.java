/*
 * Persisted, root-cached city entity holding a required name and an optional phone-codes string,
 * external id and additional text. A fixed identifier is provided for the default city.
 * Constructors either generate a fresh identifier with Guid.next or accept one from the caller.
 */
package resto.front.address;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass
public class City extends PersistedEntity {
    /**
     * Built with Guid.named from a constant name, unlike the generated identifiers the
     * constructors below obtain from Guid.next.
     */
    public static final Guid DEFAULT_CITY_ID = Guid.named("DEFAULT_CITY");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    @DefaultNull
    @Updatable
    @Nullable
    private String phoneCodes;

    @DefaultNull
    @Updatable
    @Nullable
    private String externalId;

    @DefaultNull
    @Updatable
    @Nullable
    private String additionalInfo;

    /**
     * Sets name to null explicitly, so an instance built here is complete only after the not-null
     * name is filled in.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected City() {
        name = null;
    }

    public City(@org.jetbrains.annotations.NotNull String name) {
        super(Guid.next());
        this.name = name;
    }

    public City(@org.jetbrains.annotations.NotNull String name, @Nullable String externalId) {
        super(Guid.next());
        this.name = name;
        this.externalId = externalId;
    }

    /**
     * Takes the identifier from the caller instead of generating one, for example to create the
     * city under DEFAULT_CITY_ID.
     */
    public City(Guid id, @org.jetbrains.annotations.NotNull String name) {
        super(id);
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    @Nullable
    public String getPhoneCodes() {
        return phoneCodes;
    }

    public void setPhoneCodes(@Nullable String phoneCodes) {
        this.phoneCodes = phoneCodes;
    }

    @Nullable
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable String externalId) {
        this.externalId = externalId;
    }

    /**
     * No setter is defined for this field, so its value comes only from whatever populates the
     * field directly.
     */
    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Appends the quoted name and the external id, labelled kladrId, to the base text; a city
     * named Moscow with no external id gives the base text followed by 'Moscow' (kladrId = null).
     */
    @Override
    protected String toStringOverride() {
        return String.format("%s '%s' (kladrId = %s)", super.toStringOverride(), name, externalId);
    }
}
