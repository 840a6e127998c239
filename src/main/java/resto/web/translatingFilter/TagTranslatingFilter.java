/*
 * Rewrites a byte stream so that each tag of the form @{resid:code} is replaced by the message
 * looked up for that code, and passes every other byte through unchanged. Bytes are held back in a
 * shared buffer from an '@' onward while the buffer still fits one of the growing tag patterns. A
 * complete tag is swapped for its translation. Any mismatch releases the held text as it was. The
 * tag name and code are kept in separate builders that are cleared together with the buffer.
 */
package resto.web.translatingFilter;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.springframework.context.NoSuchMessageException;

import resto.core.RestoServiceLocator;
import resto.localization.MessageSourceAdapter;
import resto.utils.io.ByteByByteFilter;

public class TagTranslatingFilter extends ByteByByteFilter {
    private static final String CODE_ITSELF_PATTERN = "[a-zA-Z_0-9]+";
    /**
     * Every letter is optional and the order is fixed, so partial names such as "rd" also match.
     * Only "resid" survives the check made once the name is closed.
     */
    private static final String TAG_ITSELF_PATTERN = "r?e?s?i?d?";

    /**
     * Each pattern describes the whole buffer at one stage, so a tag must arrive byte by byte in
     * exactly this shape or be rejected.
     */
    private static final Pattern START_PATTERN        = Pattern.compile("^@\\{?$");
    private static final Pattern TAG_NAME_PATTERN     = Pattern.compile("^@\\{"          + TAG_ITSELF_PATTERN + "$");
    private static final Pattern TAG_NAME_CLOSED_PATTERN = Pattern.compile("^@\\{"          + TAG_ITSELF_PATTERN + ":$");
    private static final Pattern CODE_NAME_PATTERN    = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + ":" + CODE_ITSELF_PATTERN + "$");
    private static final Pattern ENDING_PATTERN       = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + ":" + CODE_ITSELF_PATTERN + "\\}$");

    private final StringBuilder stringBuffer = new StringBuilder();

    private static final String TRANSLATABLE_TAG_NAME = "resid";
    private final StringBuilder tagName = new StringBuilder();
    private final StringBuilder codeName = new StringBuilder();

    @Override
    protected byte[] filterByte(byte b) {
        // TODO: check all rollback cases to reduce number of flushes

        char c =(char) (b & 0xFF);
        // collect only potential translatable tag
        // and immediately pass all others out
        if (c == '@' || stringBuffer.length() > 0) {
            stringBuffer.append(c);

            // The stage is judged on the buffer after appending, so the current byte decides
            // whether the held text stays or is released.
            TagStage tagStage = detectTagStage();
            switch (tagStage) {
                case START:
                    return EMPTY;
                case TAG_NAME:
                    tagName.append(c);
                    return EMPTY;
                case TAG_NAME_CLOSED:
                    // For example, "@{rd:" matches the closed-name pattern, but the collected name
                    // "rd" is not "resid", so "@{rd:" is released unchanged.
                    if (!tagName.toString().toLowerCase().equals(TRANSLATABLE_TAG_NAME)) {
                        return clearAndReset(b);
                    }
                    return EMPTY;
                case CODE_NAME:
                    codeName.append(c);
                    return EMPTY;
                case ENDING:
                    // The message source is fetched only when a complete tag has been read.
                    final MessageSourceAdapter messageAdapter = RestoServiceLocator.get(MessageSourceAdapter.class);
                    String translation;
                    try {
                        translation = messageAdapter.getMessage(codeName.toString());
                    } catch (final NoSuchMessageException e) {
                        // An unknown code puts the exception's message into the output instead of
                        // the tag.
                        translation = e.getMessage();
                    }
                    // The held tag text is dropped so that only the translation is released.
                    stringBuffer.replace(0, stringBuffer.length(),
                            new String(translation.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1")));
                    // now start again
                    return clearAndReset(b);
                case UNKNOWN:
                default:
                    // For example, "@x" does not fit any stage and is emitted as-is. A second '@'
                    // as in "@@" is also released here rather than starting a new tag.
                    return clearAndReset(b);
            }
        }

        // pass out
        oneByte[0]= b;
        return oneByte;
    }

    /**
     * Returns to the idle state, releasing whatever the buffer holds so the held bytes are not
     * lost.
     */
    private byte[] clearAndReset(byte b) {
        clearBuffer(tagName);
        clearBuffer(codeName);

        if (stringBuffer.length() > 0) {
            return flushBuffer();
        }

        oneByte[0]= b;
        return oneByte;
    }

    private byte[] flushBuffer() {
        // Each held char stands for one byte, so one call can return many bytes.
        final byte[] result = stringBuffer.toString().getBytes(Charset.forName("ISO-8859-1"));

        clearBuffer(stringBuffer);

        return result;
    }

    private static void clearBuffer(StringBuilder stringBuffer) {
        stringBuffer.delete(0, stringBuffer.length());
    }

    private TagStage detectTagStage() {
        if (START_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.START;
        }

        if (TAG_NAME_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.TAG_NAME;
        }

        if (TAG_NAME_CLOSED_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.TAG_NAME_CLOSED;
        }

        if (CODE_NAME_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.CODE_NAME;
        }

        if (ENDING_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.ENDING;
        }
        return TagStage.UNKNOWN;
    }

    enum TagStage {
        START,
        TAG_NAME,
        TAG_NAME_CLOSED,
        CODE_NAME,
        ENDING,
        UNKNOWN
    }
}
