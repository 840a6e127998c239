/*
 * Represents a persisted, cached table entity with a number, seat list, declared seat count,
 * time-pay and petrol flags, and an optional default product. The localizable name comes from the
 * superclass. Only setNum brackets its change with updating()/update(); the other setters assign
 * the field directly.
 */
package resto.config;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Lists tableView and index as obsolete field names for this entity.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = {"tableView", "index"})
public class Table extends LocalizableNamePersistedEntity {

    @Updatable
    private int num;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Integer> places = new ArrayList<>();

    @Updatable
    private int placesNum;

    @Updatable
    @DefaultBool(false)
    private boolean isTimePayTable = false;

    @Updatable
    @DefaultBool(false)
    private boolean isPetrolTable = false;

    @Updatable
    @DefaultNull
    private Product defaultProduct = null;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Table() {
    }

    // Saves the entity immediately after setting the number.
    public Table(Guid id, String name, int num) {
        super(id, name);
        this.num = num;
        save();
    }

    // Unlike the name-based constructor, this one does not call save().
    public Table(Guid id, LocalizedMessages nameResourceId, int num) {
        super(id, nameResourceId);
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    // Wraps the assignment in updating()/update() so the number change is recorded as an update.
    public void setNum(int num) {
        updating();
        this.num = num;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<Integer> getPlaces() {
        return places;
    }

    public void setPlaces(@org.jetbrains.annotations.NotNull List<Integer> places) {
        this.places = places;
    }

    public int getPlacesNum() {
        return placesNum;
    }

    public void setPlacesNum(int placesNum) {
        this.placesNum = placesNum;
    }

    // Treats a null list the same as an empty one. For example, places [1, 2] gives true and []
    // gives false.
    public boolean hasPlaces() {
        return places != null && !places.isEmpty();
    }

    public boolean isTimePayTable() {
        return isTimePayTable;
    }

    public void setTimePayTable(boolean timePayTable) {
        isTimePayTable = timePayTable;
    }

    public boolean isPetrolTable() {
        return isPetrolTable;
    }

    public void setPetrolTable(boolean petrolTable) {
        isPetrolTable = petrolTable;
    }

    @Nullable
    public Product getDefaultProduct() {
        return defaultProduct;
    }

    public void setDefaultProduct(@Nullable Product defaultProduct) {
        this.defaultProduct = defaultProduct;
    }

    // Includes the number, name, seats and seat count only; the flags and default product are left
    // out.
    @Override
    protected String toStringOverride() {
        return "Table{" +
                "num=" + num +
                ", name='" + getName() + '\'' +
                ", places=" + places +
                ", placesNum=" + placesNum +
                '}';
    }

}
