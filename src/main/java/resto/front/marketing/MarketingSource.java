/*
 * A persisted, root-cached marketing source made of a name plus a list of attached labels.
 * isMatchSource decides whether an incoming label belongs to this source by checking the labels
 * first and then the name.
 */
package resto.front.marketing;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Маркетинговый источник.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MarketingSource extends PersistedEntity {

    /**
     * Название источника.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Привязанные маркетинговые метки источника.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<String> attachedSources = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    public MarketingSource() {
    }

    public MarketingSource(Guid id) {
        super(id);
    }

    /**
     * Получить название источника.
     *
     * @return название источника
     */
    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    /**
     * Сохранить название источника.
     *
     * @param name название источника
     */
    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    /**
     * Получить список привязанных маркетинговых меток источника.
     *
     * @return привязанные маркетинговые метки источника
     */
    public @org.jetbrains.annotations.NotNull List<String> getAttachedSources() {
        // Returns the live list rather than a copy, so callers add or remove labels on it
        // directly. The field is final and is never replaced.
        return attachedSources;
    }

    /**
     * Принадлежит ли метка маркетингового источника этому источнику.
     * При this.name == source возвращает true.
     *
     * @param source метка источника
     * @return true - если this.name и/или this.attachedSources содержит метку source
     */
    public boolean isMatchSource(@org.jetbrains.annotations.NotNull String source) {
        // Each attached label is compared case-insensitively with the trimmed source, so " promo "
        // matches an attached "Promo".
        for (String attachedSource : this.attachedSources) {
            if (StringUtils.equalsIgnoreCase(attachedSource, source.trim())) {
                return true;
            }
        }
        // The name is compared case-insensitively with source as passed, without trimming. A null
        // name never matches, since source.trim() above already required a non-null source.
        if (StringUtils.equalsIgnoreCase(this.name, source)) {
            return true;
        }
        return false;
    }
}
