/*
 * One element of a menu loaded from R-Keeper (a category, dish, deleted dish, modifier, modifier
 * group or stream) as plain data: its R-Keeper code, names, parent, category, stream, link to a
 * modifier group, the code of the dish replacing it, prices and flags. It is filled from the
 * exchange data and only read by the importer.
 */
package resto.transfer.rkeeper;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Элемент меню RKeeper.
 */
@DataClass
public class RKeeperItem {
    /** Код элемента в RKeeper. */
    private int sifr;

    /** Код (артикул). */
    private String code;

    /** Наименование. */
    private String name;

    /** Альтернативное (полное) наименование. */
    private String altName;

    /** Код родительского элемента (группы). */
    private int parent;

    /** Код категории; 0 - без категории. */
    private int categ;

    /** Код блюда, заменяющего удалённое, или null. */
    private @Nullable Integer replace;

    /** Код группы модификаторов; 0 - без модификаторов. */
    private int link;

    /** Код потока (места приготовления); 0 - не задан. */
    private int stream;

    /** Цена. */
    private BigDecimal price;

    /** Фактическая цена модификатора. */
    private BigDecimal realPrice;

    /** Удалён. */
    private boolean deleted;

    /** Группа, а не блюдо. */
    private boolean group;

    /** Группа модификаторов, а не модификатор. */
    private boolean modifierGroup;

    /** Включён в меню. */
    private boolean includedInMenu;

    /** Обязательный модификатор. */
    private boolean requiredModirier;

    /** Системный элемент. */
    private boolean system;

    public RKeeperItem() {
    }

    public int getSifr() {
        return sifr;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAltName() {
        return altName;
    }

    public int getParent() {
        return parent;
    }

    public int getCateg() {
        return categ;
    }

    public @Nullable Integer getReplace() {
        return replace;
    }

    public int getLink() {
        return link;
    }

    public int getStream() {
        return stream;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getRealPrice() {
        return realPrice;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isModifierGroup() {
        return modifierGroup;
    }

    public boolean isIncludedInMenu() {
        return includedInMenu;
    }

    public boolean isRequiredModirier() {
        return requiredModirier;
    }

    public boolean isSystem() {
        return system;
    }
}
