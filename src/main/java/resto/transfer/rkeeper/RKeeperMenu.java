/*
 * Holds a menu loaded from R-Keeper as plain data: the conception name, the default cooking place
 * type name, two loading flags, and five maps. Each map goes from an R-Keeper integer code to an
 * RKeeperItem, one map each for categories, dishes, deleted dishes, modifiers and streams. The
 * maps start empty and are exposed directly, so code that fills the menu can either add entries
 * through the getters or swap whole maps with the setters.
 */
package resto.transfer.rkeeper;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Класс, хранящий основные данные из меню из RKeeper:
 * категории, блюда, удаленные из меню блюда, модификаторы, потоки.
 */
@DataClass
public class RKeeperMenu {
    /**
     * Концепция, для которой настроено меню.
     */
    @Nullable
    private String conception;

    /**
     * Тип места приготовления по умолчанию для всего меню.
     */
    @Nullable
    private String defaultCookingPlaceTypeName;

    /**
     * Флаг загрузки мест приготовления из меню.
     */
    private boolean loadCookingPlaceFromMenu;

    /**
     * Флаг загрузки удаленных блюд.
     */
    private boolean loadDeleted;

    /**
     * Карта категорий (код, категория)
     */
    @NotNull
    private Map<Integer, RKeeperItem> categories = Maps.newHashMap();

    /**
     * Карта блюд (код, блюдо)
     */
    @NotNull
    private Map<Integer, RKeeperItem> menuItems = Maps.newHashMap();

    /**
     * Карта удаленных блюд (код, блюдо)
     */
    @NotNull
    private Map<Integer, RKeeperItem> menuItemsDeleted = Maps.newHashMap();

    /**
     * Карта модификаторов (код, модификатор)
     */
    @NotNull
    private Map<Integer, RKeeperItem> modifiers = Maps.newHashMap();

    /**
     * Карта потоков (код, поток)
     */
    @NotNull
    private Map<Integer, RKeeperItem> streams = Maps.newHashMap();


    /**
     * Null unless setConception was called with a value, since the field has no initializer.
     */
    @Nullable
    public String getConception() {
        return conception;
    }

    public void setConception(@Nullable String conception) {
        this.conception = conception;
    }

    /**
     * Returns the live map, not a copy, so entries put through it are seen by every later reader
     * of this menu. The same holds for every other map getter here.
     */
    @NotNull
    public Map<Integer, RKeeperItem> getCategories() {
        return categories;
    }

    /**
     * Stores the caller's map reference as is, so later changes the caller makes to it show up
     * here too. The argument must not be null, because the getters declare a non-null result.
     */
    public void setCategories(@NotNull Map<Integer, RKeeperItem> categories) {
        this.categories = categories;
    }

    @NotNull
    public Map<Integer, RKeeperItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(@NotNull Map<Integer, RKeeperItem> menuItems) {
        this.menuItems = menuItems;
    }

    @NotNull
    public Map<Integer, RKeeperItem> getMenuItemsDeleted() {
        return menuItemsDeleted;
    }

    public void setMenuItemsDeleted(@NotNull Map<Integer, RKeeperItem> menuItemsDeleted) {
        this.menuItemsDeleted = menuItemsDeleted;
    }

    @NotNull
    public Map<Integer, RKeeperItem> getModifiers() {
        return modifiers;
    }

    public void setModifiers(@NotNull Map<Integer, RKeeperItem> modifiers) {
        this.modifiers = modifiers;
    }

    @NotNull
    public Map<Integer, RKeeperItem> getStreams() {
        return streams;
    }

    public void setStreams(@NotNull Map<Integer, RKeeperItem> streams) {
        this.streams = streams;
    }

    /**
     * Null until set, because the field starts without a default cooking place type name.
     */
    @Nullable
    public String getDefaultCookingPlaceTypeName() {
        return defaultCookingPlaceTypeName;
    }

    public void setDefaultCookingPlaceTypeName(@Nullable String defaultCookingPlaceTypeName) {
        this.defaultCookingPlaceTypeName = defaultCookingPlaceTypeName;
    }

    /**
     * False unless set, since the field is a primitive boolean with no initializer. The same
     * default applies to isLoadDeleted.
     */
    public boolean isLoadCookingPlaceFromMenu() {
        return loadCookingPlaceFromMenu;
    }

    public void setLoadCookingPlaceFromMenu(boolean loadCookingPlaceFromMenu) {
        this.loadCookingPlaceFromMenu = loadCookingPlaceFromMenu;
    }

    public boolean isLoadDeleted() {
        return loadDeleted;
    }

    public void setLoadDeleted(boolean loadDeleted) {
        this.loadDeleted = loadDeleted;
    }
}
