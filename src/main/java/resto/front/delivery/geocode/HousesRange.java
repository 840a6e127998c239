/*
 * A range of house numbers on a street that a delivery zone binding covers: from and to are
 * inclusive, and a missing bound leaves that side open. A house matches by the number it starts
 * with, so "12", "12а" and "12/3" all count as house 12; a house without a number matches only a
 * range open on both sides.
 */
package resto.front.delivery.geocode;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class HousesRange {

    @Nullable
    private Integer from;
    @Nullable
    private Integer to;

    protected HousesRange() {
    }

    public boolean includes(@Nullable String house) {
        Integer number = getHouseNumber(house);
        if (number == null) {
            return from == null && to == null;
        }
        return (from == null || number >= from) && (to == null || number <= to);
    }

    @Nullable
    private static Integer getHouseNumber(@Nullable String house) {
        if (house == null) {
            return null;
        }
        String trimmed = house.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        if (end == 0 || end > 9) {
            return null;
        }
        return Integer.valueOf(trimmed.substring(0, end));
    }
}
