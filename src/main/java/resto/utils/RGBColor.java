/*
 * A colour given by its red, green and blue channels (0..255 each), embedded in the entities that
 * are shown coloured on the terminals. Immutable; equal when all channels are equal.
 */
package resto.utils;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class RGBColor {
    private final int red;
    private final int green;
    private final int blue;

    protected RGBColor() {
        this(0, 0, 0);
    }

    public RGBColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /**
     * The colour as used on web pages, e.g. "#AAAAAA".
     */
    public String toWebString() {
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RGBColor that = (RGBColor) o;
        return red == that.red && green == that.green && blue == that.blue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(red, green, blue);
    }

    @Override
    public String toString() {
        return toWebString();
    }
}
