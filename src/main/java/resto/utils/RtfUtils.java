/*
 * Converts between plain text and RTF (the formatted texts of announcements): toRtf writes a
 * minimal RTF document, toPlainText takes the text out of an RTF document (paragraphs become line
 * breaks, formatting and embedded tables such as fonts and colours are dropped). Text that is not
 * RTF is returned as it is.
 */
package resto.utils;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

/**
 * Both methods work alone and share only the two constants. toRtf escapes character by character
 * behind a fixed header. toPlainText makes one left-to-right pass that tracks the brace depth, the
 * depth at which skipping began, and the code page set by \ansicpg. These three values decide
 * whether each character, hex escape or control word adds to the output.
 */
public final class RtfUtils {
    /**
     * Only input that begins with exactly these characters is parsed; input with leading
     * whitespace is passed through unchanged.
     */
    private static final String RTF_START = "{\\rtf";
    /**
     * Decodes \'hh escapes until an \ansicpg control word names another code page.
     */
    private static final Charset DEFAULT_CODE_PAGE = Charset.forName("windows-1252");

    private RtfUtils() {
    }

    @Nullable
    public static String toRtf(@Nullable String text) {
        if (text == null) {
            return null;
        }
        // The font table in this header is itself a destination, so toPlainText skips it and a
        // round trip gives back only the text.
        final StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs20 ");
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\par ");
            } else if (c == '\t') {
                sb.append("\\tab ");
            } else if (c == '\r') {
                continue;
            } else if (c > 127) {
                sb.append("\\u").append((short) c).append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.append('}').toString();
    }

    @Nullable
    public static String toPlainText(@Nullable String rtf) {
        if (rtf == null || !rtf.startsWith(RTF_START)) {
            return rtf;
        }
        final StringBuilder text = new StringBuilder();
        Charset codePage = DEFAULT_CODE_PAGE;
        int depth = 0;
        // Groups deeper than or at skipDepth are not text (font tables, pictures, ...); 0 = none.
        int skipDepth = 0;
        int i = 0;
        while (i < rtf.length()) {
            final char c = rtf.charAt(i);
            if (c == '{') {
                depth++;
                if (skipDepth == 0 && rtf.startsWith("{\\*", i)) {
                    skipDepth = depth;
                }
                i++;
            } else if (c == '}') {
                // Only the brace that closes the group where skipping began ends it; nested groups
                // inside it have a greater depth.
                if (depth == skipDepth) {
                    skipDepth = 0;
                }
                depth--;
                i++;
            } else if (c == '\r' || c == '\n') {
                i++;
            } else if (c != '\\') {
                if (skipDepth == 0) {
                    text.append(c);
                }
                i++;
            } else if (i + 1 >= rtf.length()) {
                i++;
            } else {
                final char next = rtf.charAt(i + 1);
                if (next == '\\' || next == '{' || next == '}') {
                    if (skipDepth == 0) {
                        text.append(next);
                    }
                    i += 2;
                } else if (next == '\'' && i + 3 < rtf.length()) {
                    if (skipDepth == 0) {
                        final int code = Integer.parseInt(rtf.substring(i + 2, i + 4), 16);
                        text.append(new String(new byte[]{(byte) code}, codePage));
                    }
                    i += 4;
                } else if (Character.isLetter(next)) {
                    // A control word is its letters, then an optional '-' and digits as the
                    // parameter; one following space is its delimiter and is consumed. For
                    // example, "\fs20 Hi" gives word "fs", parameter "20", and i then points at
                    // 'H'.
                    int end = i + 1;
                    while (end < rtf.length() && Character.isLetter(rtf.charAt(end))) {
                        end++;
                    }
                    final String word = rtf.substring(i + 1, end);
                    int paramEnd = end;
                    if (paramEnd < rtf.length() && rtf.charAt(paramEnd) == '-') {
                        paramEnd++;
                    }
                    while (paramEnd < rtf.length() && Character.isDigit(rtf.charAt(paramEnd))) {
                        paramEnd++;
                    }
                    final String param = rtf.substring(end, paramEnd);
                    i = paramEnd;
                    if (i < rtf.length() && rtf.charAt(i) == ' ') {
                        i++;
                    }
                    // For example, in toRtf's header "{\fonttbl" sets skipDepth to 2, the inner
                    // "{\f0 Arial;}" at depth 3 stays skipped, and the brace returning to depth 2
                    // clears it.
                    if (isDestination(word) && skipDepth == 0) {
                        skipDepth = depth;
                    } else if (skipDepth == 0) {
                        switch (word) {
                            case "par":
                            case "line":
                                text.append('\n');
                                break;
                            case "tab":
                                text.append('\t');
                                break;
                            case "u":
                                if (!param.isEmpty()) {
                                    // A negative parameter wraps to the matching char, e.g. -32768
                                    // gives U+8000, mirroring toRtf.
                                    text.append((char) Integer.parseInt(param));
                                    // skips the one-character fallback that follows \\uN
                                    if (i < rtf.length() && rtf.charAt(i) != '\\' && rtf.charAt(i) != '{' && rtf.charAt(i) != '}') {
                                        i++;
                                    }
                                }
                                break;
                            case "ansicpg":
                                // For example, \ansicpg1251 selects windows-1251; an unsupported
                                // number keeps the previous code page.
                                if (!param.isEmpty() && Charset.isSupported("windows-" + param)) {
                                    codePage = Charset.forName("windows-" + param);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Of the other control symbols, only \~ (a non-breaking space) yields text;
                    // the rest are dropped.
                    if (next == '~' && skipDepth == 0) {
                        text.append(' ');
                    }
                    i += 2;
                }
            }
        }
        // Also removes the line breaks left by leading or trailing \par.
        return text.toString().trim();
    }

    private static boolean isDestination(String word) {
        switch (word) {
            case "fonttbl":
            case "colortbl":
            case "stylesheet":
            case "info":
            case "pict":
            case "header":
            case "footer":
                return true;
            default:
                return false;
        }
    }
}
