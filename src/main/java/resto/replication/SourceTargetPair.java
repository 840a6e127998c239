/*
 * Value pair of replication nodes, with a fixed source and a target that can be replaced. Equality
 * and hashCode use both nodes, so changing the target changes the hash; a pair used as a hash key
 * must not have its target reset while it is stored.
 */
package resto.replication;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Пара нод: источник и получатель.
 */
@DataClassEntityField
public class SourceTargetPair {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ServerNode source;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerNode target;

    /**
     * Leaves both fields null, unlike the checked constructor.
     */
    @ConstructorWithoutArgs
    protected SourceTargetPair() {
        source = null;
        target = null;
    }

    /**
     * The annotations do not enforce non-null at runtime, so the checks here reject null
     * explicitly with RestoException.
     */
    public SourceTargetPair(@org.jetbrains.annotations.NotNull ServerNode source, @org.jetbrains.annotations.NotNull ServerNode target) {
        if (source == null)
            throw RestoException.format("source == null");
        if (target == null)
            throw RestoException.format("target == null");
        this.source = source;
        this.target = target;
    }

    /**
     * Copies the node references, so both pairs share the same ServerNode objects.
     */
    public SourceTargetPair(SourceTargetPair sourceTargetPair) {
        this.source = sourceTargetPair.source;
        this.target = sourceTargetPair.target;
    }

    public @org.jetbrains.annotations.NotNull ServerNode getSource() {
        return source;
    }

    public @org.jetbrains.annotations.NotNull ServerNode getTarget() {
        return target;
    }

    /**
     * No null check here, unlike the constructor.
     */
    public void setTarget(@org.jetbrains.annotations.NotNull ServerNode target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SourceTargetPair that = (SourceTargetPair) o;
        return Objects.equals(source, that.source) &&
                Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }


    @Override
    public String toString() {
        return String.format("SourceTargetPair{source=%s, target=%s}", source, target);
    }
}
