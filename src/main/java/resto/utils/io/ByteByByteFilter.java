/*
 * A stream filter that looks at one byte at a time: filter() joins what filterByte gives for each
 * byte of the input. filterByte may answer EMPTY to hold a byte back, or the shared oneByte array,
 * which is copied before the next byte is filtered.
 */
package resto.utils.io;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

public abstract class ByteByByteFilter implements StreamFilter {
    protected static final byte[] EMPTY = new byte[0];

    protected final byte[] oneByte = new byte[1];

    @NotNull
    @Override
    public byte[] filter(@NotNull byte[] input) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);
        for (byte b : input) {
            final byte[] filtered = filterByte(b);
            output.write(filtered, 0, filtered.length);
        }
        return output.toByteArray();
    }

    @NotNull
    protected abstract byte[] filterByte(byte b);
}
