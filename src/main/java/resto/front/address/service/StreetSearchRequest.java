/*
 * Immutable carrier for the four optional criteria of a street lookup: an external classifier id,
 * an internal id, a city name and a street name. Any field may be null, and StreetSearcher's
 * precedence decides which one is actually used.
 */
package resto.front.address.service;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Запрос на поиск улицы
 *
 */
@DataClass
public class StreetSearchRequest {
    /**
     * Id улицы во внешней системе
     */
    @Nullable
    private final String classifierId;

    /**
     * Id улицы
     */
    @Nullable
    private final Guid id;

    /**
     * Имя города, в котором ищется улица
     */
    @Nullable
    private final String city;


    /**
     * Имя улицы
     */
    @Nullable
    private final String name;

    /**
     * Leaves every criterion null, and StreetSearcher returns null for a request in that state.
     */
    protected StreetSearchRequest() {
        classifierId = null;
        id = null;
        city = null;
        name = null;
    }

    /**
     * Stores the arguments as given, with no trimming or checks; empty strings are kept here and
     * treated like null by StreetSearcher.
     */
    public StreetSearchRequest(@Nullable String classifierId, @Nullable Guid id, @Nullable String city, @Nullable String name) {
        this.classifierId = classifierId;
        this.id = id;
        this.city = city;
        this.name = name;
    }

    /**
     * Id улицы во внешней системе
     */
    @Nullable
    public String getClassifierId() {
        return classifierId;
    }

    @Nullable
    public Guid getId() {
        return id;
    }

    /**
     * Имя города, в котором ищется улица
     */
    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // String criteria are quoted, so an empty string prints as '' and can be told apart from
        // null.
        return "StreetSearchRequest{" +
                "classifierId='" + classifierId + '\'' +
                ", id=" + id +
                ", city='" + city + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
