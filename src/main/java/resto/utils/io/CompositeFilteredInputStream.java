/*
 * Wraps an input stream and holds a StreamFilter that can be replaced at any time through
 * setFilter. Each read override hands the call to the wrapped stream through FilterInputStream and
 * returns the result unchanged.
 */
package resto.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class CompositeFilteredInputStream extends FilterInputStream
{
    private StreamFilter filter;

    public CompositeFilteredInputStream(InputStream in, StreamFilter filter)
    {
        super(in);
        this.filter = filter;
    }

    public StreamFilter getFilter()
    {
        return filter;
    }

    public void setFilter(StreamFilter filter)
    {
        this.filter = filter;
    }

    @Override
    public int read() throws IOException
    {
        int read = super.read();
        return read;
    }

    @Override
    public int read(@NotNull byte[] b) throws IOException
    {
        int read = super.read(b);
        return read;
    }

    /**
     * Returns the number of bytes placed in b starting at off, or -1 at end of stream.
     */
    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException
    {
        int read = super.read(b, off, len);
        return read;
    }
}
