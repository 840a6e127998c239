/*
 * Random numbers for ids and tokens: a secure generator that never blocks waiting for entropy,
 * and random ints in a range.
 */
package resto.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

public final class RandomUtils {

    /**
     * The platform's non-blocking secure generator when there is one, else the default one.
     */
    public static final SecureRandom NON_BLOCKING_SECURE_RANDOM = createNonBlockingSecureRandom();

    private RandomUtils() {
    }

    @NotNull
    private static SecureRandom createNonBlockingSecureRandom() {
        try {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }

    /**
     * A random int from startInclusive up to, not including, endExclusive.
     */
    public static int nextInt(int startInclusive, int endExclusive) {
        if (endExclusive <= startInclusive) {
            throw Exceptions.illegalArgument("Empty range [%d, %d)", startInclusive, endExclusive);
        }
        return startInclusive + NON_BLOCKING_SECURE_RANDOM.nextInt(endExclusive - startInclusive);
    }
}
