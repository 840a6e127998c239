/*
 * Holds the address display settings of a chain as a value embedded in an entity. useNewFormat
 * chooses between the legacy display and the one named by addressShowType, and useLiveSearch turns
 * on address search on the delivery screen. All three fields are updatable and start at the legacy
 * behaviour: false, LEGACY and false. equals and hashCode both use all three fields, so two
 * instances are interchangeable exactly when every setting matches.
 */
package resto.chain.corporation;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class AddressShowTypeSettings {
    // Если false, используем старый тип для отображения(AddressShowType.LEGACY). Если true, то в зависимости от addressShowType
    @Updatable
    @NotNull
    private boolean useNewFormat = false;

    // Тип адреса. Используется только когда useNewFormat == true. По умолчанию LEGACY - то есть поведение для чейнов,
    // где useNewFormat == false("Старый")
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AddressShowType addressShowType = AddressShowType.LEGACY;

    // Если true - используем поиск по адресам на экране доставки
    @Updatable
    @NotNull
    private boolean useLiveSearch = false;


    public boolean isUseNewFormat() {
        return useNewFormat;
    }

    public void setUseNewFormat(boolean useNewFormat) {
        this.useNewFormat = useNewFormat;
    }

    @org.jetbrains.annotations.NotNull
    public AddressShowType getAddressShowType() {
        return addressShowType;
    }

    public void setAddressShowType(@org.jetbrains.annotations.NotNull AddressShowType addressShowType) {
        this.addressShowType = addressShowType;
    }

    public boolean isUseLiveSearch() {
        return useLiveSearch;
    }

    public void setUseLiveSearch(boolean useLiveSearch) {
        this.useLiveSearch = useLiveSearch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressShowTypeSettings)) return false;
        AddressShowTypeSettings that = (AddressShowTypeSettings) o;
        // Objects.equals boxes the two booleans, and Boolean compares by value, so this acts like
        // == on them.
        return Objects.equals(useNewFormat, that.useNewFormat) &&
                Objects.equals(addressShowType, that.addressShowType) &&
                Objects.equals(useLiveSearch, that.useLiveSearch);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal settings always give equal hash codes.
        return Objects.hash(useNewFormat, addressShowType, useLiveSearch);
    }
}
