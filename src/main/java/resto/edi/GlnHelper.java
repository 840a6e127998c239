/*
 * Checks Global Location Numbers: a GLN is 13 digits whose last digit is the GS1 check digit of
 * the first twelve. A missing GLN is valid, since every caller treats it as optional.
 */
package resto.edi;

import org.jetbrains.annotations.Nullable;

public class GlnHelper {

    private static final int GLN_LENGTH = 13;

    private GlnHelper() {
    }

    public static boolean isGlnValid(@Nullable String gln) {
        if (gln == null) {
            return true;
        }
        if (gln.length() != GLN_LENGTH) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < GLN_LENGTH; i++) {
            char c = gln.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            if (i < GLN_LENGTH - 1) {
                // веса 1 и 3 чередуются, начиная с первой цифры
                sum += (c - '0') * (i % 2 == 0 ? 1 : 3);
            }
        }
        int checkDigit = (10 - sum % 10) % 10;
        return checkDigit == gln.charAt(GLN_LENGTH - 1) - '0';
    }
}
