/*
 * Pairs a category id with an include flag. Jackson reads and writes the two fields directly
 * because getter and setter detection is turned off.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility=JsonAutoDetect.Visibility.NONE
)
public class IncludeForCategoryDto {

    private UUID categoryId;

    /**
     * Boxed Boolean, so a value missing from JSON stays null rather than defaulting to false.
     */
    private Boolean include;

    protected IncludeForCategoryDto() {
    }

    public IncludeForCategoryDto(UUID categoryId, Boolean include) {
        this.categoryId = categoryId;
        this.include = include;
    }

    public UUID getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(UUID categoryId) {
        this.categoryId = categoryId;
    }

    public Boolean getInclude() {
        return include;
    }

    public void setInclude(Boolean include) {
        this.include = include;
    }
}
