/*
 * Counts bytes read or skipped and, when a positive block size is given, calls onFullBlockRead
 * whenever the running count reaches a whole block, so a subclass can report progress. The running
 * total can be read with getBytesCount and is set back to zero by reset.
 */
package resto.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Поток ввода с механизмом обновления счетчика прочитанных байт.
 */
public class ProgressCountInputStream extends FilterInputStream {

    private long totalCounter = 0;

    private long blockCounter = 0;
    /**
     * Zero, as set by the one-argument constructor, turns the block events off.
     */
    private long blockSize = 0;

    public ProgressCountInputStream(InputStream in) {
        super(in);
    }

    /**
     * @param blockSize размер единицы данных для учета процента/скорости, чтения блоками
     */
    public ProgressCountInputStream(InputStream in, long blockSize) {
        super(in);
        this.blockSize = blockSize;
    }

    @Override
    public int read() throws IOException {
        // The count and any block event happen after the underlying read, and only for a byte actually read.
        int r = super.read();
        if (r >= 0) {
            addAndFireEventIfNecessary(1);
        }
        return r;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        int r = super.read(b, off, len);
        // A result of -1 at end of stream adds nothing, because negative values are turned into 0.
        addAndFireEventIfNecessary(r);
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        long r = super.skip(n);
        addAndFireEventIfNecessary(r);
        return r;
    }

    @Override
    public void reset() throws IOException {
        // Only the total is cleared; the partial block count carries on.
        totalCounter = 0;
        super.reset();
    }

    /**
     * Several whole blocks read in one call fire only one event; e.g. blockSize 100, blockCounter
     * 90, a read of 250 makes 340, which becomes 40 with a single onFullBlockRead call.
     */
    private void addAndFireEventIfNecessary(long r) {
        long count = r > 0 ? r : 0;
        totalCounter += count;
        blockCounter += count;

        if (blockSize > 0 && blockCounter >= blockSize) {
            blockCounter %= blockSize;
            onFullBlockRead();
        }
    }

    /**
     * Does nothing by default; it runs on the reading thread, inside read or skip.
     */
    protected void onFullBlockRead() {
        // override this
    }

    public long getBytesCount() {
        return totalCounter;
    }
}
