/*
 * Finds the highest numeric num or code among non-deleted product groups and products, and formats
 * such values as zero-padded nums or plain codes. Both scans merge the two entity kinds, skip
 * entities whose type is OUTER, and keep only values made entirely of digits.
 */
package resto.db.upgrade;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ProductCodeHelper {

    /**
     * matches() requires the whole string to be digits, so "12a" or "" is rejected and new
     * BigInteger never sees a non-numeric value.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * Only entities whose concrete class equals concreteClassName count; with none, the result is
     * 0. For example, nums "0007" and "12" give 12.
     */
    public static BigInteger getProductTreeEntityMaxNum(@NotNull XMLEntityDao xmlEntityDao, @NotNull String concreteClassName) {
        return Stream.concat(xmlEntityDao.loadAllNotDeleted("ProductGroup").stream(),
                                xmlEntityDao.loadAllNotDeleted("Product").stream())
                .filter(x -> (concreteClassName.equals(x.getConcreteClassName())))
                .filter(x -> !(x.hasProperty("type") && "OUTER".equals(x.getProperty("type").getStringValue())))
                .filter(x -> x.hasProperty("num") && x.getProperty("num").getStringValue() != null)
                .filter(x -> NUMBER_PATTERN.matcher(Objects.requireNonNull(x.getProperty("num").getStringValue())).matches())
                .map(x -> new BigInteger(Objects.requireNonNull(x.getProperty("num").getStringValue())))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO);
    }

    // Returns -1 when no numeric code exists, so the next code starts at 0
    public static BigInteger getProductTreeEntityMaxCode(@NotNull XMLEntityDao xmlEntityDao) {
        // The maximum is taken over groups and products together, regardless of concrete class.
        return Stream.concat(xmlEntityDao.loadAllNotDeleted("ProductGroup").stream(),
                xmlEntityDao.loadAllNotDeleted("Product").stream())
                .filter(x -> !(x.hasProperty("type") && "OUTER".equals(x.getProperty("type").getStringValue())))
                .filter(x -> x.hasProperty("code") && x.getProperty("code").getStringValue() != null)
                .filter(x -> NUMBER_PATTERN.matcher(Objects.requireNonNull(x.getProperty("code").getStringValue())).matches())
                .map(x -> new BigInteger(Objects.requireNonNull(x.getProperty("code").getStringValue())))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO.subtract(BigInteger.ONE));
    }

    /**
     * %04d pads without truncating: 12 gives "0012", while 12345 stays "12345".
     */
    public static String formatGroupNum(@NotNull BigInteger num) {
        return String.format("%04d", num);
    }

    public static String formatProductNum(@NotNull BigInteger num) {
        return String.format("%05d", num);
    }

    /**
     * No padding is applied, so 7 gives "7".
     */
    public static String formatFastCode(@NotNull BigInteger code) {
        return String.format("%d", code);
    }
}
