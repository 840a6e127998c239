/*
 * Passes every written byte through StreamFilter.filter and writes whatever array the filter
 * returns, so the output may be longer or shorter than the input. The filter can be swapped
 * between writes and applies to all later ones.
 */
package resto.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class CompositeFilteredOutputStream extends FilterOutputStream
{
    private StreamFilter filter;

    public CompositeFilteredOutputStream(OutputStream out, StreamFilter filter)
    {
        super(out);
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
    public void write(int b) throws IOException
    {
        // A single byte goes through the filter as a one-element array; only the low 8 bits of b
        // are kept.
        byte[] buf = filter.filter(new byte[]{(byte)b});
        out.write(buf);
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException
    {
        out.write(filter.filter(b));
    }

    /**
     * The slice is copied into its own array because filter works on whole arrays; len 0 hands the
     * filter an empty array.
     */
    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException
    {
        byte[] buf = new byte[len];
        System.arraycopy(b, off, buf, 0, len);
        out.write(filter.filter(buf));
    }
}
