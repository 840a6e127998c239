/*
 * Extends an index key with a calendar year so that keys for the same document type and entity but
 * different years compare unequal and hash apart.
 */
package resto.back.documents.numbering;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;

/**
 * Ключ индекса с учетом года
 */
public class YearIndexKey extends IndexKey {

    /**
     * Год
     */
    private final int year;

    public YearIndexKey(@NotNull DocumentType documentType, @Nullable CorporatedEntity corporatedEntity) {
        super(documentType, corporatedEntity);
        // The year comes from the system clock and default time zone at construction, so a key
        // keeps that year even if it is still in use after the year changes.
        this.year = LocalDate.now().getYear();
    }

    /**
     * Ключ индекса для заданного года
     */
    YearIndexKey(@NotNull DocumentType documentType, @Nullable CorporatedEntity corporatedEntity, int year) {
        super(documentType, corporatedEntity);
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means a YearIndexKey never equals an instance of any other
        // class, including a plain IndexKey.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        YearIndexKey that = (YearIndexKey) o;
        return year == that.year;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + year;
    }
}
