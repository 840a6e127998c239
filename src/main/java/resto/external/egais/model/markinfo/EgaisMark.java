/*
 * Wraps a single mark string and classifies it by its length and leading characters, as an AM mark
 * or a piece mark. It derives a short, readable label for logs from fixed slices of the string
 * plus a CRC32 hash. For AM marks it also extracts a numeric code. Equality, hashing and ordering
 * all depend only on the mark string.
 */
package resto.external.egais.model.markinfo;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.math.BigInteger;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.external.egais.model.EgaisConstraint;
import resto.external.egais.model.EgaisConstraints;

@DataClassEntityField
public class EgaisMark implements Comparable<EgaisMark>
{
    @EgaisConstraint(EgaisConstraints.PDF417_STRING)
    @org.jetbrains.annotations.NotNull
    private final String mark;

    protected EgaisMark()
    {
        mark = null;
    }

    public EgaisMark(@org.jetbrains.annotations.NotNull final String mark)
    {
        this.mark = mark;
    }

    @Nullable
    public String tryGetAlcCode()
    {
        // Takes the 16 characters at positions 3–18, reads them as base 36 and left-pads the
        // decimal result to 19 digits. A slice of "0000000000000010" gives 36, so the result is
        // "0000000000000000036". leftPad never shortens a longer result. A slice that is not valid
        // base 36 throws NumberFormatException.
        return isAmMark() ? StringUtils.leftPad(new BigInteger(mark.substring(3, 19), 36).toString(), 19, "0") : null;
    }

    public boolean isAmMark()
    {
        // && binds tighter than ||, so this accepts either a 68-character mark with 'N' at index
        // 2, or a 69-character mark starting with "10N".
        return mark.length() == 68 && mark.charAt(2) == 'N' || mark.length() == 69 && mark.startsWith("10N");
    }

    public boolean isPieceMark()
    {
        return mark.length() == 150;
    }

    @Nullable
    public static String formatFieldsNullable(@Nullable final EgaisMark egaisMark)
    {
        return egaisMark == null ? null : egaisMark.formatFields();
    }

    @org.jetbrains.annotations.NotNull
    public String formatFields()
    {
        if(isAmMark())
        {
            final char delimiter = '_';
            // Drops characters 3–18, the part tryGetAlcCode decodes, and keeps slices 0–2, 19–30
            // and 31–36. The substring calls rely on isAmMark having ensured at least 68
            // characters.
            return mark.substring(0, 3) + delimiter + delimiter + mark.substring(19, 31) + delimiter + mark.substring(31, 37) + delimiter + formatHash();
        }
        else if(isPieceMark())
        {
            final char delimiter = '_';
            // The fixed slices up to index 21 fit safely within the 150 characters that
            // isPieceMark requires.
            return mark.substring(0, 3) + delimiter + mark.substring(3, 6) + delimiter + mark.substring(6, 14) + delimiter + mark.substring(14, 21) + delimiter
                    + formatHash();
        }
        else
        {
            // StringUtils.substring clamps to the string's length instead of throwing, so marks
            // shorter than 24 characters are kept whole before the hash is added.
            return StringUtils.substring(mark, 0, 2 + 3 + 19) + "_" + formatHash();
        }
    }

    @org.jetbrains.annotations.NotNull
    public String formatHash()
    {
        // Hashes the UTF-8 bytes with CRC32; Guava's HashCode.toString gives 8 lowercase hex
        // characters.
        return Hashing.crc32().hashString(mark, Charsets.UTF_8).toString();
    }

    @org.jetbrains.annotations.NotNull
    public String getMark()
    {
        return mark;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull final EgaisMark o)
    {
        // Plain lexicographic String order, consistent with equals because both compare only mark.
        return mark.compareTo(o.mark);
    }

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain EgaisMark holding the same string.
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        final EgaisMark egaisMark = (EgaisMark)o;
        return Objects.equals(mark, egaisMark.mark);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mark);
    }

    @Override
    public String toString()
    {
        return String.format("%s[%s]", getClass().getSimpleName(), mark);
    }
}
