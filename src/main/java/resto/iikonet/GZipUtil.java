/*
 * Converts text to and from gzip, optionally wrapped in Base64, always as UTF-8. compressAndEncode
 * and decodeAndDecompress are inverses: text goes to UTF-8, then gzip, then Base64, and back in
 * reverse order. IOExceptions are rethrown unchecked.
 */
package resto.iikonet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public final class GZipUtil {
    @NotNull
    public static byte[] compress(@NotNull String str) {
        byte[] result;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Gzip is closed in its own inner block before the buffer is read because the gzip
            // trailer is only written on close, so reading earlier would give a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(outputStream)) {
                gzip.write(str.getBytes(StandardCharsets.UTF_8));
            }
            result = outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to zip content", e);
        }
        return result;
    }


    @NotNull
    public static byte[] compressAndEncode(@NotNull String str) {
        byte[] compressed = compress(str);
        return Base64.getEncoder().encode(compressed);
    }


    @NotNull
    public static String decodeAndDecompress(@NotNull byte[] data) {
        String result;
        try {
            // Malformed Base64 throws IllegalArgumentException here, which is not caught and so is
            // not wrapped like gzip errors.
            byte[] decoded = Base64.getDecoder().decode(data);
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(decoded)) {
                try (GZIPInputStream gzip = new GZIPInputStream(inputStream)) {
                    byte[] bytes = IOUtils.toByteArray(gzip);
                    result = new String(bytes, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to unzip content", e);
        }
        return result;
    }

    @NotNull
    public static String decompress(@NotNull InputStream stream) {
        String result;
        // Closing the gzip wrapper also closes the caller's stream, so this method consumes and
        // owns it.
        try (GZIPInputStream gzip = new GZIPInputStream(stream)) {
            byte[] bytes = IOUtils.toByteArray(gzip);
            result = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to unzip content", e);
        }
        return result;
    }


    // "H4sI" is how a gzip header starts once Base64-encoded
    public static boolean isCompressed(byte[] compressed) {
        // Only the Base64 form is recognised, so raw output of compress returns false; inputs of
        // 10 bytes or fewer also return false.
        return (compressed.length > 10) && (compressed[0] == (byte) 'H') && (compressed[1] == (byte) '4') && (compressed[2] == (byte) 's') && (compressed[3] == (byte) 'I');
    }
}
