/*
 * Persistent rule that holds an exact SQL text to intercept, the text to run in its place, a free
 * comment and a deleted flag that switches the rule off. A new rule gets a fresh Guid, an empty
 * comment and deleted set to false. The RootCachedEntity annotation names a non-caching loader for
 * it. QueryRewriter matches incoming SQL against the whitespace-normalized pattern.
 */
package resto.db.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;

/**
 * Правило замены SQL запроса на другой.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class QueryRewriteRule extends resto.db.Entity {
    /**
     * Typed handle on the "deleted" field for criteria queries. For example, reload uses it to
     * keep only rules whose flag equals false.
     */
    public static final Property<Boolean> DELETED = new Property<>("deleted");

    public QueryRewriteRule(@org.jetbrains.annotations.NotNull String pattern,
                            @org.jetbrains.annotations.NotNull String replacement) {
        // The public constructor fills every not-null column, including an empty comment, so a new
        // rule is active and passes validation at once.
        super(Guid.next());
        this.deleted = false;
        this.comment = "";
        this.pattern = pattern;
        this.replacement = replacement;
    }

    /**
     * With field access, the persistence layer writes the columns straight into these fields after
     * this constructor runs, so the nulls set here are replaced on load.
     */
    @ConstructorWithoutArgs
    protected QueryRewriteRule() {
        comment = null;
        pattern = null;
        replacement = null;
    }

    /**
     * A rule with this set to true is left out by reload, so its query runs unchanged until the
     * flag is cleared and rules are reloaded.
     */
    private boolean deleted;

    /**
     * Признак выключенного правила.
     * <p>Можно пометить на удаление, если нужно временно заставить случаться штатное исполнение запроса
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @NotNull
    @Type(type = "text")
    @org.jetbrains.annotations.NotNull
    private String comment;

    /**
     * Stored as written. QueryRewriter normalizes it when building its lookup key, so spacing and
     * line breaks in the stored text need not match the live query.
     */
    @NotNull
    @Type(type = "text")
    @org.jetbrains.annotations.NotNull
    private String pattern;

    @NotNull
    @Type(type = "text")
    @org.jetbrains.annotations.NotNull
    private String replacement;

    /**
     * Текст SQL-запроса который нужно перехватить и подменить на другой.
     * <p>Запрос сравнивается точно, с учетом регистра. Пробелы по краям отбрасываются,
     * а подряд идущие пробелы и переносы строк заменяются на один пробел.
     */
    @org.jetbrains.annotations.NotNull
    public String getPattern() {
        return pattern;
    }

    public void setPattern(@org.jetbrains.annotations.NotNull String pattern) {
        this.pattern = pattern;
    }

    @org.jetbrains.annotations.NotNull
    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(@org.jetbrains.annotations.NotNull String replacement) {
        this.replacement = replacement;
    }

    @Override
    protected String toStringOverride() {
        // Reload and rewrite log rules through this, so warnings show the full pattern and
        // replacement texts.
        return String.format("%s pattern={%s} replacement{%s}", super.toStringOverride(), pattern, replacement);
    }
}
