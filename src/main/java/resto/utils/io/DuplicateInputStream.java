/*
 * Each successful read copies exactly the bytes returned to the caller into dub, in the same
 * order, so dub ends up with the same data the reader consumed. Closing this stream also closes
 * dub.
 */
package resto.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Поток дублирующий данные читаемые из основного источника в другой поток.
 */
public class DuplicateInputStream extends FilterInputStream {

    private OutputStream dub;

    public DuplicateInputStream(InputStream in, OutputStream dub) {
        super(in);
        this.dub = dub;
    }

    @Override
    public int read() throws IOException {
        int r = super.read();
        // End of stream (-1) is not forwarded to dub.
        if (r >= 0) {
            dub.write(r);
        }
        return r;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException {
        // Goes through the three-argument read so the copy to dub is made in one place.
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        int r = super.read(b, off, len);
        // Only the r bytes actually read from off are copied; a result of 0 or -1 writes nothing.
        if (r > 0) {
            dub.write(b, off, r);
        }
        return r;
    }

    @Override
    public void close() throws IOException {
        // The source is closed first; if that throws, dub is not closed.
        super.close();
        dub.close();
    }
}
