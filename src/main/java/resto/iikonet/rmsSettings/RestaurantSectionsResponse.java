/*
 * Wraps a list of restaurant sections as a response body; the list starts empty.
 */
package resto.iikonet.rmsSettings;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RestaurantSectionsResponse {

    @NotNull
    private final List<RestaurantSection> sections = Lists.newArrayList();

    /**
     * Returns the field itself, so entries added by callers land here.
     */
    @NotNull
    public List<RestaurantSection> getSections() {
        return sections;
    }
}
