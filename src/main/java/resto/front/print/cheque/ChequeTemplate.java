/*
 * A persisted, cached entity holding a cheque template's text, the ChequeType it serves and an
 * engine version; the type is fixed once constructed, while the text can be replaced.
 */
package resto.front.print.cheque;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity( loader = PersistedEntityLoader.class )
public class ChequeTemplate extends LocalizableNamePersistedEntity
{
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ChequeType type;

    /**
     * Шаблон чека.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String template;

    /**
     * Версия движка шаблона.
     */
    @Updatable
    @DefaultNumber(0)
    private int engineVersion;

    /**
     * Leaves type and text null and engineVersion at 0 until populated.
     */
    protected ChequeTemplate()
    {
        type = null;
        template = null;
    }

    public ChequeTemplate( @org.jetbrains.annotations.NotNull String name,
                           @org.jetbrains.annotations.NotNull ChequeType type,
                           @org.jetbrains.annotations.NotNull String template )
    {
        // Each new template gets a fresh id from Guid.next(), and engineVersion starts at 0.
        super( Guid.next(), name );
        this.type = type;
        this.template = template;
    }

    @org.jetbrains.annotations.NotNull
    public ChequeType getType()
    {
        return type;
    }

    @org.jetbrains.annotations.NotNull
    public String getTemplate()
    {
        return template;
    }

    /**
     * Only the text is replaceable; type has no setter.
     */
    public void setTemplate( @org.jetbrains.annotations.NotNull String template )
    {
        this.template = template;
    }
}
