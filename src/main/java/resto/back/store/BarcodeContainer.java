/*
 * Holds a barcode string, its kind and an optional container as one value embedded in an entity
 * field. Kind defaults to UNKNOWN in every constructor that does not take one, so it is never null
 * unless set to null later. Equality and hashing cover all three fields.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
public class BarcodeContainer {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String barcode;

    @org.jetbrains.annotations.NotNull
    private BarcodeKind kind;

    @Nullable
    @DefaultNull
    private Container container;

    /**
     * Leaves the barcode null until a setter assigns it, while the kind still starts as UNKNOWN.
     */
    protected BarcodeContainer() {
        kind = BarcodeKind.UNKNOWN;
    }

    public BarcodeContainer(@org.jetbrains.annotations.NotNull String barcode) {
        kind = BarcodeKind.UNKNOWN;
        this.barcode = barcode;
    }

    public BarcodeContainer(@org.jetbrains.annotations.NotNull String barcode, @Nullable Container container) {
        this(barcode);
        this.container = container;
    }

    /**
     * Chains through the barcode constructor, which sets UNKNOWN, and then overwrites the kind.
     */
    public BarcodeContainer(@org.jetbrains.annotations.NotNull String barcode, @org.jetbrains.annotations.NotNull BarcodeKind kind, @Nullable Container container) {
        this(barcode);
        this.kind = kind;
        this.container = container;
    }

    @org.jetbrains.annotations.NotNull
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(@org.jetbrains.annotations.NotNull String barcode) {
        this.barcode = barcode;
    }

    @org.jetbrains.annotations.NotNull
    public BarcodeKind getKind() {
        return kind;
    }

    public void setKind(@org.jetbrains.annotations.NotNull BarcodeKind kind) {
        this.kind = kind;
    }

    @Nullable
    public Container getContainer() {
        return container;
    }

    public void setContainer(@Nullable Container container) {
        this.container = container;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain BarcodeContainer.
        if (o == null || getClass() != o.getClass()) return false;
        BarcodeContainer that = (BarcodeContainer) o;
        return Objects.equals(barcode, that.barcode) &&
            kind == that.kind &&
            Objects.equals(container, that.container);
    }

    /**
     * All fields are mutable, so changing one after the object is put in a hash-based collection
     * changes its hash and it can no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(barcode, kind, container);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("barcode", barcode).add("container", container).add("kind", kind).toString();
    }
}
