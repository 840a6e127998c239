/*
 * Turns Java unicode escapes (a backslash, one or more "u" and four hex digits) back into
 * characters. Unlike the commons-lang unescaper it never fails: a backslash not followed by a
 * complete escape is left as it is.
 */
package resto.utils.text;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

public class UnicodeUnescaperLenient extends CharSequenceTranslator {
    private static final int HEX_DIGITS = 4;

    @Override
    public int translate(CharSequence input, int index, Writer out) throws IOException {
        if (input.charAt(index) != '\\' || index + 1 >= input.length() || input.charAt(index + 1) != 'u') {
            return 0;
        }
        int start = index + 1;
        while (start < input.length() && input.charAt(start) == 'u') {
            start++;
        }
        if (start + HEX_DIGITS > input.length()) {
            return 0;
        }
        final CharSequence hex = input.subSequence(start, start + HEX_DIGITS);
        for (int i = 0; i < hex.length(); i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) {
                return 0;
            }
        }
        out.write((char) Integer.parseInt(hex.toString(), 16));
        return start + HEX_DIGITS - index;
    }
}
