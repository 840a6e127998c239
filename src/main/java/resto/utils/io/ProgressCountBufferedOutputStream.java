/*
 * Buffers writes like BufferedOutputStream and keeps a running count of the bytes accepted through
 * the array write. The count includes bytes still held in the buffer and not yet passed to the
 * wrapped stream.
 */
package resto.utils.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Буферезированный поток вывода с дополнительным учетом переданных байт.
 */
public class ProgressCountBufferedOutputStream extends BufferedOutputStream {

    private int bytesCount;
    
    public ProgressCountBufferedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public synchronized void write(@NotNull byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Added only after super.write returns, so a write that throws leaves the count unchanged.
        bytesCount += len;
    }

    public synchronized int getBytesCount() {
        return bytesCount;
    }
}
