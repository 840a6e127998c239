/*
 * Describes how incentive items are searched: a search type plus the set of elements to match,
 * with ALL_MENU and an empty set as the default.
 */
package resto.incentive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class SearchInfo {
    // Метод поиска элемента (по продуктам, группам и категориям)
    @NotNull
    private SearchType searchType;
    // Список позиций по которым идет поиск (product, maingroup или productcategory)
    @Updatable
    @NotNull
    @javax.validation.constraints.NotNull
    private Set<Object> elements;

    public SearchInfo() {
        this(SearchType.ALL_MENU, Collections.emptySet());
    }

    public SearchInfo(@NotNull SearchType searchType, @NotNull Set<?> elements) {
        this.elements = new HashSet<>();
        this.searchType = searchType;
        // The input is copied and wrapped as unmodifiable, so later changes to the caller's set
        // don't reach this object, and the stored set rejects modification.
        this.elements = Collections.unmodifiableSet(new HashSet<>(elements));
    }

    @NotNull
    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(@NotNull SearchType searchType) {
        this.searchType = searchType;
    }

    public Set<?> getElements() {
        return elements;
    }

    public void setElements(@NotNull Set<Object> elements) {
        // Unlike the constructor, this stores the given set itself, without copying or wrapping
        // it, so later edits by the caller show through getElements.
        this.elements = elements;
    }
}
