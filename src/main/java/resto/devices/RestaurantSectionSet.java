/*
 * Set of restaurant sections assigned to one terminal, restricted to sections of a single Group.
 * add and remove keep both sides of the link in step by calling addTerminal or removeTerminal on
 * the section, and wrap the change in the terminal's updating() and update(). clear changes only
 * this object.
 */
package resto.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class RestaurantSectionSet {

    public RestaurantSectionSet(Terminal terminal) {
        this.terminal = terminal;
    }

    public boolean contains(RestaurantSection restaurantSection) {
        return this.restaurantSections.contains(restaurantSection);
    }

    public int size() {
        return this.restaurantSections.size();
    }

    public boolean add(RestaurantSection restaurantSection) {
        if (this.restaurantSections.contains(restaurantSection)) {
            return false;
        } else {
            // Groups are compared by reference. For example, the set holds A and B of group G1;
            // adding C of G2 detaches the terminal from A and B, empties the set, switches to G2
            // and then adds C. On an empty set, the group is simply taken from the first section.
            if (restaurantSection.getGroup() != group) {
                // Iterating a copy keeps the loop independent of whether removeTerminal modifies
                // restaurantSections.
                for (RestaurantSection existingRestaurantSection : new ArrayList<RestaurantSection>(restaurantSections)) {
                    existingRestaurantSection.removeTerminal(terminal);
                }
                this.restaurantSections.clear();
                this.group = restaurantSection.getGroup();
            }

            this.restaurantSections.add(restaurantSection);
            this.terminal.updating();

            restaurantSection.addTerminal(terminal);
            this.terminal.update();
        }
        return true;
    }

    public boolean remove(RestaurantSection restaurantSection) {
        if (this.restaurantSections.remove(restaurantSection)) {
            this.terminal.updating();
            restaurantSection.removeTerminal(terminal);

            if (this.restaurantSections.isEmpty()) {
                // Resets the group once the last section is gone, matching the empty state after
                // clear().
                this.group = null;
            }

            this.terminal.update();
            return true;
        }
        else {
            return false;
        }
    }

    public void clear() {
        // Unlike remove, this tells neither the sections nor the terminal about the change.
        this.restaurantSections.clear();
        this.group = null;
    }

    @Nullable
    public Group getGroup() {
        return this.group;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getRestaurantSections() {
        return Collections.unmodifiableSet(this.restaurantSections);
    }

    private Terminal terminal;

    @Nullable
    private Group group = null;
    
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSection> restaurantSections = new HashSet<RestaurantSection>();

    protected RestaurantSectionSet() {
    }
}
