/*
 * A PrintWriter whose format and static sprintf replace BigDecimal arguments with double before
 * formatting. It also tracks a current font number, and setFont writes a "<fN>" marker into the
 * text. The no-argument constructor writes into a StringWriter, so toString then returns all text
 * written so far.
 */
package resto.utils.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Обертка для StringWriter с перегруженным методом форматированного вывода, преобразующим аргументы <code>BigDecimal</code>
 * В <code>Double</code> для правильного форматирования в виде <code>%f</code>.
 */
public class StringPrintWriter extends PrintWriter
{
    /**
     * Starts at 0 with the no-argument constructor, at 1 with the Writer-only one, or at the given
     * value.
     */
    private int font = 0;

    public StringPrintWriter()
    {
        super(new StringWriter());
    }

    public StringPrintWriter(Writer out, int defaultFont)
    {
        super(out);
        font = defaultFont;
    }

    public StringPrintWriter(Writer out)
    {
        this(out, 1);
    }

    /**
     * The arguments array is changed in place, so a caller passing its own Object[] sees the
     * BigDecimal entries become doubles.
     */
    public static String sprintf(String format, Object... args)
    {
        prepareArgs(args);
        return String.format(format, args);
    }

    @Override
    public PrintWriter format(@NotNull String format, Object... args)
    {
        prepareArgs(args);
        return super.format(format, args);
    }

    /**
     * doubleValue can round values with many digits and turns values beyond the range of double
     * into infinity.
     */
    private static void prepareArgs(Object[] args)
    {
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof BigDecimal)
            {
                BigDecimal decimal = (BigDecimal)args[i];
                args[i] = decimal.doubleValue();
            }
    }

    /**
     * Closes only the underlying writer, skipping PrintWriter's own close, and rethrows an
     * IOException as an unchecked RuntimeException.
     */
    @Override
    public void close()
    {
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Устанавливает текущий шрифт в заданное значение.
     */
    public void setFont(int font)
    {
        // The marker is written on every call, even when the font is already the same; e.g.
        // setFont(2) writes "<f2>".
        print("<f" + font + ">");
        if (this.font != font)
            this.font = font;
    }

    /**
     *  Возвращает текущий шрифт.
     */
    public int getFont()
    {
        return font;
    }

    @Override
    public String toString()
    {
        return out.toString();
    }
}
