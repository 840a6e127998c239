/*
 * Wraps an input stream so that a leading UTF-8 byte order mark is dropped. The wrapped stream is
 * placed inside a PushbackInputStream that can hold three bytes. The first read, available or skip
 * call peeks at three bytes and pushes them back unless they form the mark. After that, every call
 * goes straight to the pushback stream.
 */
package resto.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Фильтрует BOM, если он есть в UTF-8.
 */
public class Utf8BomFilter extends FilterInputStream {

    /**
     * Stored as ints, so each value is cast to byte in isBom before comparing it with the signed
     * bytes that were read.
     */
    private static final int[] BOM = {0xef, 0xbb, 0xbf};
    /**
     * Stays true until the first peek, so the mark is checked only once per stream.
     */
    private volatile boolean start = true;
    private final PushbackInputStream pushbackInputStream;

    public Utf8BomFilter(InputStream in) throws IOException {
        // The pushback capacity equals the mark length, so every peeked byte fits back into the
        // stream.
        super(new PushbackInputStream(in, BOM.length));
        this.pushbackInputStream = (PushbackInputStream) this.in;
    }

    @Override
    public int read() throws IOException {
        filterOutBomOnStart();
        return pushbackInputStream.read();
    }
    
    @Override
    public int read(@NotNull byte[] b) throws IOException {
        filterOutBomOnStart();
        return pushbackInputStream.read(b);
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        filterOutBomOnStart();
        return pushbackInputStream.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        // available also triggers the peek, so a caller that asks for the byte count before
        // reading does not count a stripped mark.
        filterOutBomOnStart();
        return pushbackInputStream.available();
    }

    @Override
    public long skip(long n) throws IOException {
        filterOutBomOnStart();
        return pushbackInputStream.skip(n);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        pushbackInputStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        pushbackInputStream.reset();
    }

    @Override
    public void close() throws IOException {
        pushbackInputStream.close();
    }
    
    private void filterOutBomOnStart() throws IOException {
        if (start) {
            byte[] buf = new byte[BOM.length];
            // A single read may return fewer than three bytes, so reading repeats until three bytes
            // are held or the stream ends.
            int count = 0;
            int n;
            while (count < BOM.length && (n = in.read(buf, count, BOM.length - count)) > 0) {
                count += n;
            }
            // Three bytes equal to the mark are dropped, and three other bytes are pushed back.
            // One or two bytes are always pushed back. For example, a stream containing "ab" gives
            // count 2, both bytes are unread, and the next read returns 'a'. A count of 0 pushes
            // nothing back.
            if ((count != BOM.length && count > 0) || (count == BOM.length && !isBom(buf))) {
                ((PushbackInputStream)in).unread(buf, 0, count);
            }
            // Cleared even when nothing was read, so later calls never peek again.
            start = false;
        }        
    }
    
    private static boolean isBom(byte[] buf) {
        for (int i = 0; i < BOM.length; i++) {
            // The cast is needed because 0xef as an int is 239, while the same byte read from the
            // stream is -17.
            if ((byte)BOM[i] != buf[i]) {
                return false;
            }
        }
        return true;
    }
}
