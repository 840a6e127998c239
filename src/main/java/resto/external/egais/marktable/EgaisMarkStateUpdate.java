/*
 * Carries a batch of EgaisMarkState objects that brings a receiver to the revision revisionTo. The
 * fullUpdate flag tells whether the batch is a complete snapshot of all marked items or one step
 * in a stream of changes. All fields are final and exposed through getters only, so the batch is
 * built once and then read.
 */
package resto.external.egais.marktable;

import com.google.common.base.MoreObjects;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.collect.CollectionsUtil;

/**
 * Список изменений в некотором диапазоне ревизий истории изменений.
 *
 * @see EgaisMarkState
 */
@DataClass
public class EgaisMarkStateUpdate {
    /**
     * Указывает на то, что этот список представляет полное состояние маркировочной продукции,
     * а не часть потока изменений.
     */
    private final boolean fullUpdate;

    /**
     * Ревизия, к которой приводит этот список.
     */
    private final int revisionTo;


    /**
     * Набор состояний маркировочной продукции.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<EgaisMarkState> markStates;

    /**
     * A persistence-only default that reads as a full update to revision 0 with a null list until
     * the fields are populated.
     */
    @ConstructorWithoutArgs
    protected EgaisMarkStateUpdate() {
        fullUpdate = true;
        revisionTo = 0;
        markStates = null;
    }

    public EgaisMarkStateUpdate(boolean fullUpdate, int revisionTo,
                                @org.jetbrains.annotations.NotNull List<EgaisMarkState> markStates) {
        this.fullUpdate = fullUpdate;
        this.revisionTo = revisionTo;
        // The list is stored as passed in, so whoever built the batch still holds the same list
        // object.
        this.markStates = markStates;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    /**
     * Ревизия, к которой приводит этот список.
     */
    public int getRevisionTo() {
        return revisionTo;
    }

    /**
     * Набор состояний маркировочной продукции.
     */
    @org.jetbrains.annotations.NotNull
    public List<EgaisMarkState> getMarkStates() {
        return markStates;
    }

    @Override
    public String toString() {
        // Logs only the list size, not each state, so printing a large full update stays short.
        return MoreObjects.toStringHelper(this)
                .add("fullUpdate", fullUpdate)
                .add("revisionTo", revisionTo)
                .add("markStates.size", CollectionsUtil.tryGetSize(markStates))
                .toString();
    }
}
